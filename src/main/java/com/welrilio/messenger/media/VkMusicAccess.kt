/*
 * Keeps a VK music token in a no-backup file, encrypted with an AES-GCM key held in the Android
 * Keystore and tied to the device identity read at construction. Every read and write first checks
 * that this identity still matches and no logout is in progress. save creates the key on first use
 * and writes through a temp file that is then renamed. disconnect stops playback before deleting
 * the file and the key, and all access methods synchronize on the instance.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.network.DeviceIdentity
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class VkMusicAccess(context: Context) {
    private val app = context.applicationContext
    private val owner = DeviceIdentity(app).id
    private val alias = "shumim-vk-music-$owner"
    private val file = File(app.noBackupFilesDir, "$alias.bin")

    /**
     * Compares a fresh identity read against the one captured at construction.
     */
    private fun current() = DeviceIdentity(app).id == owner && !AccountStorage.loggingOut(app)

    fun connected() = current() && file.isFile

    // Stored file layout: 12-byte GCM IV followed by the ciphertext; the owner id is used as AAD.
    @Synchronized
    fun load(): String? = runCatching {
        // Smallest valid size is 29 bytes: a 12-byte IV plus a 16-byte tag makes 28, so at least
        // one byte of token is required.
        if (!current() || !file.isFile || file.length() !in 29L..8_192L) return null
        val key = KeyStore.getInstance("AndroidKeyStore")
            .apply { load(null) }
            .getKey(alias, null) as? SecretKey ?: return null
        val bytes = file.readBytes()
        val token = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(0, 12)))
            // A file written under another owner id fails the tag check, doFinal throws, and
            // runCatching turns this into null.
            updateAAD(owner.toByteArray())
            String(doFinal(bytes.copyOfRange(12, bytes.size)))
        }
        // A token that decrypts but fails validVkToken also yields null.
        token.takeIf(::validVkToken)
    }.getOrNull()

    @Synchronized
    fun save(token: String) {
        check(current())
        require(validVkToken(token))
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey(alias, null) as? SecretKey ?: run {
                val generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                )
                generator.init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
                generator.generateKey()
            }
        val encrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key); updateAAD(owner.toByteArray())
            // The cipher generates the IV during init; it is prepended so load can read the first
            // 12 bytes.
            iv + doFinal(token.toByteArray())
        }
        val staged = File(app.noBackupFilesDir, "$alias.tmp")
        try {
            staged.outputStream().use { output ->
                output.write(encrypted)
                output.flush()
            }
            // Checked again before the rename, so a logout that begins during the write does not
            // leave a live file.
            check(current())
            check(staged.renameTo(file))
        } finally {
            // After a successful rename this does nothing; otherwise it removes a partial file.
            staged.delete()
            encrypted.fill(0)
        }
    }

    @Synchronized
    fun disconnect() {
        VkMusicPlayback.stopActive()
        clearStoredAccess()
    }

    @Synchronized
    fun clearStoredAccess() {
        // If the delete fails, check throws and the keystore entry is kept.
        if (file.exists()) check(file.delete())
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.let {
            if (it.containsAlias(alias)) it.deleteEntry(alias)
        }
    }
}
