/*
 * Encrypts with AES-GCM under the caller's key and binds the given data as AAD. The output is
 * framed as a version byte, the provider-generated IV and then the ciphertext with its tag. open
 * reads the IV back from that frame and expects a 128-bit tag.
 */
package com.welrilio.messenger.nearby.relay

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Versioned AES-GCM envelope: version byte, 12-byte IV, then ciphertext and tag. */
internal object SealedSecretCipher {
    fun seal(key: SecretKey, binding: ByteArray, plaintext: ByteArray): ByteArray {
        require(plaintext.size in 1..MAX_PLAINTEXT_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(binding)
        // open assumes exactly 12 IV bytes after the version byte.
        check(cipher.iv.size == IV_BYTES)
        return byteArrayOf(VERSION) + cipher.iv + cipher.doFinal(plaintext)
    }

    fun open(key: SecretKey, binding: ByteArray, ciphertext: ByteArray): ByteArray {
        // MIN_BYTES is 30: 1 version byte, 12 IV bytes, 16 tag bytes and 1 plaintext byte. The
        // exclusive upper bound of 32,798 still admits the largest sealed output, which is 32,797
        // bytes.
        require(ciphertext.size in MIN_BYTES..<MAX_BYTES && ciphertext[0] == VERSION)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, ciphertext, 1, IV_BYTES))
        cipher.updateAAD(binding)
        return cipher.doFinal(ciphertext, 1 + IV_BYTES, ciphertext.size - 1 - IV_BYTES)
    }

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val VERSION: Byte = 2
    private const val IV_BYTES = 12
    private const val MIN_BYTES = 1 + IV_BYTES + 16 + 1
    private const val MAX_PLAINTEXT_BYTES = 32_768
    private const val MAX_BYTES = MIN_BYTES + MAX_PLAINTEXT_BYTES
}
