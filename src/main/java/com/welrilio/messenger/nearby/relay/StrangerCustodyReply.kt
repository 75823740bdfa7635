/*
 * Builds a courier's signed STORED or DECLINED answer to a custody request. sign parses the
 * identity through trust at time now, gets the request's binding bytes for that identity and kind,
 * signs them with key, and checks the signature before building the reply.
 */
package com.welrilio.messenger.nearby.relay

import java.security.PrivateKey

/**
 * The courier's signed answer to a [StrangerCustodyRequest].
 */
data class StrangerCustodyReply(
    val identity: String,
    val kind: Kind,
    val signature: String,
) {
    enum class Kind { STORED, DECLINED }

    init {
        require(identity.length <= 800)
        require(StrangerRelayPermit.base64(signature, 72).size in 8..72)
    }

    companion object {
        fun sign(
            trust: StrangerRelayTrust,
            identity: String,
            key: PrivateKey,
            request: StrangerCustodyRequest,
            kind: Kind,
            now: Long,
        ): StrangerCustodyReply {
            val parsed = trust.identity(identity, now)
            // binding requires the parsed identity's owner to equal request.courier, so a
            // mismatched identity fails here, before anything is signed.
            val binding = request.binding(parsed, kind)
            val signature = StrangerRelayPermit.sign(key, binding)
            // Checks the new signature against the public key taken from the parsed identity, not
            // from key itself.
            StrangerRelayPermit.verify(StrangerRelayPermit.publicKey(parsed.publicKey), binding, signature)
            return StrangerCustodyReply(identity, kind, signature)
        }
    }
}
