package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.BrowserEpochJournalResponse
import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.EpochJournalRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import org.json.JSONException
import org.json.JSONObject

/**
 * Each operation re-derives state under the installed certificate and throws when it differs from
 * what the caller saw.
 */
class FreshAndroidCoordinator(
    private val database: MessageDatabase,
    private val authority: BrowserFreshCurrentAuthority,
) {

    // Binds the epoch messages to a grant taken from the current authority and the installed certificate.
    private fun negative(
        work: OldWork,
        current: BrowserFreshCurrentAuthority.Current,
        certificate: FreshCertificateCanonical.Parsed,
    ): NegativeCurrent {
        val proposal = work.proposal
        val normalized = JSONObject(certificate.normalizedJson())
        val grant = EpochDeviceMessages.Grant(
            current.policy,
            current.memberBinding,
            normalized.getString("routeGeneration"),
            current.coreJson().getLong("channelExpiresAt"),
        )
        // Each grant use re-runs the authority recheck.
        val epochs = account.epochMessages(current.journal()) { granted ->
            current.recheck()
            // The identity check requires the callback to receive the very grant built above; an
            // equal copy fails.
            check(granted === grant) { "fresh_install_authority_changed" }
        }
        val installed = account.freshCandidates(work.freeze).installedForHandoff(
            proposal,
            current.core.normalizedJson(),
            certificate,
            epochs,
            grant,
            work.request.install.readinessDigest(),
        )
        return NegativeCurrent(
            grant,
            epochs!!,
            work.freeze.notAcceptedHandoff(work.retained, work.request.install, installed, grant),
        )
    }

    internal fun prepareNotAcceptedRetained(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
    ): NegativeTarget {
        requireNetworkBoundary()
        job.ensureActive()
        FreshCutoverStore.digest(itemKey)
        val request = captureInstallRequest(owner, server, journal, conversation)
        val installed = request.retainedCertificate() ?: error("fresh_old_installed_required")
        val target = authority.withInstalledCertificate(installed) { current, verified ->
            job.ensureActive()
            // A change in access epoch since the caller read it aborts before any capture work.
            check(current.accessEpoch() == expectedAccessEpoch) { "fresh_old_access_changed" }
            oldCapture(current, verified, itemKey).use { work ->
                check(request.sameOperation(work.request.install)) { "fresh_old_capture_changed" }
                negative(work, current, verified).use { negative ->
                    val claim = FreshNegativeHandoff.claim(
                        database,
                        ordinary(work.proposal, current),
                        negative.permit,
                    )
                    // Photo history is demanded only when the claim body carries photo content.
                    if (DevicePhotoBody.content(claim.body()) != null) {
                        current.requirePhotoHistory()
                    }
                    val revision = negative.epochs.status(negative.grant).getLong("revision")
                    job.ensureActive()
                    val preparation = work.freeze.prepareNotAccepted(claim, negative.epochs, negative.grant, revision)
                    // Sources are rechecked after the target is built, so a change during
                    // preparation throws instead of returning a stale target.
                    NegativeTarget.retained(preparation!!, negative.epochs, negative.grant).also {
                        recheckSources(current, work.proposal, work.sources)
                        job.ensureActive()
                    }
                }
            }
        }
        // Cancellation after the authority block returns still discards the result.
        job.ensureActive()
        return target
    }

    /**
     * Shared frame: checks and capture run in the same order as in prepareNotAcceptedRetained,
     * then sources are rechecked after the operation.
     */
    private fun <T> withNegativeDelivery(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
        operation: (OldWork, BrowserFreshCurrentAuthority.Current, NegativeCurrent) -> T,
    ): T {
        requireNetworkBoundary()
        job.ensureActive()
        FreshCutoverStore.digest(itemKey)
        val request = captureInstallRequest(owner, server, journal, conversation)
        val installed = request.retainedCertificate() ?: error("fresh_old_installed_required")
        val result = authority.withInstalledCertificate(installed) { current, verified ->
            job.ensureActive()
            check(current.accessEpoch() == expectedAccessEpoch) { "fresh_old_access_changed" }
            oldCapture(current, verified, itemKey).use { work ->
                check(request.sameOperation(work.request.install)) { "fresh_old_capture_changed" }
                negative(work, current, verified).use { negative ->
                    operation(work, current, negative).also {
                        recheckSources(current, work.proposal, work.sources)
                        job.ensureActive()
                    }
                }
            }
        }
        job.ensureActive()
        return result
    }

    private fun negativeDeliverySnapshot(
        work: OldWork,
        current: BrowserFreshCurrentAuthority.Current,
        target: NegativeCurrent,
    ): NegativeDelivery {
        val claim = FreshNegativeHandoff.claim(database, ordinary(work.proposal, current), target.permit)
        val status = target.epochs.status(target.grant)
        // With a target claim a retained preparation is built. Without one, any pending journal
        // entry is an error.
        val retained = if (target.permit.hasTargetClaim()) {
            NegativeTarget.retained(
                work.freeze.prepareNotAccepted(claim, target.epochs, target.grant, status.getLong("revision")),
                target.epochs,
                target.grant,
            )
        } else {
            check(status.isNull("pending")) { "fresh_target_other_pending" }
            null
        }
        return NegativeDelivery.captured(work.request, status!!, retained)
    }

    internal fun negativeDelivery(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
    ): NegativeDelivery =
        withNegativeDelivery(owner, server, journal, conversation, itemKey, expectedAccessEpoch, job) { work, current, target ->
            negativeDeliverySnapshot(work, current, target)
        }

    @Throws(JSONException::class)
    internal fun drainNegativeDelivery(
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
        val body = response.body(
            EpochJournalRequest.events(server, before.channel, before.lastEvent),
            owner,
            expectedAccessEpoch,
            job,
        )
        // Upper bound on the encoded size of a single journal page.
        check(body.toByteArray(Charsets.UTF_8).size <= 370000) { "epoch_response_size" }
        // Parsing starts only after the byte-size check, so an oversized body is never parsed.
        val page = JSONObject(body)
        // The page and its head must carry exactly these keys; an extra or missing key rejects the
        // whole page.
        check(page.keys().asSequence().toSet() == setOf("head", "events", "nextAfter")) { "epoch_page_shape" }
        val head = page.getJSONObject("head")
        check(
            head.keys().asSequence().toSet() ==
                setOf("protocolVersion", "channelId", "epoch", "lastEvent", "expiresAt", "memberBinding"),
        ) { "epoch_head_shape" }
        val events = page.getJSONArray("events")
        // Pages hold at most one event, so each call applies zero or one event.
        check(events.length() <= 1) { "epoch_page_size" }
        // A page passes only with a null nextAfter, or with exactly one event whose sequence
        // equals nextAfter (event sequence 42 needs nextAfter 42).
        check(
            page.isNull("nextAfter") ||
                events.length() == 1 && page.get("nextAfter") == events.getJSONObject(0).get("sequence"),
        ) { "epoch_page_cursor" }
        // The response is fetched and validated outside the capture. Inside it, state is re-read
        // and must be unchanged since `before`.
        return withNegativeDelivery(owner, server, journal, conversation, itemKey, expectedAccessEpoch, job) { work, current, target ->
            before.requireSame(work.request)
            val status = target.epochs.status(target.grant)
            // Matching revision and lastEvent with nothing pending shows the page was requested
            // against the current journal state.
            check(
                status.getLong("revision") == before.revision &&
                    status.getString("lastEvent") == before.lastEvent &&
                    status.isNull("pending"),
            ) { "fresh_target_capture_changed" }
            if (events.length() == 1) {
                val outcome = target.epochs.process(target.grant, before.revision, head, events.getJSONObject(0))
                // A deferred or stale event is an error here, not something to retry later.
                check(
                    outcome.kind != EpochDeviceMessages.Kind.DEFERRED &&
                        outcome.kind != EpochDeviceMessages.Kind.STALE,
                ) { "fresh_target_event_deferred" }
            }
            val drained = target.epochs.status(target.grant)
            // Drain is confirmed for an empty page, or once the local lastEvent and epoch equal
            // the head's (head at lastEvent "e7", epoch 3 needs the same status values).
            if (events.length() == 0 ||
                drained.getString("lastEvent") == head.getString("lastEvent") &&
                drained.getLong("epoch") == head.getLong("epoch")
            ) {
                target.epochs.confirmDrained(target.grant, drained.getLong("revision"), head)
            }
            negativeDeliverySnapshot(work, current, target)
        }
    }

    internal fun requireNegativeAppend(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
        before: NegativeDelivery,
    ) {
        // A target with requests must exist in `before`; this fails before any capture.
        val requests = before.target?.requests() ?: error("fresh_target_pending_required")
        withNegativeDelivery(owner, server, journal, conversation, itemKey, expectedAccessEpoch, job) { work, current, target ->
            before.requireSame(work.request)
            val delivery = negativeDeliverySnapshot(work, current, target)
            // The revision and the target requests must still match `before`.
            check(
                delivery.revision == before.revision &&
                    delivery.target?.requests() == requests,
            ) { "fresh_target_capture_changed" }
            val store = ordinary(work.proposal, current)
            FreshNegativeHandoff.requireAppend(database, store!!, target.permit)
            val claim = work.freeze.targetClaim(store.negativeClaim(target.permit), target.epochs, target.grant)
            if (DevicePhotoBody.content(claim.body()) != null) {
                current.requirePhotoHistory()
            }
            // Uploads must be finished by the grant deadline, compared with the current wall-clock
            // milliseconds.
            store.photoUploads().requireUploaded(claim, target.grant.deadline, System.currentTimeMillis())
            Unit
        }
    }

    internal fun outgoingPhoto(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
        before: NegativeDelivery,
    ): EpochOutgoingPhoto? =
        withNegativeDelivery(owner, server, journal, conversation, itemKey, expectedAccessEpoch, job) { work, current, target ->
            before.requireSame(work.request)
            val delivery = negativeDeliverySnapshot(work, current, target)
            check(
                before.target?.requests() != null &&
                    delivery.revision == before.revision &&
                    delivery.target?.requests() == before.target.requests(),
            ) { "fresh_target_capture_changed" }
            val store = ordinary(work.proposal, current)
            FreshNegativeHandoff.requireAppend(database, store!!, target.permit)
            val claim = work.freeze.targetClaim(store.negativeClaim(target.permit), target.epochs, target.grant)
            // With no upload plan the result is null, and photo history is not required.
            val plan = store.photoUploads().plan(claim, target.grant.deadline)
                ?: return@withNegativeDelivery null
            current.requirePhotoHistory()
            EpochOutgoingPhoto.capture(server, plan)
        }
}
