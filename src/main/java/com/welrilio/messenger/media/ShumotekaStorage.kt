/*
 * Keeps one account's music catalog, taste text and playback session as AES-GCM envelopes under
 * noBackupFilesDir, with downloaded audio files beside them. The folder name and the Android
 * Keystore alias both come from the binding string built from the tag, server and owner, so each
 * server and owner pair gets its own folder and key. Every text slot goes through writeEncrypted
 * and readEncrypted. These store a 12-byte IV followed by ciphertext and tag, and check a per-slot
 * AAD. The key is created lazily on the first write, and reads never create it.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Локальные зашифрованные данные музыкальной стриминг-медиатеки. */
class ShumotekaStorage(context: Context, val owner: String, server: String) {
    /**
     * Owner must be in canonical UUID text form; an uppercase UUID fails because toString yields
     * lowercase.
     */
    init { require(UUID.fromString(owner).toString() == owner) }

    /**
     * Trailing slashes are trimmed, so a server given with or without a final '/' yields the same
     * binding, folder and key alias.
     */
    private val binding: String =
        "shumim-shumoteka-v1|${server.trimEnd('/')}|$owner"
    val directory = File(
        context.noBackupFilesDir,
        "shumoteka/${Photo.digest(binding.toByteArray())}"
    )
    /**
     * Each access builds a fresh AtomicFile over the path; nothing is held between calls.
     */
    private val metadata: AtomicFile get() = AtomicFile(File(directory, "library.bin"))
    private val taste: AtomicFile get() = AtomicFile(File(directory, "taste.bin"))
    private val playback: AtomicFile get() = AtomicFile(File(directory, "playback.bin"))
    private val alias: String = "shumim-shumoteka-${Photo.digest(binding.toByteArray())}"

    /**
     * A missing file yields an empty catalog; a file present without its key, or whose tag fails
     * to verify, throws instead.
     */
    fun read(): ShumotekaCatalog =
        readEncrypted(metadata, binding)?.let(ShumotekaCatalog::decode)
            ?: ShumotekaCatalog()

    fun write(catalog: ShumotekaCatalog) {
        // validate runs before any encryption or file write.
        catalog.validate(); writeEncrypted(metadata, binding, catalog.encode())
    }

    /**
     * The AAD suffix differs per slot, so playback.bin copied over library.bin or taste.bin fails
     * authentication.
     */
    fun readPlaybackSession(): MusicPlaybackSession? =
        readEncrypted(playback, "$binding|playback-v1")?.let(MusicPlaybackSession::decode)

    fun writePlaybackSession(session: MusicPlaybackSession) {
        writeEncrypted(playback, "$binding|playback-v1", session.encode())
    }

    fun clearPlaybackSession() = playback.delete()

    fun readTaste(): String? = readEncrypted(taste, "$binding|taste-v1")

    fun writeTaste(value: String) {
        writeEncrypted(taste, "$binding|taste-v1", value)
    }

    /**
     * The name is the digest of the selection key, so the same track always maps to the same path
     * inside directory.
     */
    fun attachment(music: Music): File =
        File(
            directory,
            "${Photo.digest(MusicSelection(music).key.toByteArray())}.audio"
        )

    fun saveAttachment(music: Music, cipher: ByteArray) {
        // Bytes are stored as given and must match the track's recorded size and digest; otherwise
        // IllegalArgumentException is thrown and nothing is written.
        require(cipher.size == music.size &&
            Photo.digest(cipher) == music.sha256)
        check(directory.isDirectory || directory.mkdirs())
        val atomic = AtomicFile(attachment(music))
        val output = atomic.startWrite()
        try {
            output.write(cipher); atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output); throw error
        }
    }

    /**
     * The lock is shared by all instances, so two concurrent first writes cannot both generate a
     * key under one alias; with create false a missing key gives null.
     */
    private fun key(create: Boolean): SecretKey? = synchronized(keyLock) {
        (KeyStore.getInstance("AndroidKeyStore")
            .apply { load(null) }
            .getKey(alias, null) as? SecretKey)
            ?: if (create) KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            ).apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or
                            KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build()
                )
            }.generateKey() else null
    }

    private fun readEncrypted(file: AtomicFile, aad: String): String? {
        // Returns null only when neither the base file nor its .bak sibling exists.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val source = file.baseFile.takeIf { it.exists() } ?: File("${file.baseFile.path}.bak")
        // 29 bytes is the 12-byte IV plus the 16-byte tag plus at least one byte of text; the size
        // is checked on disk and again on the bytes read.
        require(source.length() in 29..20L * 1024 * 1024)
        val envelope = file.readFully()
        require(envelope.size in 29..20 * 1024 * 1024)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // key(false) never creates a key, so a missing key makes requireNotNull throw; the
            // first 12 bytes are the IV and the tag is 128 bits.
            cipher.init(
                Cipher.DECRYPT_MODE,
                requireNotNull(key(false)),
                GCMParameterSpec(128, envelope.copyOfRange(0, 12))
            )
            cipher.updateAAD(aad.toByteArray())
            // doFinal verifies the tag over AAD and ciphertext and throws AEADBadTagException on
            // any mismatch, e.g. a file from another owner or slot.
            val clear = cipher.doFinal(envelope.copyOfRange(12, envelope.size))
            return try {
                clear.toString(Charsets.UTF_8)
            } finally {
                // Plaintext and envelope buffers are zeroed after decoding, whether or not
                // decoding succeeded.
                java.util.Arrays.fill(clear, 0)
            }
        } finally {
            java.util.Arrays.fill(envelope, 0)
        }
    }

    private fun writeEncrypted(file: AtomicFile, aad: String, text: String) {
        check(directory.isDirectory || directory.mkdirs())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks one; cipher.iv is read afterwards and prefixed to
        // the output.
        cipher.init(Cipher.ENCRYPT_MODE, requireNotNull(key(true)))
        cipher.updateAAD(aad.toByteArray())
        val clear = text.toByteArray()
        val envelope = try {
            // 12 bytes of IV and 16 bytes of tag must fit into the read limit
            require(clear.size <= 20 * 1024 * 1024 - 28)
            // Envelope is the IV, then the ciphertext, then the tag, e.g. 100 bytes of text give
            // 128 bytes.
            cipher.iv + cipher.doFinal(clear)
        } finally {
            java.util.Arrays.fill(clear, 0)
        }
        val output = file.startWrite()
        // failWrite drops the partial output so the previous file stays readable; the envelope is
        // zeroed in every case.
        try { output.write(envelope); file.finishWrite(output) }
        catch (error: Exception) { file.failWrite(output); throw error }
        finally { java.util.Arrays.fill(envelope, 0) }
    }

    /**
     * The lock is process-wide rather than per instance because several instances can share one
     * binding and so one alias.
     */
    companion object { private val keyLock = Any() }
}
