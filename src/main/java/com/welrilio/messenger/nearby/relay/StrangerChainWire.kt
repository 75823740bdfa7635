/*
 * Builds, signs, encodes, parses and checks the signed messages a relay sends when it hands a
 * parcel to another relay, and the signed replies to them. A Request is addressed to a target UUID
 * and carries one of two payloads: a Deposit, which is a stored deposit plus its chain proof, or a
 * Receipt, which is an id plus a receipt proof. Each Request is signed over a binding of its bytes
 * without the signature. A Reply answers STORED or DECLINED and is signed over a binding of the
 * full encoded request. sign and reply verify what they build before returning it, and the byte
 * parsers reject any message with a bad length or leftover bytes.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.security.PrivateKey

object StrangerChainWire {
    enum class Kind { STORED, DECLINED }

    sealed interface Payload {
        val id: String
    }

    data class Deposit(
        val original: StrangerRelayWire.Deposit,
        val chain: StrangerRelayChain
    ) : Payload {
        /**
         * The id is computed from the wrapped deposit's envelope digest on each access and is not
         * stored.
         */
        override val id: String get() = original.envelope.digest()
    }

    data class Receipt(
        override val id: String,
        val proof: StrangerChainReceipt
    ) : Payload {
        /**
         * The id must be exactly 64 lowercase hex characters. The parser reads 32 raw bytes for it
         * through ChainCodec.hex.
         */
        init { require(id.matches(Regex("[a-f0-9]{64}"))) }
    }

    data class Request(
        val route: StrangerEndpointWire.Route,
        val target: String,
        val payload: Payload,
        val identity: String,
        val signature: String
    ) {
        /**
         * Construction fails on a malformed target, identity or signature, so a Request built by
         * the parser is already checked.
         */
        init {
            require(StrangerRelayIdentity.UUID_PATTERN.matches(target))
            StrangerRelayIdentity.decode(identity)
            ChainCodec.sig(signature)
        }

        /**
         * The layout is: kind tag, route, target, length-prefixed body, then identity token. The
         * signature is left out so that binding() can cover every other field.
         */
        private fun unsigned() = ChainCodec.output {
            writeInt(if (payload is Deposit) DEPOSIT else RETURN)
            ChainCodec.route(this, route)
            ChainCodec.uuid(this, target)
            val body = when (payload) {
                is Deposit -> ChainCodec.output {
                    requireFits(payload.original)
                    val local = payload.original.encode()
                    val proof = payload.chain.encode()
                    writeInt(local.size)
                    write(local)
                    writeInt(proof.size)
                    write(proof)
                }
                is Receipt -> ChainCodec.hex(payload.id) + payload.proof.encode()
            }
            writeInt(body.size)
            write(body)
            ChainCodec.token(this, identity)
        }

        fun binding() = ChainCodec.binding("request", RelayEnvelope.digest(unsigned()))

        /**
         * The smallest well-formed request is 217 bytes, and that floor is checked on both encode
         * and parse.
         */
        fun encode() = (unsigned() + ChainCodec.output { ChainCodec.signature(this, signature) })
            .also { require(it.size in 217..MAX_BYTES) }

        /**
         * Checks run in this order: total size, certificate, signer is not the target, then
         * signature. For a deposit, the chain path must end at the target with the signer just
         * before it. For example, with path [A, B], the signer must be A and the target must be B.
         * A two-entry path also requires the signer's key to equal the key of the deposit's own
         * permit.
         */
        fun verify(trust: StrangerRelayTrust, now: Long): StrangerRelayIdentity {
            require(encode().size <= MAX_BYTES)
            val cert = trust.identity(identity, now)
            require(cert.owner != target)
            StrangerRelayPermit.verify(StrangerRelayPermit.publicKey(cert.publicKey), binding(), signature)
            if (payload is Deposit) {
                val path = payload.chain.verify(payload.original, trust, now)
                require(path.last() == target && path[path.lastIndex - 1] == cert.owner)
                if (path.size == 2) {
                    require(cert.publicKey == trust.permit(payload.original.authorization.permit, now).publicKey)
                }
            }
            return cert
        }
    }

    data class Reply(val kind: Kind, val identity: String, val signature: String) {
        fun encode() = ChainCodec.output {
            writeInt(ACK)
            writeByte(kind.ordinal)
            ChainCodec.token(this, identity)
            ChainCodec.signature(this, signature)
        }.also { require(it.size in 217..<881) }

        /**
         * The replier must be the request's target. Its signature is checked against the same
         * binding that reply() signs.
         */
        fun verify(request: Request, trust: StrangerRelayTrust, now: Long): StrangerRelayIdentity {
            val cert = trust.identity(identity, now)
            require(cert.owner == request.target)
            StrangerRelayPermit.verify(
                StrangerRelayPermit.publicKey(cert.publicKey),
                replyBinding(request, kind, cert),
                signature
            )
            return cert
        }
    }

    fun sign(
        route: StrangerEndpointWire.Route,
        target: String,
        payload: Payload,
        identity: String,
        key: PrivateKey,
        trust: StrangerRelayTrust,
        now: Long
    ): Request {
        // Zeroed placeholder signature so the request can be bound before it is signed.
        val unsigned = Request(route, target, payload, identity, ChainCodec.b64(ByteArray(8)))
        // Replacing only the signature keeps the binding unchanged, because unsigned() never
        // includes the signature. Calling verify right away makes a bad request fail here, before
        // it is returned.
        return unsigned.copy(signature = StrangerRelayPermit.sign(key, unsigned.binding()))
            .apply { verify(trust, now) }
    }

    fun reply(
        request: Request,
        kind: Kind,
        identity: String,
        key: PrivateKey,
        trust: StrangerRelayTrust,
        now: Long
    ): Reply {
        // The replier's certificate body is part of the binding, so the same certificate has to be
        // resolved again in Reply.verify.
        val cert = trust.identity(identity, now)
        return Reply(kind, identity, StrangerRelayPermit.sign(key, replyBinding(request, kind, cert)))
            .apply { verify(request, trust, now) }
    }

    /**
     * Digesting request.encode() includes the request's signature, so a reply fits only that exact
     * signed request and kind.
     */
    private fun replyBinding(request: Request, kind: Kind, cert: StrangerRelayIdentity) =
        ChainCodec.binding(
            "reply",
            RelayEnvelope.digest(request.encode()),
            kind.name,
            RelayEnvelope.digest(cert.body())
        )

    fun requireFits(deposit: StrangerRelayWire.Deposit) {
        // This leaves 5099 bytes of room above the deposit. With MAX_BYTES at 24956, the largest
        // accepted deposit encoding is 19857 bytes.
        require(deposit.encode().size + 5099 <= MAX_BYTES) { "Parcel exceeds multihop radio allowance" }
    }

    fun request(bytes: ByteArray): Request {
        require(bytes.size in 217..MAX_BYTES)
        return ChainCodec.input(bytes) {
            val kind = readInt()
            require(kind == DEPOSIT || kind == RETURN)
            Request(
                ChainCodec.route(this),
                ChainCodec.uuid(this),
                ChainCodec.raw(this, readInt().also { n -> require(n in 1..available()) }).let { body ->
                    ChainCodec.input(body) {
                        if (kind == DEPOSIT) {
                            val n = readInt()
                            // The upper bound leaves at least 4 bytes for the proof length that
                            // follows.
                            require(n in 1..available() - 4)
                            val deposit = StrangerRelayWire.deposit(ChainCodec.raw(this, n))
                            // The size check runs again on decode, so an oversized deposit is
                            // refused on receipt as well as on send.
                            requireFits(deposit)
                            val m = readInt()
                            // The chain proof must use up exactly the rest of the body.
                            require(m == available())
                            Deposit(deposit, StrangerRelayChain.decode(ChainCodec.raw(this, m)))
                        } else {
                            // More than 32 bytes means the receipt proof after the id cannot be
                            // empty.
                            require(available() > 32)
                            Receipt(ChainCodec.hex(this, 32), StrangerChainReceipt.decode(ChainCodec.raw(this, available())))
                        }
                    }
                },
                ChainCodec.token(this),
                ChainCodec.signature(this).also { require(available() == 0) }
            )
        }
    }

    fun reply(bytes: ByteArray): Reply {
        require(bytes.size in 217..<881)
        return ChainCodec.input(bytes) {
            require(readInt() == ACK)
            // An unknown kind byte raises an error instead of mapping to some other kind.
            Reply(Kind.entries.getOrNull(readUnsignedByte()) ?: error("Unsupported chain response"),
                ChainCodec.token(this), ChainCodec.signature(this).also { require(available() == 0) })
        }
    }

    /**
     * This is the size limit for a whole encoded request. requireFits checks each deposit against
     * it.
     */
    const val MAX_BYTES = 24956
    /**
     * These are fixed 4-byte tags that start each message and tell deposit, return and ack
     * messages apart.
     */
    internal const val DEPOSIT = 0x53434431
    internal const val RETURN = 0x53435231
    private const val ACK = 0x53434131
}
