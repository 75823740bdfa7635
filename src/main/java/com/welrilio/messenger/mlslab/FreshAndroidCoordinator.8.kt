package com.welrilio.messenger.mlslab

import org.json.JSONArray
import org.json.JSONObject

class FreshAndroidCoordinator {

    class IncomingDelivery private constructor(
        private val installed: FreshInstallRequest,
        val channel: String,
        val revision: Long,
        val lastEvent: String,
        val needsDrain: Boolean,
        val photoEvents: List<String>,
        val applicationEvents: List<String>,
        val pendingEvents: List<String>,
        val projectionPageFull: Boolean,
    ) {
        /**
         * Both the operation and the retained certificate must still match the install captured
         * earlier.
         */
        internal fun requireSame(current: FreshInstallRequest) {
            check(
                installed.sameOperation(current) &&
                    installed.retainedCertificate() == current.retainedCertificate()
            ) { "fresh_incoming_install_changed" }
        }

        companion object {
            internal fun captured(
                installed: FreshInstallRequest,
                epochs: EpochDeviceMessages,
                grant: EpochDeviceMessages.Grant,
            ): IncomingDelivery {
                val status = epochs.status(grant)
                // Capture is only allowed once nothing is pending, so the revision and lastEvent
                // read below describe a settled state.
                check(status.isNull("pending")) { "fresh_incoming_pending_must_settle" }
                // Reads at most 100 projections. A null result fails here rather than being
                // treated as an empty page.
                val projections = epochs.projections(grant, 100)!!
                // photoEvents and applicationEvents are both incoming subsets of the same page, so
                // one event id may appear in both lists.
                val photoEvents = projections.filter {
                    val value = it.getJSONObject("value")
                    value.getString("direction") == "incoming" &&
                        DevicePhotoBody.content(value.getJSONObject("frame").getString("body")) != null
                }.map { it.getString("eventId") }
                val applicationEvents = projections.filter {
                    val value = it.getJSONObject("value")
                    value.getString("direction") == "incoming" &&
                        EpochApplicationHistory.supports(value.getJSONObject("frame"))
                }.map { it.getString("eventId") }
                return IncomingDelivery(
                    installed,
                    grant.policy.contextId,
                    status.getLong("revision"),
                    status.getString("lastEvent"),
                    status.getBoolean("needsDrain"),
                    photoEvents,
                    applicationEvents,
                    projections.map { it.getString("eventId") },
                    // A page of exactly 100 projections may not be the last one.
                    projections.size == 100,
                )
            }
        }
    }

    private class Publication(
        val core: FreshReadinessCanonical.Core,
        val own: String,
        val offer: FreshCandidateStore.Offer,
        val ready: FreshCandidateStore.SavedReady?,
    )

    private class NegativeCurrent(
        val grant: EpochDeviceMessages.Grant,
        val epochs: EpochDeviceMessages,
        val permit: FreshCutoverStore.NotAcceptedHandoff,
    ) : AutoCloseable {
        /**
         * Closing releases the not-accepted handoff permit.
         */
        override fun close() = permit.close()
    }

    class NegativeDelivery private constructor(
        private val original: OldRequest,
        val revision: Long,
        val channel: String,
        val lastEvent: String,
        val needsDrain: Boolean,
        val target: NegativeTarget?,
    ) {
        internal fun requireSame(request: OldRequest) = original.requireSame(request)

        companion object {
            internal fun captured(
                request: OldRequest,
                status: JSONObject,
                target: NegativeTarget?,
            ) = NegativeDelivery(
                request,
                status.getLong("revision"), request.install.proposal().target, status.getString("lastEvent"),
                status.getBoolean("needsDrain"), target,
            )
        }
    }

    /**
     * Holds exactly one target handle: either the retained request claim or its settlement.
     */
    class NegativeTarget private constructor(
        private val wire: String?,
        private val result: String?,
    ) {
        fun requests(): String? = wire
        fun settlement(): String? = result

        companion object {
            internal fun retained(
                value: EpochDeviceMessages.RetainedPreparation,
                epochs: EpochDeviceMessages,
                grant: EpochDeviceMessages.Grant,
            ): NegativeTarget {
                val claim = value.request()
                val settlement = value.settlement()
                // With no claim, a settlement must exist. The target then carries only the
                // settlement, so requests() returns null.
                if (claim == null) {
                    check(settlement != null)
                    return NegativeTarget(null, settlement.toString())
                }
                // The claim is re-read from the store, and every field that must not change is
                // compared against the retained copy before the fresh store copy is kept.
                val claimed = checkNotNull(epochs.requests(grant))
                val settle = claimed.getJSONObject("settle")
                val immutable = listOf(
                    "protocolVersion", "actorCounter", "eventId", "kind",
                    "epoch", "parentLastEvent", "memberBinding", "wireHash", "wireSize",
                )
                // org.json get throws if any listed key is missing from settle, so a partial
                // record fails instead of matching.
                check(immutable.all { settle.get(it) == claim.get(it) }) { "fresh_target_claim_changed" }
                check(claimed.getString("channelId") == claim.getString("channelId")) { "fresh_target_claim_changed" }
                check(
                    claimed.getJSONObject("append").getString("wire") ==
                        claim.getString("wire")
                ) { "fresh_target_claim_changed" }
                return NegativeTarget(claimed.toString(), null)
            }
        }
    }

