/*
 * Serializes and parses three length-prefixed binary frames used in Stranger custody. A deposit
 * carries an ASCII permit, raw signature bytes and an encoded RelayEnvelope. A request puts
 * fixed-width session, endpoint and nonce bytes in front of a deposit. A reply carries a decision,
 * an ASCII identity and a signature. Encoders check the permit or identity text and size limits,
 * then write with DataOutputStream; decoders read with DataInputStream, bound every length field
 * and require the final field to use exactly the remaining bytes. Signatures travel as raw bytes
 * but are held as Base64 strings on both sides.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * Bounded binary Nearby framing for Stranger custody without relying on ambiguous text separators.
 *
 * Deposit frame:
 * ```text
 * [magic int32][canonical permit length uint16][permit ASCII]
 * [signature length uint8][decoded permit signature bytes]
 * [encrypted relay envelope length int32][RelayEnvelope binary frame]
 * ```
 *
 * Reply frame:
 * ```text
 * [magic int32][decision uint8][responder identity length uint16][identity ASCII]
 * [signature length uint8][decoded custody-reply signature bytes]
 * ```
 *
 * Request frame:
 * ```text
 * [magic int32][context session, from, to and nonce as fixed lowercase hex] [deposit length int32] [deposit frame]
 * ```
 */
object StrangerRelayWire {
    private const val REPLY_MAGIC = 0x53525331
    private const val PAYLOAD_MAGIC = 0x53524431
    private const val REQUEST_MAGIC = 0x53525131
    /**
     * 4 magic + 32 session + 16 from + 16 to + 32 nonce + 4 deposit length = 104, matching the
     * readHex widths used in request.
     */
    private const val HEADER_BYTES = 104 // magic, session, identities, nonce and deposit length
    /**
     * 24,852 is the deposit ceiling enforced in Deposit.encode, so a whole request is at most
     * 24,956 bytes.
     */
    const val MAX_BYTES = 24_852 + HEADER_BYTES

    data class Request(val context: StrangerCustodyRequest, val deposit: Deposit) {
        fun encode(): ByteArray {
            val depositBytes = deposit.encode()
            // Rejects a context whose requester, courier or digest disagree with the deposit, so
            // the digest always describes the exact deposit bytes written below.
            checkContext(context, deposit, depositBytes)
            return output {
                it.writeInt(REQUEST_MAGIC)
                // Each hex string becomes raw bytes, and request reads them back as 32, 16, 16 and
                // 32 bytes in this order, so the order here must match.
                listOf(context.session, context.from, context.to, context.nonce).forEach { fixed ->
                    it.write(hex(fixed))
                }
                it.writeInt(depositBytes.size); it.write(depositBytes)
            }
        }
    }

    data class Deposit(
        val envelope: RelayEnvelope,
        val authorization: StrangerRelayAuthorization
    ) {
        fun encode(): ByteArray {
            // The result is discarded; the call is made only to check the permit text before it is
            // written.
            StrangerRelayPermit.decode(authorization.permit)
            val permit = authorization.permit.toByteArray(Charsets.US_ASCII)
            val signature = StrangerRelayPermit.base64(authorization.signature, 72)
            val envelope = envelope.encode()
            // The 6 covers the magic plus the permit length field. For example, a 100-byte permit,
            // a 64-byte signature and a 1,000-byte envelope give 6+100+1+64+4+1000 = 1,175.
            require(6 + permit.size + 1 + signature.size + 4 + envelope.size <= 24_852) {
                "Authorized parcel exceeds radio limit"
            }
            return output {
                it.writeInt(PAYLOAD_MAGIC)
                it.writeShort(permit.size); it.write(permit)
                it.writeByte(signature.size); it.write(signature)
                it.writeInt(envelope.size); it.write(envelope)
            }
        }

        fun digest(): String = RelayEnvelope.digest(encode())
    }

    internal fun deposit(bytes: ByteArray): Deposit = input(bytes) {
        require(it.readInt() == PAYLOAD_MAGIC)
        // ascii rejects any byte with the high bit set, so the permit stays 7-bit.
        val permit = ascii(it.readBytes(bounded(it.readUnsignedShort(), 1, 1_100)))
        StrangerRelayPermit.decode(permit)
        // Raw signature bytes are turned back into a Base64 string for StrangerRelayAuthorization.
        val signature = java.util.Base64.getEncoder().encodeToString(
            it.readBytes(bounded(it.readUnsignedByte(), 8, 72))
        )
        val envelopeSize = it.readInt()
        // Requiring the envelope to take exactly the remaining bytes rejects trailing data after
        // the frame.
        require(envelopeSize in 1 ..< 24_855 && envelopeSize == it.available())
        val envelopeBytes = it.readBytes(envelopeSize)
        val envelope = RelayEnvelope.decode(envelopeBytes)
        Deposit(envelope, StrangerRelayAuthorization(permit, signature))
    }

