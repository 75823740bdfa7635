/*
 * Builds, parses, signs and checks the binary frames that endpoints exchange during stranger
 * mailbox delivery. A Request pairs a Route of fixed-width hex tokens with either a Forward of a
 * sealed MESSAGE deposit or a Return of a RECEIPT envelope tagged with the parcel digest. The
 * recipient answers a Forward with a Delivered frame whose signature covers the encoded request,
 * its certificate body and the receipt digest. The depositor answers a Return with a 217-byte
 * ACCEPTED frame signed over the request and the grant. Both signing paths check their own
 * signature before returning.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.RelayEnvelope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.Base64

/**
 * Endpoint frames for stranger mailbox delivery.
 *
 * The deposit stays sealed on the wire. The recipient identity must verify the
 * concrete sealed envelope before signing a receipt bound to the request. That
 * receipt is routed back as a sealed RECEIPT packet, and the depositor then
 * signs acceptance of that receipt.
 */
object StrangerEndpointWire {
    /**
     * Four-byte kind tags that open each frame; the parsers reject any other value in that
     * position.
     */
    private const val FORWARD = 1397113905
    private const val RETURN = 1397903921
    private const val DELIVERED = 1397117489
    private const val ACCEPTED = 1397899570
    /**
     * The value matches the fixed request prefix: a 4-byte tag, 32+16+16+32 route bytes and a
     * 4-byte body length.
     */
    private const val HEADER = 104
    private val random = SecureRandom()

    data class Route(
        val session: String,
        val from: String,
        val to: String,
        val nonce: String = nonce()
    ) {
        init {
            // Session and nonce must be 64 lowercase hex characters, because readHex only ever
            // produces lowercase; uppercase input would not survive a round trip, so it is refused
            // here.
            require((listOf(session, nonce)).all { it.matches(Regex("[a-f0-9]{64}")) })
            // From and to are 16-byte ids written raw, and a route to itself is rejected.
            require(listOf(from, to).all { it.matches(Regex("[a-f0-9]{32}")) } && from != to)
        }
    }

    sealed interface Payload {
        val parcelId: String
        val target: String
        val courier: String
    }

    data class Forward(val deposit: StrangerRelayWire.Deposit) : Payload {
        init {
            // Only MESSAGE packets may be forwarded; the envelope digest becomes the parcelId that
            // a later Return echoes.
            require(deposit.envelope.packet.kind == NearbyPacket.Kind.MESSAGE)
        }
        override val parcelId get() = deposit.envelope.digest()
        override val target get() = deposit.envelope.packet.recipient
        override val courier get() = deposit.envelope.courier
    }

    data class Return(override val parcelId: String, val receipt: RelayEnvelope) : Payload {
        init {
            // The parcel id is written as 32 raw bytes ahead of the receipt, so it must be exactly
            // 64 hex characters.
            require(parcelId.matches(Regex("[a-f0-9]{64}")))
            require(receipt.packet.kind == NearbyPacket.Kind.RECEIPT)
        }
        override val target get() = receipt.packet.recipient
        override val courier get() = receipt.courier
    }

    data class Request(val route: Route, val payload: Payload) {
        fun encode(): ByteArray {
            val body = when (val value = payload) {
                is Forward -> value.deposit.encode()
                is Return -> hex(value.parcelId) + value.receipt.encode()
            }
            // The body cap plus the 104-byte prefix gives 24956, the largest size the 217 until
            // 24957 window accepts.
            require(body.size <= 24852)
            val bytes = output {
                it.writeInt(if (payload is Forward) FORWARD else RETURN)
                listOf(route.session, route.from, route.to, route.nonce)
                    .forEach { token -> it.write(hex(token)) }
                it.writeInt(body.size); it.write(body)
            }
            require(bytes.size in 217 until 24957)
            return bytes
        }
    }