    class OldRequest private constructor(
        val install: FreshInstallRequest,
        val certificateJson: String,
        val certificateDigest: String,
        val itemKey: String,
        val identityJson: String,
        val accessEpoch: String,
        private val evidenceJson: String,
        private val adoptionHash: String,
        private val fingerprint: String,
    ) {
        /**
         * The body has the shape {"key": install body, "input": identity envelope}.
         */
        fun body(): String = JSONObject().put("key", JSONObject(install.body()))
            .put("input", JSONObject(identityJson)).toString()

        /** Fails unless every copied capture datum of [other] is identical. */
        fun requireSame(other: OldRequest) {
            // The fingerprint already covers the evidence, nonce, inventory digest, adoption
            // digest, sources and references. The remaining fields are compared directly.
            if (!install.sameOperation(other.install) || fingerprint != other.fingerprint ||
                accessEpoch != other.accessEpoch || certificateJson != other.certificateJson ||
                identityJson != other.identityJson
            ) throw IllegalStateException("fresh_old_capture_changed")
        }

        /** Fails unless every capture copy still names this proposal. */
        internal fun requireFrozen(
            p: FreshCutoverStore.Proposal,
            finalDigest: String,
            item: FreshCutoverStore.Evidence,
            adoption: ByteArray,
        ) {
            // Bindings are compared through their string form. The final digest must equal the
            // proposalDigest stored in the install body.
            if (p.binding().toString() != install.proposal().binding().toString() ||
                finalDigest != JSONObject(install.body()).getString("proposalDigest") ||
                item.key != itemKey || item.json().toString() != evidenceJson ||
                FreshCutoverStore.hash(adoption) != adoptionHash
            ) throw IllegalStateException("fresh_old_capture_changed")
        }

        companion object {
            /**
             * The adoption proof bytes are zeroed in finally whether the checks pass or throw.
             * Only adoptionProofDigest outlives this call.
             */
            internal fun captured(
                install: FreshInstallRequest,
                certificate: FreshCertificateCanonical.Parsed,
                selection: FreshCutoverStore.OldSelection,
                identity: String,
                epoch: String,
                sources: String,
                references: String,
            ): OldRequest = selection.adoptionProof().let { adoption ->
                try {
                    // The adoption proof must equal the certificate's normalized JSON, compared
                    // byte for byte as UTF-8.
                    check(adoption.contentEquals(certificate.normalizedJson().toByteArray(Charsets.UTF_8))) {
                        "fresh_terminal_changed"
                    }
                    // Both the source account and the source device must be the install owner.
                    check(
                        selection.evidence.source.account == install.owner() &&
                            selection.evidence.source.device == install.owner()
                    ) { "fresh_source_changed" }
                    val identityEnvelope = FreshOldOutcomeEnvelope.identity(identity)
                    val evidenceJson = selection.evidence.json().toString()
                    // The field order and the leading tag are part of the fingerprint. Reordering,
                    // adding or dropping any entry yields a different hash for the same inputs.
                    val preimage = JSONArray()
                        .put("shumim-fresh-old-request-v1").put(install.fingerprint())
                        .put(certificate.digest).put(evidenceJson).put(selection.nonce)
                        .put(selection.inventoryDigest).put(selection.adoptionProofDigest)
                        .put(identityEnvelope).put(sources).put(references)
                        .toString().toByteArray(Charsets.UTF_8)
                    OldRequest(
                        install,
                        certificate.normalizedJson(), certificate.digest, selection.evidence.key,
                        identityEnvelope, epoch, evidenceJson,
                        selection.adoptionProofDigest,
                        FreshCutoverStore.hash(preimage),
                    )
                } finally { adoption.fill(0) }
            }
        }
    }

    private class OldWork(
        val proposal: FreshCutoverStore.Proposal,
        val sources: Sources,
        val freeze: FreshCutoverStore,
        val request: OldRequest,
        val retained: FreshCutoverStore.OldCapture,
    ): AutoCloseable {
        /**
         * Closing the work releases the retained old capture.
         */
        override fun close() = retained.close()
    }


    private class Sources(
        val catalog: FreshLegacyCatalog.Snapshot,
        val legacy: List<FreshLegacyCatalog.Entry>,
        val linked: List<PrimaryDeviceMessages.Policy>,
        val all: List<FreshCutoverStore.Source>,
        val digest: String,
        val references: String,
    )
}