    fun request(bytes: ByteArray): Request {
        // Rejects out-of-range input before any field is parsed.
        require(bytes.size in 217..MAX_BYTES)
        return input(bytes) {
            require(it.readInt() == REQUEST_MAGIC)
            val session = it.readHex(32)
            val requester = it.readHex(16)
            val courier = it.readHex(16)
            val nonce = it.readHex(32)
            val depositSize = it.readInt()
            // The deposit must be the rest of the input, and these same bytes are hashed as
            // requestDigest, so the digest covers exactly what was received.
            require(depositSize in 1 ..< 24_853 && depositSize == it.available())
            val encodedDeposit = it.readBytes(depositSize)
            val deposit = deposit(encodedDeposit)
            // The requester and courier come from the deposit's envelope, not from the hex header,
            // so checkContext holds for those two fields when this Request is encoded again.
            Request(
                StrangerCustodyRequest(
                    session = session,
                    from = requester,
                    to = courier,
                    requester = deposit.envelope.packet.sender,
                    courier = deposit.envelope.courier,
                    requestDigest = RelayEnvelope.digest(encodedDeposit),
                    nonce = nonce
                ),
                deposit
            )
        }
    }

    fun reply(reply: StrangerCustodyReply): ByteArray {
        StrangerRelayIdentity.decode(reply.identity)
        val identity = reply.identity.toByteArray(Charsets.US_ASCII)
        val signature = StrangerRelayPermit.base64(reply.signature, 72)
        val encoded = output {
            // Decision codes 1 and 2 must match the mapping in the byte-array reply parser.
            it.writeInt(REPLY_MAGIC); it.writeByte(
                when (reply.kind) {
                    StrangerCustodyReply.Kind.STORED -> 1
                    StrangerCustodyReply.Kind.DECLINED -> 2
                }
            )
            it.writeShort(identity.size); it.write(identity)
            it.writeByte(signature.size); it.write(signature)
        }
        // The encoded reply must fall in the same 217 to 880 range that the parser accepts.
        require(encoded.size in 217..<881)
        return encoded
    }

    fun reply(bytes: ByteArray): StrangerCustodyReply {
        require(bytes.size in 217..<881)
        return input(bytes) {
            require(it.readInt() == REPLY_MAGIC)
            val kind = when (it.readUnsignedByte()) {
                1 -> StrangerCustodyReply.Kind.STORED
                2 -> StrangerCustodyReply.Kind.DECLINED
                else -> error("Unsupported custody decision")
            }
            val identity = ascii(it.readBytes(bounded(it.readUnsignedShort(), 1, 800)))
            StrangerRelayIdentity.decode(identity)
            val signatureSize = it.readUnsignedByte()
            // The signature must be the final field and fill the rest of the frame.
            require(signatureSize in 8..<73 && signatureSize == it.available())
            StrangerCustodyReply(
                identity, kind,
                java.util.Base64.getEncoder().encodeToString(it.readBytes(signatureSize))
            )
        }
    }

    private fun checkContext(
        context: StrangerCustodyRequest, deposit: Deposit, encodedDeposit: ByteArray
    ) = require(
        context.requester == deposit.envelope.packet.sender &&
                context.courier == deposit.envelope.courier &&
                context.requestDigest == RelayEnvelope.digest(encodedDeposit)
    )

    private fun bounded(value: Int, minimum: Int, maximum: Int): Int {
        require(value in minimum..maximum); return value
    }

    private fun DataInputStream.readBytes(size: Int): ByteArray {
        // Checking against the available bytes before allocating keeps a bad length from creating
        // an oversized array or failing partway through a read.
        require(size <= available())
        return ByteArray(size).also(::readFully)
    }

    /**
     * Writes two lowercase hex digits per byte, so 16 bytes give a 32-character string.
     */
    private fun DataInputStream.readHex(size: Int): String =
        readBytes(size).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Parses pairs of hex digits; toInt(16) throws NumberFormatException on non-hex input.
     */
    private fun hex(value: String) = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private fun ascii(bytes: ByteArray): String {
        // Kotlin Byte is signed, so requiring a non-negative value rejects bytes 0x80 and above.
        bytes.forEach { require(it >= 0) }; return bytes.toString(Charsets.US_ASCII)
    }

    private fun output(block: (DataOutputStream) -> Unit): ByteArray {
        // use closes the DataOutputStream, which flushes it, before the buffer is copied out.
        val bytes = ByteArrayOutputStream(); DataOutputStream(bytes).use(block); return bytes.toByteArray()
    }

    private fun <T> input(bytes: ByteArray, block: (DataInputStream) -> T): T =
        DataInputStream(ByteArrayInputStream(bytes)).use(block)
}
