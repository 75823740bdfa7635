/*
 * Keeps one device credential encrypted in private shared preferences under an AES-GCM key held in
 * the Android keystore. save encrypts it with a cipher-chosen IV and commits ciphertext and IV
 * together, and load reverses this, returning null on any failure or device id mismatch. changes
 * signals every preference write. watchCurrent snapshots the stored ciphertext and IV and returns
 * a lease that stays current only while both are unchanged. clear wipes the preferences but leaves
 * the keystore key in place.
 */
package com.welrilio.messenger.network

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class DeviceCredentialStore(
    context: Context,
    preferencesName: String = PREFERENCES_NAME,
) {
    internal interface AccessLease : AutoCloseable {
        val epoch: String

        fun isCurrent(): Boolean
    }

    private val app = context.applicationContext
    /**
     * The AccountStorage.loggingOut check in load and in leases applies only when the default
     * preferences name is used.
     */
    private val activeStore = preferencesName == PREFERENCES_NAME
    private val preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    // The stored value is "deviceId:secret", encrypted with a keystore AES-GCM key.
    fun load(expectedDeviceId: String): DeviceCredential? =
        runCatching {
            if (activeStore && AccountStorage.loggingOut(app)) {
                return null
            }
            val encryptedValue = preferences.getString(KEY_ENCRYPTED_CREDENTIAL, null) ?: return null
            val initializationVector = preferences.getString(KEY_INITIALIZATION_VECTOR, null) ?: return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // A read never creates a key; without one nothing stored can be decrypted, so load
            // returns null.
            val key = getExistingKey() ?: return null
            // A tampered ciphertext or IV makes doFinal fail its 128-bit tag check, and
            // runCatching turns that into null.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(initializationVector, Base64.NO_WRAP)),
            )
            val plaintext = String(
                cipher.doFinal(Base64.decode(encryptedValue, Base64.NO_WRAP)),
                StandardCharsets.UTF_8,
            )
            // Splitting at the first colon lets the secret contain colons: "abc:x:y" gives id
            // "abc" and secret "x:y". An index of -1 (no colon) or 0 (empty id) yields null.
            val separator = plaintext.indexOf(':')
            if (separator <= 0) {
                null
            } else {
                val credential = DeviceCredential.create(
                    deviceId = plaintext.substring(0, separator),
                    secret = plaintext.substring(separator + 1),
                ) ?: return null
                // Only the caller's id is lowercased, so the stored id must already match the
                // lowercase form.
                credential.takeIf { current -> current.deviceId == expectedDeviceId.lowercase(Locale.ROOT) }
            }
        }.getOrNull()

    fun changes(): Flow<Unit> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            trySend(Unit)
        }
        // The listener stays reachable through the awaitClose lambda, which matters because
        // SharedPreferences holds listeners only weakly.
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Collectors get one signal at once, before any write happens.
        trySend(Unit)
        awaitClose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // Notifies [changed] once the stored credential differs from the one present at call time.
    internal fun watchCurrent(expectedDeviceId: String, changed: () -> Unit): AccessLease {
        // The raw strings are read before load, so the check below fails with
        // IllegalStateException if decryption fails or a write lands in between.
        val encrypted = preferences.getString(KEY_ENCRYPTED_CREDENTIAL, null)
        val vector = preferences.getString(KEY_INITIALIZATION_VECTOR, null)
        check(
            load(expectedDeviceId) != null &&
                watchCurrentUnchanged(encrypted, vector),
        ) { "Account access unavailable" }
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            if (!watchCurrentUnchanged(encrypted, vector)) {
                changed()
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // This catches a write made after the check but before the listener was registered.
        if (!watchCurrentUnchanged(encrypted, vector)) {
            changed()
        }
        return object : AccessLease {
            /**
             * Both values are non-null here, because the check already required them.
             */
            override val epoch = deviceAccessEpoch(expectedDeviceId, requireNotNull(encrypted), requireNotNull(vector))

            /**
             * Only the stored strings and the logout state are compared; nothing is decrypted
             * again.
             */
            override fun isCurrent(): Boolean =
                !(activeStore && AccountStorage.loggingOut(app)) &&
                    watchCurrentUnchanged(encrypted, vector)

            override fun close() {
                preferences.unregisterOnSharedPreferenceChangeListener(listener)
            }
        }
    }

    /**
     * Each save gets a fresh IV, so saving even the same credential again counts as a change.
     */
    private fun watchCurrentUnchanged(encrypted: String?, vector: String?): Boolean =
        encrypted != null &&
            vector != null &&
            preferences.getString(KEY_ENCRYPTED_CREDENTIAL, null) == encrypted &&
            preferences.getString(KEY_INITIALIZATION_VECTOR, null) == vector

    fun save(credential: DeviceCredential) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the keystore picks a random one, read back below through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val plaintext = "${credential.deviceId}:${credential.secret}"
            .toByteArray(StandardCharsets.UTF_8)
        val encryptedValue = cipher.doFinal(plaintext)
        // Both keys go into one commit, which writes at once and reports failure, so the pair is
        // never half updated without the caller knowing.
        val saved = preferences.edit()
            .putString(
                KEY_ENCRYPTED_CREDENTIAL,
                Base64.encodeToString(encryptedValue, Base64.NO_WRAP),
            )
            .putString(
                KEY_INITIALIZATION_VECTOR,
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            )
            .commit()
        if (!saved) {
            throw IllegalStateException(uiText(R.string.copy_3875e2a58255, "Не удалось безопасно сохранить доступ устройства"))
        }
    }

    fun clear() {
        // Every key in this file is removed and listeners fire, but the keystore key survives for
        // later saves.
        if (!preferences.edit().clear().commit()) {
            throw IllegalStateException(uiText(R.string.copy_ffd96fec3ec1, "Не удалось удалить старый доступ устройства"))
        }
    }

    private fun getExistingKey(): SecretKey? {
        // This load is KeyStore.load(null), which initializes the provider and does not call the
        // load method above.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        return entry?.secretKey
    }

    private fun getOrCreateKey(): SecretKey {
        // Reusing the existing key keeps earlier ciphertexts decryptable.
        getExistingKey()?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER,
        )
        // GCM with no padding matches TRANSFORMATION, and randomized encryption forbids a
        // caller-chosen IV.
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    private companion object {
        const val PREFERENCES_NAME = "device_credentials"
        const val KEY_ENCRYPTED_CREDENTIAL = "encrypted_credential"
        const val KEY_INITIALIZATION_VECTOR = "initialization_vector"
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val KEY_ALIAS = "uzel_device_credential_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
    }
}
