/*
 * Describes a protected attachment that plays as video, with a millisecond duration and selectable
 * qualities.
 */
package com.welrilio.messenger.media

interface PlayableVideo : ProtectedAttachment {
    val durationMs: Int
    val qualities: List<String> get() = listOf("original")
    fun playbackBytes(server: String, ciphertext: ByteArray, quality: String): ByteArray {
        // An unlisted quality throws IllegalArgumentException, and by default only "original"
        // passes. Decryption does not depend on the quality.
        require(quality in qualities)
        return decrypt(server, ciphertext)
    }
}
