package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.BrowserFreshOldOutcomeReceipt
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class FreshAndroidCoordinator(
    private val database: MessageDatabase,
    private val authority: BrowserFreshCurrentAuthority,
) {
    /**
     * Returns true once the photo event is committed, validated and acknowledged. Returns false
     * when the first scope yields null.
     */
    internal fun handoffIncomingPhoto(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        eventId: String,
        accessEpoch: String,
        job: Job,
        onlyCompleted: Boolean = false,
    ): Boolean {
        val committed =
            withInstalledEpochScope(
                owner,
                server,
                journal,
                conversation,
                accessEpoch,
                job,
            ) { epoch, grant, store, _ ->
                val history = store.epochHistory()
                val completed = history.completed(epoch, grant, eventId)
                if (completed != null) {
                    // A completed entry found for a photo event must not be an application entry.
                    check(!completed.application())
                    return@withInstalledEpochScope completed
                }
                val photo = EpochIncomingPhoto.capture(server, epoch, grant, eventId)
                val exists =
                    database.writableDatabase
                        .rawQuery(
                            "SELECT 1 FROM messages WHERE client_id=?",
                            arrayOf(photo.photo.messageId),
                        ).use { cursor -> cursor.moveToFirst() }
                // With onlyCompleted, an event whose message row is absent is not applied, and the
                // method returns false.
                if (onlyCompleted && !exists) return@withInstalledEpochScope null
                return@withInstalledEpochScope EpochPhotoHistory.apply(
                    database,
                    owner,
                    server,
                    history!!,
                    epoch,
                    grant,
                    eventId,
                )
            } ?: return false
        // The database commit happens inside the first epoch scope. The network boundary and
        // validation run only after that scope has closed, and a second scope then records the
        // acknowledgement.
        requireNetworkBoundary()
        job.ensureActive()
        val validation = committed.committed()
        withInstalledEpochScope(owner, server, journal, conversation, accessEpoch, job) {
            epoch,
            grant,
            _,
            _,
            ->
            job.ensureActive()
            epoch.acknowledgePhotoHistory(grant, eventId, validation)
        }
        job.ensureActive()
        return true
    }

    internal fun handoffIncomingApplication(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        eventId: String,
        accessEpoch: String,
        job: Job,
    ) {
        handoffIncomingApplications(owner, server, journal, conversation, listOf(eventId), accessEpoch, job)
    }

    internal fun handoffIncomingApplications(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        eventIds: List<String>,
        accessEpoch: String,
        job: Job,
    ): IncomingDelivery {
        // The copy keeps the batch fixed between the apply scope and the acknowledge scope.
        val batch = eventIds.toList()
        // A batch holds 1 to 8 distinct event ids. An empty, oversized or duplicated list fails
        // before any scope opens.
        check(batch.size in 1..8 && batch.distinct().size == batch.size) { "fresh_incoming_batch_size" }
        val (install, committed) =
            withInstalledEpochScope(
                owner,
                server,
                journal,
                conversation,
                accessEpoch,
                job,
            ) { epoch, grant, store, install ->
                install to batch.map { eventId ->
                    job.ensureActive()
                    EpochApplicationHistory.apply(
                        database, owner, store, install.proposal(), epoch, grant, eventId,
                    )
                }
            }
        requireNetworkBoundary()
        job.ensureActive()
        val validations =
            committed.map { item -> job.ensureActive(); item.committed() }
        // The install is captured again here. If the operation or retained certificate differs
        // from the first scope, this fails before any event is acknowledged.
        return withInstalledEpochScope(
            owner, server, journal, conversation, accessEpoch, job,
        ) { epoch, grant, _, current ->
            if (
                !install.sameOperation(current) ||
                install.retainedCertificate() != current.retainedCertificate()
            ) {
                error("fresh_incoming_install_changed")
            }
            // The validations list lines up with the batch by index, so both lists must keep the
            // same order and length.
            batch.forEachIndexed { index, eventId ->
                job.ensureActive()
                epoch.acknowledgeApplicationHistory(
                    grant, eventId, validations[index],
                )
            }
            return@withInstalledEpochScope IncomingDelivery.captured(
                current, epoch, grant,
            )
        }.also { job.ensureActive() }
    }

    internal fun captureOldRequest(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
    ): OldRequest {
        FreshCutoverStore.digest(itemKey)
        val install = captureInstallRequest(owner, server, journal, conversation)
        val certificate = install.retainedCertificate() ?: error("fresh_old_installed_required")
        return authority.withCertificate(certificate) { current, retained ->
            oldCapture(current, retained, itemKey).use { work ->
                check(install.sameOperation(work.request.install)) { "fresh_old_capture_changed" }
                work.request
            }
        }
    }

    internal fun recordOldOutcome(receipt: BrowserFreshOldOutcomeReceipt): String {
        // The receipt must be active here, again right after recording, and once more after the
        // certificate scope closes.
        receipt.checkActive()
        return authority.withCertificate(receipt.request().certificateJson) { current, certificate ->
            oldCapture(current, certificate, receipt.request().itemKey, receipt).use { work ->
                receipt.requireCurrent(work.request)
                val proof = receipt.proof()
                try {
                    // The revision is read just before recording, so the outcome is recorded
                    // against the freeze's current status.
                    val revision = work.freeze.status(work.proposal).revision
                    work.freeze.recordOldOutcome(work.proposal, revision, work.request.itemKey, receipt.status(), proof)
                        .also {
                            // Sources are rechecked after the outcome is stored, so a source
                            // change during the write still fails the call.
                            recheckSources(current, work.proposal, work.sources)
                            receipt.checkActive()
                        }
                } finally {
                    // Wipe the proof bytes once they have been used.
                    proof!!.fill(0)
                }
            }
        }.also { receipt.checkActive() }
    }

    private fun accepted(
        work: OldWork,
        current: BrowserFreshCurrentAuthority.Current,
        certificate: FreshCertificateCanonical.Parsed,
    ): FreshCutoverStore.AcceptedHandoff {
        val proposal = work.proposal
        // routeGeneration comes from the normalized certificate, while the channel expiry comes
        // from the current authority core.
        val parsed = JSONObject(certificate.normalizedJson())
        val grant = EpochDeviceMessages.Grant(
            current.policy,
            current.memberBinding,
            parsed.getString("routeGeneration"),
            current.coreJson().getLong("channelExpiresAt"),
        )
        val epoch =
            account.epochMessages(current.journal()) { final ->
                current.recheck()
                // The callback must hand back this very grant instance.
                if (final !== grant) error("fresh_install_authority_changed")
            }
        val installed =
            account.freshCandidates(work.freeze).installedForHandoff(
                proposal,
                current.core.normalizedJson(),
                certificate,
                epoch,
                grant,
                work.request.install.readinessDigest(),
            )
        return work.freeze.acceptedHandoff(work.retained, work.request.install, installed)
    }

    internal fun applyAcceptedRetained(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
    ): String {
        requireNetworkBoundary()
        job.ensureActive()
        FreshCutoverStore.digest(itemKey)
        val install = captureInstallRequest(owner, server, journal, conversation)
        val certificate = install.retainedCertificate() ?: error("fresh_old_installed_required")
        val receipt = authority.withCertificate(certificate) { current, retained ->
            job.ensureActive()
            if (current.accessEpoch() != expectedAccessEpoch) error("fresh_old_access_changed")
            oldCapture(current, retained, itemKey).use { work ->
                check(install.sameOperation(work.request.install)) { "fresh_old_capture_changed" }
                accepted(work, current, retained).use { handoff ->
                    job.ensureActive()
                    FreshAcceptedHandoff.apply(
                        database, ordinary(work.proposal, current), handoff,
                    ).also {
                        recheckSources(current, work.proposal, work.sources)
                        job.ensureActive()
                    }
                }
            }
        }
        requireNetworkBoundary()
        job.ensureActive()
        // The receipt is validated only after the first scope and the network boundary, and before
        // the second capture.
        val validation = receipt.committed()
        return authority.withCertificate(certificate) { current, retained ->
            job.ensureActive()
            // The access epoch is checked in both scopes, so a change across the network boundary
            // aborts before the acknowledgement.
            if (current.accessEpoch() != expectedAccessEpoch) error("fresh_old_access_changed")
            oldCapture(current, retained, itemKey).use { work ->
                check(install.sameOperation(work.request.install)) { "fresh_old_capture_changed" }
                // The validation taken after the first scope must still match the handoff rebuilt
                // in this scope before it is acknowledged.
                accepted(work, current, retained).use { handoff ->
                    validation.recheck(handoff)
                    job.ensureActive()
                    work.freeze.acknowledgeAccepted(handoff, validation)
                    recheckSources(current, work.proposal, work.sources)
                    job.ensureActive()
                    handoff.handoff
                }
            }
        }.also { job.ensureActive() }
    }
}
