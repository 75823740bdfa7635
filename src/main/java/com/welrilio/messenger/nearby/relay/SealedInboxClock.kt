/*
 * Confirms a pending inbox clock recovery using server time from an authority that must match the
 * scope; returns whether recovery ran.
 */
package com.welrilio.messenger.nearby.relay

class SealedInboxClock(
    private val inbox: SealedInbox,
    private val scope: SealedRelaySpool.Scope,
    private val request: (String, String, String?) -> String
) {
    fun repair(current: () -> Unit): Boolean {
        current()
        // Returns false, without contacting the authority, when no recovery is pending.
        val recovery = inbox.clockRecovery() ?: return false
        val authority = SealedCredentials.authority(request, current)
        require(authority.id == scope.authority && authority.publicKey == scope.issuerPublic) {
            "Inbox authority changed"
        }
        current()
        inbox.confirmClock(recovery, authority.serverTime)
        return true
    }
}