    data class Delivered(
        val identity: String,
        val receipt: RelayEnvelope,
        val signature: String
    ) {
        fun encode(): ByteArray {
            // The decoded value is discarded, so this call only checks the token before any bytes
            // are written.
            StrangerRelayIdentity.decode(identity)
            val mark = identity.toByteArray(Charsets.US_ASCII)
            val signed = receipt.encode(); val proof = signatureBytes(signature)
            val bytes = output {
                // The layout is the tag, a 2-byte identity length, the ASCII identity, a 4-byte
                // receipt length, the receipt, a 1-byte signature length and the signature.
                it.writeInt(DELIVERED); it.writeShort(mark.size); it.write(mark)
                it.writeInt(signed.size); it.write(signed)
                it.writeByte(proof.size); it.write(proof)
            }
            require(bytes.size in 217 until 24957)
            return bytes
        }

        fun verify(request: Request, trust: StrangerRelayTrust, now: Long) {
            // The cast throws for a Return request, so delivery can only be verified against a
            // Forward.
            val forward = request.payload as Forward
            val deposit = forward.deposit
            trust.verify(deposit.envelope, deposit.authorization, now)
            val cert = trust.identity(identity, now)
            // The certificate owner must be the forwarded packet's recipient, and the receipt must
            // match the sealed envelope that was just verified.
            require(cert.owner == forward.target && deposit.envelope.matchesReceipt(receipt))
            StrangerRelayPermit.verify(
                StrangerRelayPermit.publicKey(cert.publicKey),
                deliveredBinding(request, cert, receipt),
                signature
            )
        }
    }

    fun request(bytes: ByteArray): Request {
        require(bytes.size in 217 until 24957)
        return input(bytes) {
            val kind = it.readInt()
            require(kind == FORWARD || kind == RETURN)
            // Widths of 32 and 16 raw bytes rebuild the 64- and 32-character hex strings that
            // Route validates.
            val route = Route(it.readHex(32), it.readHex(16), it.readHex(16), it.readHex(32))
            val size = it.readInt()
            // The body must take up every remaining byte, so trailing data is refused; the upper
            // bound mirrors the cap in encode.
            require(size in 1 until 24853 && size == it.available())
            val payload = if (kind == FORWARD) {
                Forward(StrangerRelayWire.deposit(it.readBytes(size)))
            } else {
                // A Return body needs the 32-byte parcel id plus at least one receipt byte.
                require(size > 32)
                Return(it.readHex(32), RelayEnvelope.decode(it.readBytes(size - 32)))
            }
            Request(route, payload)
        }
    }

    fun delivered(bytes: ByteArray): Delivered {
        require(bytes.size in 217 until 24957)
        return input(bytes) {
            require(it.readInt() == DELIVERED)
            val identitySize = it.readUnsignedShort()
            require(identitySize in 1..800)
            val identity = ascii(it.readBytes(identitySize)).also { value -> StrangerRelayIdentity.decode(value) }
            val receiptSize = it.readInt()
            // Nine bytes are reserved for the signature length byte and the minimum 8-byte
            // signature; for example, with 100 bytes left the receipt may use at most 91.
            require(receiptSize in 1 until 24855 && receiptSize <= it.available() - 9)
            val receipt = RelayEnvelope.decode(it.readBytes(receiptSize))
            val signatureSize = it.readUnsignedByte()
            require(signatureSize in 8..72)
            // The signature must end the frame exactly.
            require(signatureSize == it.available())
            Delivered(identity, receipt, b64(it.readBytes(signatureSize)))
        }
    }
    /** Recipient signs delivery of the forwarded envelope, bound to the request. */
    fun signDelivered(
        request: Request,
        trust: StrangerRelayTrust,
        token: String,
        key: PrivateKey,
        receipt: RelayEnvelope,
        now: Long
    ): Delivered = Delivered(
        token,
        receipt,
        StrangerRelayPermit.sign(
            key,
            deliveredBinding(request, trust.identity(token, now), receipt)
        )
    ).also { it.verify(request, trust, now) }

    /**
     * Signs with the depositor key and checks that signature against the grant's key before
     * building the frame. The zero padding makes every frame 4+1+212 = 217 bytes, whatever the
     * signature length.
     */
    fun signAccepted(
        request: Request,
        grant: StrangerRelayPermit,
        key: PrivateKey
    ): ByteArray {
        val signature = StrangerRelayPermit.sign(
            key,
            acceptedBinding(request, grant)
        )
        StrangerRelayPermit.verify(
            StrangerRelayPermit.publicKey(grant.publicKey),
            acceptedBinding(request, grant),
            signature
        )
        val proof = signatureBytes(signature)
        val bytes = output {
            it.writeInt(ACCEPTED)
            it.writeByte(proof.size)
            it.write(proof)
            it.write(ByteArray(212 - proof.size))
        }
        return bytes
    }

