/*
 * Defines a fixed-layout binary packet for nearby messages and receipts, with a SHA-256
 * fingerprint of that encoding. The constructor checks every field, so any instance, whether built
 * directly or returned by decode, encodes within the size limits. The bytes are laid out as: a
 * magic int, the kind byte, five 36-byte ASCII UUIDs, a ciphertext length int, and the raw
 * ciphertext. decode reads that same layout back into a packet.
 */
package com.welrilio.messenger.nearby

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

data class NearbyPacket(
    val kind: Kind,
    val conversationId: String,
    val contextId: String,
    val messageId: String,
    val sender: String,
    val recipient: String,
    val ciphertext: String,
) {
    /**
     * The ordinal is written as the kind byte, so reordering or inserting entries changes what
     * existing bytes decode to.
     */
    enum class Kind { MESSAGE, RECEIPT }

    init {
        // The round-trip comparison accepts only the lowercase canonical UUID form, so every id
        // encodes to exactly 36 ASCII bytes.
        require(
            listOf(conversationId, contextId, messageId, sender, recipient)
                .all { it.length == 36 && UUID.fromString(it).toString() == it }
        ) { "Invalid nearby identifier" }
        // The re-encode comparison rejects non-canonical Base64, such as unpadded text, so encode
        // and decode reproduce the same string. A failure throws IllegalArgumentException without
        // a message.
        require(
            sender != recipient &&
                ciphertext.length in 4..MAX_CIPHERTEXT_BASE64 &&
                (Base64.getDecoder().decode(ciphertext).size in 28..MAX_CIPHERTEXT) &&
                Base64.getEncoder().encodeToString(Base64.getDecoder().decode(ciphertext)) == ciphertext
        )
    }

    fun encode(): ByteArray = ByteArrayOutputStream().also { bytes ->
        DataOutputStream(bytes).use {
            it.writeInt(MAGIC); it.writeByte(kind.ordinal)
            listOf(conversationId, contextId, messageId, sender, recipient).forEach { id ->
                it.write(id.toByteArray(Charsets.US_ASCII))
            }
            val raw = Base64.getDecoder().decode(ciphertext)
            it.writeInt(raw.size); it.write(raw)
        }
    }.toByteArray()

    /**
     * Hashes the encoded bytes into 64 lowercase hex characters, so equal packets always give the
     * same digest.
     */
    fun digest(): String = MessageDigest.getInstance("SHA-256")
        .digest(encode()).joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

    companion object {
        private const val MAGIC = 0x53484E31
        const val MAX_CIPHERTEXT = 24_576
        /**
         * This is the padded Base64 length of MAX_CIPHERTEXT bytes: (24576 + 2) / 3 * 4 = 32768.
         */
        private const val MAX_CIPHERTEXT_BASE64 = ((MAX_CIPHERTEXT + 2) / 3) * 4
        const val MAX_PACKET = 4 + 1 + 5 * 36 + 4 + MAX_CIPHERTEXT

        fun decode(bytes: ByteArray): NearbyPacket {
            // The lower bound of 217 is 4 + 1 + 180 + 4 + 28, the smallest packet with a
            // minimum-size ciphertext.
            require(bytes.size in 217..MAX_PACKET) { "Invalid nearby packet size" }
            return DataInputStream(ByteArrayInputStream(bytes)).use {
                require(it.readInt() == MAGIC) { "Unsupported nearby version" }
                val kind = Kind.entries.getOrNull(it.readUnsignedByte())
                    ?: error("Unknown nearby packet type")
                fun readId(): String =
                    ByteArray(36).also(it::readFully).toString(Charsets.US_ASCII)
                val ids = List(5) { readId() }
                val size = it.readInt()
                // Requiring the length to equal the remaining bytes rejects both truncated input
                // and trailing data.
                require(size in 28 until MAX_CIPHERTEXT + 1 && size == it.available()) {
                    "Invalid nearby ciphertext length"
                }
                val raw = ByteArray(size); it.readFully(raw)
                NearbyPacket(kind, ids[0], ids[1], ids[2], ids[3], ids[4], Base64.getEncoder().encodeToString(raw))
            }
        }
    }
}
