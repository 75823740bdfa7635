/*
 * Builds the internet endpoint request that forwards a stranger deposit along a relay chain, and
 * checks a receipt against that request. Verification rebuilds the route through request, so a
 * receipt matches only a route derived from the same deposit and chain.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope

object StrangerChainInternet {
    fun request(deposit: StrangerRelayWire.Deposit, chain: StrangerRelayChain): StrangerEndpointWire.Request {
        StrangerChainWire.requireFits(deposit)
        // The digest binds the deposit and the encoded chain under a fixed label, and the nonce
        // comes from that digest, so the route depends only on those two inputs.
        val digest = hash(
            "shumim-stranger-chain-internet-v1",
            deposit.digest(),
            RelayEnvelope.digest(chain.encode())
        )
        return StrangerEndpointWire.Request(
            StrangerEndpointWire.Route(
                digest,
                chain.holder(deposit.envelope).replace("-", ""),
                deposit.envelope.packet.recipient.replace("-", ""),
                hash("shumim-stranger-chain-internet-nonce-v1", digest)
            ),
            StrangerEndpointWire.Forward(deposit)
        )
    }

    fun verify(
        proof: StrangerChainReceipt,
        deposit: StrangerRelayWire.Deposit,
        chain: StrangerRelayChain,
        trust: StrangerRelayTrust,
        now: Long
    ) {
        // The chain is validated first, then the receipt's route is compared with the recomputed
        // one, then the proof itself.
        chain.verify(deposit, trust, now)
        require(proof.route == request(deposit, chain).route)
        proof.verify(deposit, trust, now)
    }

    /**
     * Parts are joined with newlines and encoded as US-ASCII before digesting.
     */
    private fun hash(vararg parts: String): String =
        RelayEnvelope.digest(parts.joinToString("\n").toByteArray(Charsets.US_ASCII))
}