    fun verifyAccepted(
        bytes: ByteArray,
        request: Request,
        grant: StrangerRelayPermit
    ) {
        require(bytes.size == 217)
        input(bytes) {
            require(it.readInt() == ACCEPTED)
            val size = it.readUnsignedByte()
            require(size in 8..72)
            val signature = b64(it.readBytes(size))
            // Everything after the signature must be the zero padding written by signAccepted.
            require(it.readBytes(it.available()).all { byte -> byte == 0.toByte() })
            StrangerRelayPermit.verify(
                StrangerRelayPermit.publicKey(grant.publicKey),
                acceptedBinding(request, grant),
                signature
            )
        }
    }

    /**
     * The signed message is ASCII lines joined by newlines: a label, then the digest of the
     * re-encoded request, of the certificate body and of the receipt, so a signature cannot be
     * reused for another request, identity or receipt.
     */
    private fun deliveredBinding(
        request: Request,
        cert: StrangerRelayIdentity,
        receipt: RelayEnvelope
    ): ByteArray = listOf(
        "shumim-stranger-delivered-v1",
        RelayEnvelope.digest(request.encode()),
        RelayEnvelope.digest(cert.body()),
        receipt.digest()
    ).joinToString("\n").toByteArray(Charsets.US_ASCII)

    private fun acceptedBinding(
        request: Request,
        grant: StrangerRelayPermit
    ): ByteArray {
        // Accepts only Return requests. The grant must mirror the receipt: its sender is the
        // return target, its recipient is the receipt sender, and chat and context equal the
        // receipt's conversation and context ids.
        val payload = request.payload as Return
        require(
            grant.sender == payload.target &&
                grant.recipient == payload.receipt.packet.sender &&
                grant.chat == payload.receipt.packet.conversationId &&
                grant.context == payload.receipt.packet.contextId
        )
        return listOf(
            "shumim-stranger-receipt-accepted-v1",
            RelayEnvelope.digest(request.encode()),
            RelayEnvelope.digest(grant.body())
        ).joinToString("\n").toByteArray(Charsets.US_ASCII)
    }

    /**
     * Gives 32 random bytes as 64 lowercase hex characters, the form Route requires.
     */
    private fun nonce(): String = ByteArray(32).also(random::nextBytes)
        .joinToString("") { "%02x".format(it.toInt() and 255) }

    private fun signatureBytes(value: String): ByteArray {
        // The decoded signature must be 8 to 72 bytes, which fits the 1-byte length field and the
        // 212-byte ACCEPTED slot.
        val bytes = StrangerRelayPermit.base64(value, 72)
        require(bytes.size in 8..72)
        return bytes
    }
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    /**
     * Because sizes above what remains are refused, a forged length field cannot allocate more
     * than the input holds.
     */
    private fun DataInputStream.readBytes(size: Int): ByteArray {
        require(size in 0..available())
        return ByteArray(size).also { readFully(it) }
    }
    private fun DataInputStream.readHex(size: Int) = readBytes(size)
        .joinToString("") { "%02x".format(it.toInt() and 255) }
    /**
     * Each pair of hex characters becomes one byte, for example "0a" becomes 10; Route and Return
     * validation ensure the input has an even length and holds valid hex.
     */
    private fun hex(value: String) = value.chunked(2)
        .map { it.toInt(16).toByte() }.toByteArray()
    private fun ascii(bytes: ByteArray): String {
        require(bytes.all { it in 0..127 })
        return bytes.toString(Charsets.US_ASCII)
    }
    /**
     * The stream is closed inside use, so all writes are flushed before the buffer is copied out.
     */
    private fun output(block: (DataOutputStream) -> Unit) =
        ByteArrayOutputStream().also { value -> DataOutputStream(value).use(block) }.toByteArray()
    private fun <T> input(bytes: ByteArray, block: (DataInputStream) -> T) =
        DataInputStream(ByteArrayInputStream(bytes)).use(block)
}
