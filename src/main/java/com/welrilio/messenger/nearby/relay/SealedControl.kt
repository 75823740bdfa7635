/*
 * Builds, serializes, parses and checks the signed control messages that pass between the two
 * sides of a discovery connection. These are a Cancel for one parcel under a permit, a Request
 * that carries either a return receipt or a Cancel along a custody chain, and a Stored
 * acknowledgement of a Request. Each message has a fixed binary layout that starts with a
 * four-byte tag, and its signature covers an ASCII binding string rather than the raw bytes. The
 * create methods sign through a caller-supplied function and then verify their own output. decode
 * checks only structure, so callers must run verify before trusting any field.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.util.Base64

object SealedControl {
    /**
     * Request has no constant of its own, so its checks resolve MAX_BYTES to this 32,768, while
     * code inside Cancel uses Cancel's 1,400.
     */
    const val MAX_BYTES = 32_768
    /**
     * One shared source supplies the 32-byte nonce of every Request created here.
     */
    private val random = SecureRandom()

    /**
     * The wire format stores the ordinal in one byte, so RETURN is 0 and CANCEL is 1; reordering
     * the entries changes the meaning of encoded Requests.
     */
    enum class Kind { RETURN, CANCEL }

    /**
     * Cancellation of one parcel, signed with the source key that the trust store reports for the
     * permit; the private constructor means instances come only from create or decode.
     */
    class Cancel private constructor(
        val permit: String,
        val parcelId: String,
        val signature: String,
    ) {
        /**
         * Throws if parcelId is not in the expected hex form, if the trust store rejects the
         * permit at now, or if the signature does not match sourceKey over binding().
         */
        fun verify(trust: SealedRelayTrust, now: Long) {
            require(SealedRelayPermit.HEX.matches(parcelId))
            val delivered = trust.permit(permit, now)
            StrangerRelayPermit.verify(
                StrangerRelayPermit.publicKey(delivered.sourceKey),
                binding(),
                signature,
            )
        }

        /**
         * The binding holds three newline-joined lines: the cancel prefix, the digest of the
         * decoded permit, and parcelId. It excludes the signature, so the placeholder instance and
         * the signed one share it.
         */
        internal fun binding(): ByteArray =
            binding(
                "cancel",
                SealedRelayPermit.decode(permit).permit.digest(),
                parcelId,
            )

        /**
         * Layout is the 4-byte tag, a 2-byte length plus the ASCII permit, 32 raw parcel bytes,
         * then a 1-byte length plus the signature bytes.
         */
        fun encode(): ByteArray = output { stream ->
            // "SCX2"
            stream.writeInt(0x53435832)
            token(stream, permit)
            fixed(stream, parcelId, 32)
            signature(stream, signature)
        }

        companion object {
            const val MAX_BYTES = 1_400

            /**
             * The permit and parcelId are checked before signing. The signed result is then
             * verified the way a receiver would verify it, so a signature from the wrong key fails
             * here, and the size check keeps the output acceptable to decode.
             */
            internal fun create(
                permit: String,
                parcelId: String,
                trust: SealedRelayTrust,
                now: Long,
                sign: (ByteArray) -> String,
            ): Cancel {
                trust.permit(permit, now)
                require(SealedRelayPermit.HEX.matches(parcelId))
                val unsigned = Cancel(permit, parcelId, emptySignature())
                val result = Cancel(permit, parcelId, sign(unsigned.binding()))
                result.verify(trust, now)
                require(result.encode().size <= MAX_BYTES)
                return result
            }

            /**
             * Parses structure only and rejects trailing bytes; the signature is not checked until
             * verify.
             */
            fun decode(bytes: ByteArray): Cancel {
                require(bytes.size in 1..MAX_BYTES)
                return input(bytes) { stream ->
                    require(stream.readInt() == 0x53435832)
                    val result = Cancel(
                        token(stream),
                        hex(raw(stream, 32)),
                        signature(stream),
                    )
                    require(stream.available() == 0)
                    result
                }
            }
        }
    }

    /**
     * Acknowledgement, signed by the receiver of a Request, naming that Request by requestId.
     */
    class Stored private constructor(
        val requestId: String,
        val signature: String,
    ) {
        /**
         * Run by the side that sent the Request: the request is rechecked as outgoing, its id must
         * equal requestId, and the signature must come from the peer's key.
         */
        internal fun verify(
            request: Request,
            exchange: SealedDiscoveryHandshake.Connection,
            trust: SealedRelayTrust,
            now: Long,
        ) {
            request.verify(exchange, trust, now, outgoing = true)
            require(requestId == request.id())
            StrangerRelayPermit.verify(
                StrangerRelayPermit.publicKey(exchange.peer.publicKey),
                binding("stored", requestId),
                signature,
            )
        }

        fun encode(): ByteArray = output { stream ->
            // "SCS2"
            stream.writeInt(0x53435332)
            fixed(stream, requestId, 32)
            signature(stream, signature)
        }

        companion object {
            /**
             * Run by the receiver of a Request: it checks the request as incoming, signs the
             * stored binding and confirms the signature against exchange.local before returning.
             */
            internal fun afterCommit(
                request: Request,
                exchange: SealedDiscoveryHandshake.Connection,
                trust: SealedRelayTrust,
                now: Long,
                sign: (ByteArray) -> String,
            ): Stored {
                request.verify(exchange, trust, now, outgoing = false)
                val id = request.id()
                val signed = sign(binding("stored", id))
                StrangerRelayPermit.verify(
                    StrangerRelayPermit.publicKey(exchange.local.publicKey),
                    binding("stored", id),
                    signed,
                )
                return Stored(id, signed)
            }

            fun decode(bytes: ByteArray): Stored {
                // Bounds follow from the layout: 4 tag bytes + 32 id bytes + 1 length byte + 8 to
                // 72 signature bytes gives 45 to 109.
                require(bytes.size in 45..109)
                return input(bytes) { stream ->
                    require(stream.readInt() == 0x53435332)
                    val result = Stored(hex(raw(stream, 32)), signature(stream))
                    require(stream.available() == 0)
                    result
                }
            }
        }
    }

    /**
     * Signed message carrying a receipt (RETURN) or a Cancel (CANCEL) for a parcel, together with
     * the custody chain that links the parcel to the permit.
     */
    class Request private constructor(
        val kind: Kind,
        val session: String,
        val nonce: String,
        val from: String,
        val to: String,
        val fromIdentity: String,
        val toIdentity: String,
        val permit: String,
        val parcelId: String,
        val chain: SealedCustodyChain,
        payload: ByteArray,
        val signature: String,
    ) {
        /**
         * The copy keeps later changes to the caller's array from altering encode() or id().
         */
        private val payload = payload.copyOf()

        /**
         * The hash covers the signature and the random nonce, so two requests with the same
         * content still get different ids.
         */
        fun id(): String = digest(encode())

        fun receipt(): SealedRelayReceipt {
            require(kind == Kind.RETURN)
            return SealedRelayReceipt.decode(payload)
        }

        fun cancel(): Cancel {
            require(kind == Kind.CANCEL)
            return Cancel.decode(payload)
        }

        /**
         * outgoing says whether this side wrote the request; local and peer below mean author and
         * recipient and are swapped for incoming checks. For holders [A, B, C], a RETURN must go
         * from C to B and a CANCEL from B to C; with one holder only the current-holder check
         * applies.
         */
        internal fun verify(
            exchange: SealedDiscoveryHandshake.Connection,
            trust: SealedRelayTrust,
            now: Long,
            outgoing: Boolean,
        ): SealedCustodyChain.Verified {
            // Throws unless the exchange is still current for trust at now, before any field is
            // compared.
            SealedHandoff.current(exchange, trust, now)
            val local = if (outgoing) exchange.local else exchange.peer
            val peer = if (outgoing) exchange.peer else exchange.local
            require(session == exchange.session)
            require(
                from == (if (outgoing) exchange.localDestination else exchange.peerDestination) &&
                    to == (if (outgoing) exchange.peerDestination else exchange.localDestination),
            )
            require(
                fromIdentity == SealedHandoff.identityId(local) &&
                    toIdentity == SealedHandoff.identityId(peer),
            )
            // The chain must reference this permit and parcelId, and the result supplies the
            // current holder and the holder list.
            val verified = chain.verifyReference(permit, parcelId, trust, now)
            if (kind == Kind.RETURN) {
                require(local == verified.holder)
                if (verified.holders.size > 1) {
                    require(peer == verified.holders[verified.holders.lastIndex - 1])
                }
                receipt().verifyReference(permit, parcelId, trust, now)
            } else {
                require(peer == verified.holder)
                if (verified.holders.size > 1) {
                    require(local == verified.holders[verified.holders.lastIndex - 1])
                }
                val cancel = cancel()
                // The embedded cancel must name the same parcel and permit as the outer request,
                // so a cancel for another parcel is rejected.
                require(cancel.parcelId == parcelId && cancel.permit == permit)
                cancel.verify(trust, now)
            }
            // The signature must come from the author's key over a digest of every field except
            // itself.
            StrangerRelayPermit.verify(
                StrangerRelayPermit.publicKey(local.publicKey),
                binding(),
                signature,
            )
            return verified
        }

        /**
         * Order is tag, kind byte, then the fixed hex fields of 32, 32, 16, 16, 32 and 32 bytes,
         * the length-prefixed permit, parcel id, the chain with a 2-byte length and the payload
         * with a 4-byte length; decode reads the same order.
         */
        private fun unsigned(): ByteArray = output { stream ->
            // "SCQ2"
            stream.writeInt(0x53435132)
            stream.writeByte(kind.ordinal)
            fixed(stream, session, 32)
            fixed(stream, nonce, 32)
            fixed(stream, from, 16)
            fixed(stream, to, 16)
            fixed(stream, fromIdentity, 32)
            fixed(stream, toIdentity, 32)
            token(stream, permit)
            fixed(stream, parcelId, 32)
            val encodedChain = chain.encode()
            stream.writeShort(encodedChain.size)
            stream.write(encodedChain)
            stream.writeInt(payload.size)
            stream.write(payload)
        }

        /**
         * Hashing unsigned() keeps the signature field out of what is signed.
         */
        private fun binding(): ByteArray =
            binding("request", digest(unsigned()))

        fun encode(): ByteArray = unsigned() + output { stream -> signature(stream, signature) }

        companion object {
            /**
             * The checks run on the sending side; the result is already verified as outgoing and
             * sized to fit MAX_BYTES.
             */
            internal fun create(
                kind: Kind,
                permit: String,
                parcelId: String,
                chain: SealedCustodyChain,
                payload: ByteArray,
                exchange: SealedDiscoveryHandshake.Connection,
                trust: SealedRelayTrust,
                now: Long,
                sign: (ByteArray) -> String,
            ): Request {
                SealedHandoff.current(exchange, trust, now)
                val nonce = hex(ByteArray(32).also(random::nextBytes))
                val unsignedRequest = create(kind, exchange, nonce, permit, parcelId, chain, payload, emptySignature())
                // Leave room for a full-size signature in place of the placeholder.
                require(unsignedRequest.encode().size + 64 <= MAX_BYTES)
                // The binding excludes the signature, so signing the placeholder's binding signs
                // the final request; the check above reserved 72 - 8 = 64 bytes for the real
                // signature.
                val result = create(kind, exchange, nonce, permit, parcelId, chain, payload, sign(unsignedRequest.binding()))
                result.verify(exchange, trust, now, outgoing = true)
                require(result.encode().size <= MAX_BYTES)
                return result
            }

            /**
             * Fills session, destinations and identities from exchange with the local side as
             * sender, which is what verify with outgoing = true expects.
             */
            private fun create(
                kind: Kind,
                exchange: SealedDiscoveryHandshake.Connection,
                nonce: String,
                permit: String,
                parcelId: String,
                chain: SealedCustodyChain,
                payload: ByteArray,
                signature: String,
            ): Request = Request(
                kind,
                exchange.session,
                nonce,
                exchange.localDestination,
                exchange.peerDestination,
                SealedHandoff.identityId(exchange.local),
                SealedHandoff.identityId(exchange.peer),
                permit,
                parcelId,
                chain,
                payload,
                signature,
            )

            fun decode(bytes: ByteArray): Request {
                require(bytes.size in 1..MAX_BYTES)
                return input(bytes) { stream ->
                    require(stream.readInt() == 0x53435132)
                    val kindIndex = stream.readUnsignedByte()
                    // An unknown kind byte such as 2 fails here instead of indexing past the
                    // entries.
                    require(kindIndex < Kind.entries.size)
                    val kind = Kind.entries[kindIndex]
                    val result = Request(
                        kind,
                        hex(raw(stream, 32)),
                        hex(raw(stream, 32)),
                        hex(raw(stream, 16)),
                        hex(raw(stream, 16)),
                        hex(raw(stream, 32)),
                        hex(raw(stream, 32)),
                        token(stream),
                        hex(raw(stream, 32)),
                        run {
                            val encodedChainBytes = stream.readUnsignedShort()
                            // A chain length of 0 or above 4096 is rejected before any chain bytes
                            // are read.
                            require(encodedChainBytes in 1..4096)
                            SealedCustodyChain.decode(raw(stream, encodedChainBytes))
                        },
                        raw(stream, stream.readInt().also {
                            // A zero or negative length from readInt fails here; the upper bound
                            // depends on kind, for example 1,400 for CANCEL.
                            require(it in 1..(if (kind == Kind.RETURN) SealedRelayReceipt.MAX_BYTES else Cancel.MAX_BYTES))
                        }).also {
                            // The payload is parsed only to reject malformed content early; the
                            // result is discarded, and receipt() or cancel() parse it again.
                            if (kind == Kind.RETURN) SealedRelayReceipt.decode(it) else Cancel.decode(it)
                        },
                        signature(stream),
                    )
                    require(stream.available() == 0)
                    result
                }
            }
        }
    }

    /**
     * Delegates to RelayEnvelope.digest, so ids and bindings use the same digest as envelopes.
     */
    private fun digest(bytes: ByteArray): String = RelayEnvelope.digest(bytes)

    // Placeholder used while computing the unsigned binding.
    private fun emptySignature(): String = Base64.getEncoder().encodeToString(ByteArray(8))

    /**
     * Decoding the permit first rejects malformed values before anything is written; the 2-byte
     * length matches the reader.
     */
    private fun token(stream: DataOutputStream, value: String) {
        SealedRelayPermit.decode(value)
        val bytes = value.toByteArray(Charsets.US_ASCII)
        stream.writeShort(bytes.size)
        stream.write(bytes)
    }

    /**
     * Accepts 1 to 1024 bytes, all in 0..127 because Kotlin bytes are signed, then checks that the
     * text still parses as a permit.
     */
    private fun token(stream: DataInputStream): String {
        val size = stream.readUnsignedShort()
        require(size in 1..1024)
        val bytes = raw(stream, size)
        require(bytes.all { it in 0..127 })
        val value = bytes.toString(Charsets.US_ASCII)
        SealedRelayPermit.decode(value)
        return value
    }

    /**
     * value must be exactly 2 * bytes lowercase hex chars, for example 64 chars for a 32-byte
     * field, and each pair becomes one raw byte.
     */
    private fun fixed(stream: DataOutputStream, value: String, bytes: Int) {
        require(value.length == bytes * 2 && value.matches(Regex("[a-f0-9]+")))
        stream.write(value.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
    }

    /**
     * The decoded length must be 8 to 72 bytes so that it fits the one-byte prefix the reader
     * checks.
     */
    private fun signature(stream: DataOutputStream, value: String) {
        val bytes = StrangerRelayPermit.base64(value, 72)
        require(bytes.size in 8..72)
        stream.writeByte(bytes.size)
        stream.write(bytes)
    }

    /**
     * Returns standard Base64 of the raw bytes, which is the form verify later checks.
     */
    private fun signature(stream: DataInputStream): String {
        val size = stream.readUnsignedByte()
        require(size in 8..72)
        return Base64.getEncoder().encodeToString(raw(stream, size))
    }

    /**
     * Puts a versioned prefix naming kind first, then the parts, one per line; for example,
     * "stored" with an id gives the prefix line followed by the id line.
     */
    private fun binding(kind: String, vararg parts: String): ByteArray =
        (listOf("shumim-sealed-control-$kind-v2") + parts)
            .joinToString("\n")
            .toByteArray(Charsets.US_ASCII)

    /**
     * Produces lowercase two-digit pairs, which matches the pattern in fixed, so fields decoded
     * here can be encoded again.
     */
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * use closes the DataOutputStream, flushing it, before toByteArray reads the buffer.
     */
    private fun output(block: (DataOutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).use(block) }.toByteArray()

    private fun <T> input(bytes: ByteArray, block: (DataInputStream) -> T): T =
        DataInputStream(ByteArrayInputStream(bytes)).use { stream -> block(stream) }

    /**
     * Rejects counts beyond the remaining bytes, so truncated input fails with
     * IllegalArgumentException instead of a partial read.
     */
    private fun raw(stream: DataInputStream, count: Int): ByteArray {
        require(count in 0..stream.available())
        return ByteArray(count).also(stream::readFully)
    }
}
