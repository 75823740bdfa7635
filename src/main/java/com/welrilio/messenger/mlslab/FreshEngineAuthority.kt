/*
 * Implements the engine-side authority for the adopting cutover. check() revalidates the current
 * authority, the proposal binding, the ordinary snapshot digests and the recomputed references
 * against the captured sources. verifyOldOutcome() requires an old-outcome receipt and routes the
 * adoption bytes through verifyTerminal() before checking the receipt. verifyTerminal() requires
 * the certificate passed at construction and accepts only ADOPTED with a matching proposal digest
 * and certificate.
 */
package com.welrilio.messenger.mlslab

import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.BrowserFreshOldOutcomeReceipt

/** Authority for the fresh cutover engine; revalidates the captured snapshot before each step. */
class FreshEngineAuthority internal constructor(
    private val oldOutcome: BrowserFreshOldOutcomeReceipt?,
    private val current: BrowserFreshCurrentAuthority.Current,
    private val proposal: FreshCutoverStore.Proposal,
    private val ordinary: FreshOrdinaryStore,
    private val captured: FreshAndroidCoordinator.Sources,
    private val coordinator: FreshAndroidCoordinator,
    private val certificate: FreshCertificateCanonical.Parsed?
): FreshCutoverStore.Authority {
    override fun check(value: FreshCutoverStore.Proposal){
        // The receipt is checked both before and after the rechecks, so it must still be active
        // once they finish.
        oldOutcome?.checkActive()
        current.recheck()
        if (value.binding().toString() != proposal.binding().toString()) throw IllegalStateException("fresh_proposal_changed")
        val fresh = ordinary.require(proposal)
        if (fresh.sourceDigest != captured.digest || fresh.referencesDigest != captured.references) throw IllegalStateException("fresh_ordinary_snapshot_changed")
        // References are rebuilt from the captured catalog and linked sources and must equal the
        // captured references digest.
        if (coordinator.references(proposal, captured.catalog, captured.linked) != captured.references) throw IllegalStateException("fresh_reference_changed")
        oldOutcome?.checkActive()
    }
    override fun verifyOldOutcome(p: FreshCutoverStore.Proposal, finalDigest: String, item: FreshCutoverStore.Evidence, status: String, adoption: ByteArray, proof: ByteArray){
        // Without a receipt, old-outcome verification always fails.
        val oldReceipt = oldOutcome ?: throw IllegalStateException("fresh_old_settlement_not_integrated")
        // The adoption bytes must pass as an ADOPTED terminal before the receipt's frozen request
        // and proof are examined.
        verifyTerminal(p, finalDigest, "ADOPTED", adoption)
        oldReceipt.request().requireFrozen(p, finalDigest, item, adoption)
        oldReceipt.requireProof(status, proof)
    }
    override fun verifyFinalOffer(p: FreshCutoverStore.Proposal, digest: String, offer: ByteArray){
        // The offer is decoded as UTF-8 and rebound to the current core digest and member count.
        // The resulting digest must equal the one supplied.
        val next = FreshReadinessCanonical.freshProposalBinding(String(offer, Charsets.UTF_8), current.core.digest, current.policy.members.size)
        if (next.digest != digest) throw IllegalStateException("fresh_offer_changed")
    }
    override fun verifyTerminal(p: FreshCutoverStore.Proposal, finalDigest: String?, status: String, proof: ByteArray){
        // A null certificate makes every terminal check fail.
        val terminal = certificate ?: throw IllegalStateException("fresh_terminal_transport_not_integrated")
        current.recheck()
        // The proposal binding is recomputed from the current authority, not from the captured
        // proposal.
        if (status != "ADOPTED" || finalDigest != terminal.proposalDigest || p.binding().toString() != coordinator.proposal(current).binding().toString()) throw IllegalStateException("fresh_terminal_changed")
        val received = FreshCertificateCanonical.parse(String(proof, Charsets.UTF_8))
        // Both the digest and the normalized JSON must match the expected certificate.
        if (received.digest != terminal.digest || received.normalizedJson() != terminal.normalizedJson()) throw IllegalStateException("fresh_terminal_changed")
    }
}
