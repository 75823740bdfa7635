/*
 * Walks a sorted chat list in bounded passes, asking for a candidate per chat. It probes the
 * parcel with that candidate's crypto until one address matches. On a match it checks the address
 * against the route, hands the route to receive and stops. Position persists between passes and
 * can be read through checkpoint to resume.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyParcelCrypto

class SealedRecipientSearch(
    private val parcel: SealedRelayParcel,
    private val trust: SealedRelayTrust,
    private val owner: String,
    chats: List<String>,
    private val current: () -> Unit,
    private val now: () -> Long,
    private val candidate: (String) -> Candidate?,
    private val receive: (SealedCredentialVault.Route) -> Unit,
    startAt: Int = 0,
) {
    data class Candidate(
        val route: SealedCredentialVault.Route,
        val peer: String,
        val crypto: NearbyParcelCrypto,
    )

    enum class State { MORE, NO_MATCH, DELIVERED }
    data class Pass(val state: State, val examined: Int)

    /**
     * Deduplicated and sorted, so startAt and checkpoint index a stable order for the same input
     * list.
     */
    private val chats = chats.distinct().sorted()
    private var position = startAt
    private var delivered = false

    init { require(startAt in 0..this.chats.size) }

    @Synchronized fun checkpoint(): Int = position

    @Synchronized fun runOnce(limit: Int = 8): Pass {
        require(limit in 1..8)
        current()
        trust.verify(parcel, now())
        // After delivery, later passes report DELIVERED with zero examined, but the trust check
        // still runs.
        if (delivered) return Pass(State.DELIVERED, 0)
        var examined = 0
        while (position < chats.size && examined < limit) {
            current()
            val chat = chats[position]
            val candidate = candidate(chat)
            // Chats with no candidate still count toward the limit.
            examined += 1
            if (candidate != null) {
                check(candidate.route.chat == chat)
                val address = SealedRelayEndpoint.probe(parcel, candidate.crypto, trust, now())
                current()
                if (address != null) {
                    check(address == SealedRelayEndpoint.Address(
                        chat,
                        candidate.route.context,
                        candidate.peer,
                        owner,
                    ))
                    candidate.crypto.checkCurrent()
                    receive(candidate.route)
                    current()
                    delivered = true
                    return Pass(State.DELIVERED, examined)
                }
            }
            current()
            // Position advances only after a chat is fully handled, and it stays on the matching
            // chat after delivery.
            position += 1
        }
        // Ten chats from position 0 with limit 8 give MORE after 8 examined, then NO_MATCH after
        // 2.
        return Pass(if (position == chats.size) State.NO_MATCH else State.MORE, examined)
    }
}
