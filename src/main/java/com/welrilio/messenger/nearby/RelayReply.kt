/*
 * Encodes, decodes and defines the signed bytes of the answer to a relay hop: a kind, the 64-hex
 * request digest, an envelope only for RECEIPT, and a 29-byte proof. binding returns the bytes the
 * proof covers. Encoded frames are zero-padded to at least 217 bytes.
 */
package com.welrilio.messenger.nearby

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.Base64

/** Reply to a relay hop, zero-padded to a minimum size. */
internal data class RelayReply(
    val kind: Kind,
    val requestDigest: String,
    val answer: RelayEnvelope?,
    val proof: String,
) {
    /**
     * Kind is written as its ordinal, so reordering or inserting entries changes what existing
     * bytes mean.
     */
    enum class Kind { STORED, RECEIPT, FINISHED, DECLINED, CANCELLED }

    init {
        require(requestDigest.matches(Regex("[a-f0-9]{64}")))
        require((kind == Kind.RECEIPT) == (answer != null))
        require(
            proof.length == 40 && Base64.getDecoder().decode(proof).size == 29 &&
                Base64.getEncoder().encodeToString(Base64.getDecoder().decode(proof)) == proof
        )
    }

    fun binding(): ByteArray =
        "shumim-relay-hop-reply-v1|${kind.name}|$requestDigest|${answer?.digest().orEmpty()}"
            .toByteArray(Charsets.US_ASCII)

    fun encode(): ByteArray = ByteArrayOutputStream().also { raw ->
        DataOutputStream(raw).use {
            it.writeInt(MAGIC)
            it.writeByte(kind.ordinal)
            it.write(requestDigest.toByteArray(Charsets.US_ASCII))
            it.write(Base64.getDecoder().decode(proof))
            val encoded = answer?.encode() ?: ByteArray(0)
            it.writeInt(encoded.size)
            it.write(encoded)
            // The header is 102 bytes (4 magic, 1 kind, 64 digest, 29 proof, 4 length). A reply
            // with no answer therefore gets 115 zero bytes, reaching 217.
            repeat((217 - raw.size()).coerceAtLeast(0)) { _ -> it.writeByte(0) }
        }
    }.toByteArray()

    companion object {
        const val MAX_BYTES = 24_956
        private const val MAGIC = 0x53524131 // SRA1

        fun decode(bytes: ByteArray): RelayReply {
            require(bytes.size in 217..MAX_BYTES)
            return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                require(input.readInt() == MAGIC)
                val kind = Kind.entries.getOrElse(input.readUnsignedByte()) { error("Unsupported relay reply") }
                val digest = ByteArray(64).also(input::readFully).toString(Charsets.US_ASCII)
                val signature = ByteArray(29).also(input::readFully)
                    .let(Base64.getEncoder()::encodeToString)
                val length = input.readInt()
                // The total must be exactly max(217, 102 + length). For example, length 0 needs
                // 217 bytes and length 300 needs 402 with no padding. 24_854 is MAX_BYTES minus
                // the header.
                require(length in 0..24_854 && bytes.size == maxOf(217, 102 + length))
                val answer = if (length == 0) null else ByteArray(length)
                    .also(input::readFully)
                    .let(RelayEnvelope::decode)
                // Padding must be all zeros, so each reply has only one accepted encoding.
                while (input.available() > 0) require(input.readByte() == 0.toByte())
                RelayReply(kind, digest, answer, signature)
            }
        }
    }
}
