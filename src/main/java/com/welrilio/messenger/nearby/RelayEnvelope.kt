/*
 * Wraps a NearbyPacket for relaying with a courier UUID, a creation and expiry window, and a
 * 29-byte proof, and converts it to and from one binary layout. The init block rejects malformed
 * fields, so encode can write the courier and proof at the fixed widths that decode reads back.
 * current checks the window against a caller-supplied time. binding covers every field except the
 * proof, while digest hashes the full encoding.
 */
package com.welrilio.messenger.nearby

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.UUID
import java.security.MessageDigest
import kotlin.text.Charsets

data class RelayEnvelope(
    val packet: NearbyPacket,
    val courier: String,
    val createdAt: Long,
    val expiresAt: Long,
    val proof: String,
) {
    init {
        // Only the canonical lowercase 36-character UUID form survives this round trip, so the
        // courier always takes exactly 36 ASCII bytes.
        require(UUID.fromString(courier).toString() == courier)
        require(courier != packet.sender && courier != packet.recipient)
        require(createdAt > 0L && expiresAt > createdAt && expiresAt - createdAt <= MAX_LIFETIME)
        // 29 bytes encode to 40 Base64 characters, which is why both lengths are checked.
        require(proof.length == 40 && Base64.getDecoder().decode(proof).size == 29)
        // Re-encoding rejects text that decodes to the same bytes but is not written in standard
        // form.
        require(Base64.getEncoder().encodeToString(Base64.getDecoder().decode(proof)) == proof)
    }

    fun current(now: Long) {
        // createdAt may be up to CLOCK_SKEW ahead of now. For example, with createdAt 1000 and now
        // 900, 1000 - 900 = 100, which is within 120_000.
        require(now > 0L && createdAt - now <= CLOCK_SKEW && now < expiresAt) {
            "Relay expired or clock differs"
        }
    }

    /**
     * The proof is left out, so envelopes that differ only in proof produce the same binding
     * bytes.
     */
    fun binding(): ByteArray = ByteArrayOutputStream().also { raw ->
        DataOutputStream(raw).use {
            it.writeUTF("shumim-relay-envelope-v1")
            it.writeUTF(courier)
            it.writeLong(createdAt)
            it.writeLong(expiresAt)
            it.writeUTF(packet.digest())
        }
    }.toByteArray()

    fun encode(): ByteArray = ByteArrayOutputStream().also { raw ->
        DataOutputStream(raw).use {
            it.writeInt(MAGIC)
            val id = courier.toByteArray(Charsets.US_ASCII)
            it.write(id)
            it.writeLong(createdAt)
            it.writeLong(expiresAt)
            it.write(Base64.getDecoder().decode(proof))
            val inner = packet.encode()
            it.writeInt(inner.size)
            it.write(inner)
        }
    }.toByteArray()

    fun digest(): String = digest(encode())

    /**
     * A receipt pairs with a message when the courier, the window and the conversation, context
     * and message ids all match, and sender and recipient are swapped.
     */
    fun matchesReceipt(receipt: RelayEnvelope): Boolean =
        packet.kind == NearbyPacket.Kind.MESSAGE &&
            receipt.packet.kind == NearbyPacket.Kind.RECEIPT &&
            courier == receipt.courier &&
            createdAt == receipt.createdAt &&
            expiresAt == receipt.expiresAt &&
            packet.conversationId == receipt.packet.conversationId &&
            packet.contextId == receipt.packet.contextId &&
            packet.messageId == receipt.packet.messageId &&
            packet.sender == receipt.packet.recipient &&
            packet.recipient == receipt.packet.sender

    companion object {
        private const val MAGIC = 0x53524531
        const val CLOCK_SKEW = 120_000L
        const val DEFAULT_LIFETIME = 21_600_000L
        const val MAX_LIFETIME = 86_400_000L
        const val MAX_BYTES = 24_854
        val EMPTY_PROOF: String = Base64.getEncoder().encodeToString(ByteArray(29))

        /**
         * Only the first four bytes are checked; the rest is not validated.
         */
        fun isEnvelope(bytes: ByteArray): Boolean =
            bytes.size >= 4 && DataInputStream(ByteArrayInputStream(bytes)).readInt() == MAGIC

        fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        fun decode(bytes: ByteArray): RelayEnvelope {
            // Fixed header: magic, courier id, two timestamps, proof and packet length (89 bytes).
            require(bytes.size in 89..MAX_BYTES)
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                require(input.readInt() == MAGIC)
                val courier = ByteArray(36).also { input.readFully(it) }.toString(Charsets.US_ASCII)
                val createdAt = input.readLong()
                val expiresAt = input.readLong()
                val proof = Base64.getEncoder().encodeToString(ByteArray(29).also(input::readFully))
                val packetSize = input.readInt()
                // The declared length must equal the bytes left, so trailing data is rejected.
                require(packetSize == input.available() && packetSize <= MAX_BYTES - 89)
                return RelayEnvelope(
                    NearbyPacket.decode(ByteArray(packetSize).also(input::readFully)),
                    courier,
                    createdAt,
                    expiresAt,
                    proof,
                )
            }
        }
    }
}
