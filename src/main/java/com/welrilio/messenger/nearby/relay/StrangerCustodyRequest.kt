package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope

/** A request asking a courier to take custody of traffic between two distinct peers. */
data class StrangerCustodyRequest(
    val session: String,
    val from: String,
    val to: String,
    val requester: String,
    val courier: String,
    val requestDigest: String,
    val nonce: String,
) {
    init {
        listOf(session, requestDigest, nonce).forEach { require(Regex("[a-f0-9]{64}").matches(it)) }
        require(listOf(from, to).all { Regex("[a-f0-9]{32}").matches(it) })
        // A peer cannot ask for custody of traffic to itself.
        require(from != to)
        require(listOf(requester, courier).all { StrangerRelayIdentity.UUID_PATTERN.matches(it) })
        require(requester != courier)
    }

    /** Canonical bytes the courier signs for its reply; the identity must belong to the courier. */
    fun binding(identity: StrangerRelayIdentity, kind: StrangerCustodyReply.Kind): ByteArray {
        require(identity.owner == courier)
        // Fields are joined by newlines, and the hex fields cannot contain one. The kind name is
        // included, so a STORED signature cannot stand for DECLINED.
        return listOf("shumim-stranger-custody-v1", RelayEnvelope.digest(identity.body()),
            session, from, to, requester, courier, requestDigest, nonce, kind.name)
            .joinToString("\n").toByteArray(Charsets.US_ASCII)
    }
}
