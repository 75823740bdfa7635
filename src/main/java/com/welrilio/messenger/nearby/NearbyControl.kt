/*
 * Defines a binary control frame for nearby exchange that holds a kind, a session UUID and a
 * Base64 ciphertext. The constructor rejects any non-canonical input. encode packs the fields
 * big-endian behind a magic number and zero-pads to at least 217 bytes, decode reverses this with
 * strict length and padding checks, and digest hashes the encoded frame.
 */
package com.welrilio.messenger.nearby

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

data class NearbyControl(
    val kind: Kind,
    val session: String,
    val ciphertext: String,
) {
    init {
        // The session must already be in canonical lowercase UUID form, because fromString accepts
        // uppercase but toString never returns it.
        require(UUID.fromString(session).toString() == session)
        // The ciphertext must be padded canonical Base64 that decodes to 28..1528 bytes, so each
        // accepted value re-encodes to exactly the same string.
        require(ciphertext.length <= 2040 && Base64.getDecoder().decode(ciphertext)
            .let { it.size in 28 until 1529 && Base64.getEncoder().encodeToString(it) == ciphertext })
    }

    /**
     * The header is 23 bytes (4 magic, 1 kind, 16 UUID, 2 length), so a 28-byte ciphertext gives
     * 51 bytes padded to 217, and a 1528-byte one gives 1551.
     */
    fun encode(): ByteArray = ByteArrayOutputStream().also { result ->
        DataOutputStream(result).use {
            it.writeInt(MAGIC)
            it.writeByte(kind.ordinal)
            val bytes = UUID.fromString(session)
            it.writeLong(bytes.mostSignificantBits)
            it.writeLong(bytes.leastSignificantBits)
            val encoded = Base64.getDecoder().decode(ciphertext)
            it.writeShort(encoded.size)
            it.write(encoded)
            // Pad with zeros up to the minimum frame size.
            repeat((217 - result.size()).coerceAtLeast(0)) { _ -> it.writeByte(0) }
        }
    }.toByteArray()

    fun digest(): String = hash(encode())

    enum class Kind { INVITE, HELLO, PROOF, CONFIRM, READY, SEEK, JOIN }

    companion object {
        private const val MAGIC = 0x53484331
        /**
         * Only the first four bytes are checked, so a true result does not mean decode will
         * succeed.
         */
        fun isControl(bytes: ByteArray): Boolean =
            bytes.size >= 4 && DataInputStream(ByteArrayInputStream(bytes)).readInt() == MAGIC

        fun decode(bytes: ByteArray): NearbyControl {
            require(bytes.size == 217 || (bytes.size > 217 && bytes.size < 1552))
            DataInputStream(ByteArrayInputStream(bytes)).use {
                require(it.readInt() == MAGIC)
                val kind = Kind.entries.getOrNull(it.readUnsignedByte()) ?: error("Unknown control kind")
                val session = UUID(it.readLong(), it.readLong()).toString()
                val length = it.readUnsignedShort()
                // A frame length of 217 is valid for any ciphertext up to 194 bytes; above that,
                // the size must equal length plus the 23 header bytes.
                require(length in 28 until 1529 && bytes.size == maxOf(217, length + 23))
                val encoded = ByteArray(length).also(it::readFully)
                // All padding must be zero, so each control has exactly one valid byte encoding.
                while (it.available() > 0) require(it.readByte().toInt() == 0)
                return NearbyControl(kind, session, Base64.getEncoder().encodeToString(encoded))
            }
        }

        /**
         * Returns 64 lowercase hex characters; the mask keeps negative bytes from formatting as
         * sign-extended values.
         */
        internal fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
