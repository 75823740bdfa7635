/*
 * Implements the abort-side authority for FreshCutoverStore. check() confirms that the abort
 * authority, the proposal binding and the ordinary store snapshot still match the captured request
 * and checkpoint. verifyTerminal() accepts only the exact proof bytes, and only if their parsed
 * envelope matches the current terminal. The two other verify methods always throw, so this
 * authority can never adopt.
 */
package com.welrilio.messenger.mlslab

import com.welrilio.messenger.network.BrowserFreshCurrentAuthority

/** Authority used while freezing an abort; it only accepts the ABORTED terminal for the captured request. */
class FreshAbortFreezeAuthority internal constructor(private val current: BrowserFreshCurrentAuthority.AbortCurrent, private val proposal: FreshCutoverStore.Proposal, private val ordinary: FreshOrdinaryStore, private val request: FreshAbortRequest, private val checkpoint: FreshOrdinaryStore.Checkpoint, private val coordinator: FreshAndroidCoordinator, private val proof: ByteArray): FreshCutoverStore.Authority{
    override fun check(value: FreshCutoverStore.Proposal){
        current.recheck()
        // Bindings are compared through toString(), so any change in the bound proposal text is
        // rejected.
        if (value.binding().toString() != proposal.binding().toString()) throw IllegalStateException("fresh_proposal_changed")
        val fresh = ordinary.require(proposal)
        // Both digests must be unchanged since the request and checkpoint were captured, or the
        // freeze is refused.
        if (fresh.sourceDigest != request.sourceDigest || fresh.referencesDigest != checkpoint.referencesDigest) throw IllegalStateException("fresh_ordinary_snapshot_changed")
        // For a pre-freeze request, the account is asked again from the current journal. The new
        // request must still be pre-freeze and the same operation, and the ordinary store must
        // meet the coordinator's pre-freeze rule.
        if (request.isPreFreeze()) {
            val nextRequest = coordinator.account.freshAbortRequest(current.journal(), proposal.account, request.origin(), proposal.conversation)
            if (!nextRequest.isPreFreeze() || !request.sameOperation(nextRequest)) throw IllegalStateException("fresh_abort_local_changed")
            coordinator.requirePreFreezeOrdinary(nextRequest, fresh)
        }
    }
    override fun verifyOldOutcome(p: FreshCutoverStore.Proposal, digest: String, item: FreshCutoverStore.Evidence, status: String, adoption: ByteArray, proof: ByteArray){
        throw IllegalStateException("fresh_abort_read_only_authority")
    }
    override fun verifyFinalOffer(p: FreshCutoverStore.Proposal, digest: String, offer: ByteArray){
        throw IllegalStateException("fresh_abort_read_only_authority")
    }
    override fun verifyTerminal(value: FreshCutoverStore.Proposal, finalDigest: String?, status: String, supplied: ByteArray){
        current.recheck()
        // All four mismatches raise the same error.
        if (value.binding().toString() != proposal.binding().toString() || status != "ABORTED" || finalDigest != request.finalDigest || !supplied.contentEquals(proof)) throw IllegalStateException("fresh_terminal_changed")
        val parsed = FreshAbortEnvelope.parse(String(supplied, Charsets.UTF_8), request)
        // Byte equality is not enough: the envelope, parsed against the request, must also equal
        // the current terminal's normalized JSON.
        if (parsed.normalizedJson() != current.terminal.normalizedJson()) throw IllegalStateException("fresh_terminal_changed")
    }
}
