package com.welrilio.messenger.nearby.relay

/** Seals and opens secrets bound to associated data. */
interface SealedSecretBox {
    fun initialize()

    fun seal(binding: ByteArray, plaintext: ByteArray): ByteArray

    /**
     * The binding must match the one passed to seal for this ciphertext.
     */
    fun open(binding: ByteArray, ciphertext: ByteArray): ByteArray
}
