/*
 * Keeps one AES-256 GCM key per relay scope in the Android keystore and uses it to seal and open
 * byte payloads under a caller-supplied binding. initialize creates the key when its alias is
 * missing and then reads it back. seal and open fetch the key again on each call and pass it to
 * SealedSecretCipher. Every keystore access runs under one lock held in the companion object, so
 * it is shared by all instances whatever their scope.
 */
package com.welrilio.messenger.nearby.relay

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidSealedSecretBox(
    scope: SealedRelaySpool.Scope
) : SealedSecretBox {
    /**
     * The alias comes from scope.key(), so each scope gets its own key; a different prefix would
     * miss existing keys, and ciphertext sealed under them could no longer be opened.
     */
    private val alias = "shumim.nearby.sealed.v2." +
        scope.key()

    override fun initialize() {
        synchronized(lock) {
            val keys = store()
            // Generation happens only when the alias is absent, so repeated initialize calls keep
            // reusing the same key.
            if (!keys.containsAlias(alias)) {
                KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                ).apply {
                    init(
                        KeyGenParameterSpec.Builder(
                            alias,
                            KeyProperties.PURPOSE_ENCRYPT or
                                KeyProperties.PURPOSE_DECRYPT
                        )
                            .setKeySize(256)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_NONE
                            )
                            .setRandomizedEncryptionRequired(true)
                            .build()
                    )
                }.generateKey()
            }
            // Reading the key back makes a missing or raw-exposing key fail here rather than on
            // the first seal.
            key()
        }
    }

    override fun seal(
        binding: ByteArray,
        plaintext: ByteArray
    ): ByteArray = synchronized(lock) {
        SealedSecretCipher.seal(key(), binding, plaintext)
    }

    override fun open(
        binding: ByteArray,
        ciphertext: ByteArray
    ): ByteArray = synchronized(lock) {
        SealedSecretCipher.open(key(), binding, ciphertext)
    }

    private fun key(): SecretKey {
        // A missing alias, or an entry that is not a SecretKey, ends in IllegalStateException from
        // error.
        val key = store().getKey(alias, null) as? SecretKey
            ?: error("Sealed wrapping key unavailable")
        // A keystore-backed key must never expose its raw material.
        check(key.encoded == null)
        return key
    }

    /**
     * A fresh keystore instance is fetched and loaded on every call; load(null) must run before
     * the keystore can be queried.
     */
    private fun store() =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private companion object {
        val lock = Any()
    }
}
