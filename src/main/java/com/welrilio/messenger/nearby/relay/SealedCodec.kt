/*
 * Provides byte helpers for sealed relay payloads: Base64 and ASCII conversion, size-checked
 * decoding of ciphertexts and signatures, and length-prefixed random padding to 1024-byte blocks.
 * `pad` and `unpad` are inverses, and `unpad` accepts only the block count that `pad` would choose
 * for the stored length. `output` and `input` wrap Data streams over byte arrays.
 */
package com.welrilio.messenger.nearby.relay

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.util.Base64

object SealedCodec {
    /**
     * Equals the largest padded size, 25_600, plus 28 bytes, which matches the size rule in
     * `cipher`.
     */
    const val MAX_CIPHER = 25_628
    val EMPTY_SIGNATURE = b64(ByteArray(8))
    private val random = SecureRandom()
    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    fun ascii(value: String): ByteArray = value.toByteArray(Charsets.US_ASCII)
    fun cipher(value: String): ByteArray = StrangerRelayPermit.base64(value, MAX_CIPHER).also {
        // The smallest accepted size is 1_052, which is one block plus 28 bytes.
        require(it.size >= 1_052 && (it.size - 28) % 1_024 == 0)
    }
    fun signature(value: String): ByteArray = StrangerRelayPermit.base64(value, 72).also { require(it.size in 8..72) }
    fun pad(content: ByteArray): ByteArray {
        // Length prefix plus content, rounded up to whole 1024-byte blocks.
        val size = ((content.size + 1_027) / 1_024) * 1_024
        require(size in 1_024..25_600)
        // Bytes past the content are random rather than zero. The temporary body copy is cleared
        // after copying.
        val result = ByteArray(size).also(random::nextBytes)
        val body = output { writeInt(content.size); write(content) }
        body.copyInto(result)
        body.fill(0)
        return result
    }
    fun unpad(padded: ByteArray): ByteArray {
        require(padded.size in 1_024..25_600 && padded.size % 1_024 == 0)
        return input(padded) {
            val length = readInt()
            // The length must be positive and must fit the remaining bytes. It must also need
            // exactly the given block count, so over-padded input is rejected.
            require(length > 0 && length <= available() && ((length + 1_027) / 1_024) * 1_024 == padded.size)
            read(this, length)
        }
    }
    fun read(input: DataInputStream, size: Int): ByteArray {
        // Checked before allocating, so a bad size fails without reading.
        require(size >= 0 && size <= input.available())
        return ByteArray(size).also(input::readFully)
    }
    fun output(block: DataOutputStream.() -> Unit): ByteArray {
        val data = ByteArrayOutputStream()
        DataOutputStream(data).use(block)
        return data.toByteArray()
    }
    fun <T> input(bytes: ByteArray, block: DataInputStream.() -> T): T =
        DataInputStream(ByteArrayInputStream(bytes)).use(block)
}
