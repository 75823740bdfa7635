package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.BrowserEpochJournalResponse
import com.welrilio.messenger.network.BrowserEpochMediaBinaryResponse
import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.EpochJournalRequest
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class FreshAndroidCoordinator(
    private val database: MessageDatabase,
    private val authority: BrowserFreshCurrentAuthority,
) {
    internal fun recordOutgoingPhoto(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
        before: NegativeDelivery,
        photo: EpochOutgoingPhoto,
        response: BrowserEpochMediaBinaryResponse,
    ) {
        // Upload metadata is fetched before entering the delivery capture, so the capture is never
        // held open across the network call.
        requireNetworkBoundary()
        val request = photo.recoverRequest()
        val metadata = response.uploadMetadata(request, owner, expectedAccessEpoch, job)
        withNegativeDelivery(
            owner,
            server,
            journal,
            conversation,
            itemKey,
            expectedAccessEpoch,
            job,
        ) { capture, current, target ->
            before.requireSame(capture.request)
            val liveBefore = negativeDeliverySnapshot(capture, current, target)
            // The delivery must still have pending requests and match the snapshot taken before the upload.
            if (
                before.target?.requests() == null ||
                liveBefore.revision != before.revision ||
                liveBefore.target?.requests() != before.target.requests()
            ) {
                throw IllegalStateException("fresh_target_capture_changed".toString())
            }
            val store = ordinary(capture.proposal, current)
            FreshNegativeHandoff.requireAppend(database, store, target.permit)
            val claim = capture.freeze.targetClaim(
                store.negativeClaim(target.permit),
                target.epochs,
                target.grant,
            )
            current.requirePhotoHistory()
            // A null plan aborts the recording before anything is written.
            val plan = store.photoUploads().plan(claim, target.grant.deadline)
                ?: throw IllegalStateException("Required value was null.".toString())
            val currentPhoto = EpochOutgoingPhoto.capture(server, plan)
            // The photo being recorded must equal the one that was uploaded. If the live plan now
            // yields a different photo, this aborts before the record.
            photo.requireSame(currentPhoto)
            // Only committed metadata that has not expired is recorded. An expiresAt equal to the
            // current time counts as expired.
            if (
                metadata.state != "committed" ||
                metadata.expiresAt <= System.currentTimeMillis()
            ) {
                throw IllegalStateException("epoch_photo_upload_expired".toString())
            }
            store.photoUploads().record(
                claim,
                target.grant.deadline,
                JSONObject(metadata.photoJson),
            )
        }
    }

    internal fun settleNegativeDelivery(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
        before: NegativeDelivery,
        response: BrowserEpochJournalResponse,
    ): NegativeDelivery {
        // Pending requests are required before any network call. A delivery with no target fails
        // here without contacting the server.
        val requests = before.target?.requests()
            ?: throw IllegalStateException("fresh_target_pending_required".toString())
        val settle = response.body(
            EpochJournalRequest.settle(server, requests),
            owner,
            expectedAccessEpoch,
            job,
        )
        // The receipt is built from the same requests that were sent to settle.
        val receipt = EpochJournalRequest.receipt(requests, settle)
        return withNegativeDelivery(
            owner,
            server,
            journal,
            conversation,
            itemKey,
            expectedAccessEpoch,
            job,
        ) { capture, current, target ->
            before.requireSame(capture.request)
            val liveBefore = negativeDeliverySnapshot(capture, current, target)
            // The revision and requests must be unchanged since before. Otherwise the receipt
            // would settle against a target it was not built for.
            if (
                liveBefore.revision != before.revision ||
                liveBefore.target == null ||
                liveBefore.target.requests() != requests
            ) {
                throw IllegalStateException("fresh_target_capture_changed".toString())
            }
            // This is the last cancellation check before the settle write.
            job.ensureActive()
            target.epochs.settle(target.grant, before.revision, receipt)
            // A snapshot taken after the settle is returned, so it reflects the settle.
            negativeDeliverySnapshot(capture, current, target)
        }
    }

    internal fun applyTargetProjectionRetained(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
    ): String {
        // The projection is applied inside one capture. Its committed receipt is taken outside
        // that capture, after the network boundary check.
        val savedChange = withNegativeDelivery(
            owner,
            server,
            journal,
            conversation,
            itemKey,
            expectedAccessEpoch,
            job,
        ) { capture, current, target ->
            val store = ordinary(capture.proposal, current)
            val targetClaim = capture.freeze.targetClaim(
                store.negativeClaim(target.permit),
                target.epochs,
                target.grant,
            )
            job.ensureActive()
            FreshNegativeHandoff.applyTargetProjection(database, store, targetClaim)
        }
        requireNetworkBoundary()
        job.ensureActive()
        val receipt = savedChange.committed()
        // Acknowledge the committed projection in a second, fresh delivery capture.
        return withNegativeDelivery(
            owner,
            server,
            journal,
            conversation,
            itemKey,
            expectedAccessEpoch,
            job,
        ) { capture, current, target ->
            val targetClaim = capture.freeze.targetClaim(
                ordinary(capture.proposal, current).negativeClaim(target.permit),
                target.epochs,
                target.grant,
            )
            job.ensureActive()
            capture.freeze.acknowledgeTargetProjection(targetClaim, receipt)
            // The event id is returned only if the job is still active after the acknowledgment.
            targetClaim.eventId
        }.also { job.ensureActive() }
    }

    internal fun requeueNotAcceptedRetained(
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
        // The seal ties both certificate sessions to one install operation. Each session rejects a
        // capture whose install differs from it.
        val requestSeal = captureInstallRequest(owner, server, journal, conversation)
        val retainedCertificate = requestSeal.retainedCertificate()
            ?: throw IllegalStateException("fresh_old_installed_required".toString())
        val savedChange = authority.withCertificate(retainedCertificate) { current, certificate ->
            job.ensureActive()
            // The access epoch must still match the expected one. A change aborts the session
            // before any handoff is applied.
            if (current.accessEpoch() != expectedAccessEpoch) {
                throw IllegalStateException("fresh_old_access_changed".toString())
            }
            oldCapture(current, certificate, itemKey).use { capture ->
                if (!requestSeal.sameOperation(capture.request.install)) {
                    throw IllegalStateException("fresh_old_capture_changed".toString())
                }
                negative(capture, current, certificate).use { negativeAuthority ->
                    val negative = negativeAuthority.permit
                    job.ensureActive()
                    val change = FreshNegativeHandoff.apply(
                        database,
                        ordinary(capture.proposal, current),
                        negative,
                    )
                    // Sources are rechecked after the handoff is applied, so a source change
                    // during the apply fails this session.
                    recheckSources(current, capture.proposal, capture.sources)
                    job.ensureActive()
                    change
                }
            }
        }
        requireNetworkBoundary()
        job.ensureActive()
        // The receipt is taken between the two sessions, outside any certificate scope.
        val receipt = savedChange.committed()
        // Re-open the retained certificate to acknowledge the committed not-accepted handoff.
        return authority.withCertificate(retainedCertificate) { current, certificate ->
            job.ensureActive()
            if (current.accessEpoch() != expectedAccessEpoch) {
                throw IllegalStateException("fresh_old_access_changed".toString())
            }
            oldCapture(current, certificate, itemKey).use { capture ->
                if (!requestSeal.sameOperation(capture.request.install)) {
                    throw IllegalStateException("fresh_old_capture_changed".toString())
                }
                negative(capture, current, certificate).use { negativeAuthority ->
                    val negative = negativeAuthority.permit
                    // The receipt must match the permit from the reopened session before the
                    // not-accepted acknowledgment is written.
                    receipt.recheck(negative)
                    job.ensureActive()
                    capture.freeze.acknowledgeNotAccepted(negative, receipt)
                    // Sources are rechecked again after the acknowledgment, in the same way as
                    // after the apply.
                    recheckSources(current, capture.proposal, capture.sources)
                    job.ensureActive()
                    negative.handoff
                }
            }
        }.also { job.ensureActive() }
    }

    private fun hash(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return FreshCutoverStore.hash(bytes)
    }
}
