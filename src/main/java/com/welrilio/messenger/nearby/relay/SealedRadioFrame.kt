/*
 * Wraps a payload of 1 to 32768 bytes as a 4-byte magic, a 4-byte length, the payload and zero
 * padding up to at least 217 bytes. Decode accepts only that exact layout.
 */
package com.welrilio.messenger.nearby.relay

import java.nio.ByteBuffer

object SealedRadioFrame {
    /**
     * 8 header bytes plus the 32768-byte maximum payload.
     */
    const val MAX_BYTES = 32776
    private const val MAGIC = 0x53524632

    // Frames are zero-padded to at least 217 bytes.
    fun encode(payload: ByteArray): ByteArray {
        require(payload.size in 1..32768)
        val output = ByteBuffer.allocate(maxOf(217, 8 + payload.size))
            .putInt(MAGIC)
            .putInt(payload.size)
            .put(payload)
        return output.array()
    }

    fun decode(bytes: ByteArray): ByteArray {
        require(bytes.size in 217..MAX_BYTES)
        val input = ByteBuffer.wrap(bytes)
        require(input.getInt() == MAGIC)
        val length = input.getInt()
        require(length in 1..32768)
        require(bytes.size == maxOf(217, 8 + length))
        val payload = ByteArray(length).also(input::get)
        while (input.hasRemaining()) require(input.get() == 0.toByte())
        return payload
    }
}
