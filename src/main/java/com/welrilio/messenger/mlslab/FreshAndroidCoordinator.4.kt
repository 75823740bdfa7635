package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.network.AndroidBrowserLinkStore
import com.welrilio.messenger.network.BrowserEpochJournalResponse
import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.BrowserFreshOldOutcomeReceipt
import com.welrilio.messenger.network.BrowserFreshTerminalReceipt
import com.welrilio.messenger.network.EpochIncomingJournalPage
import com.welrilio.messenger.network.EpochJournalRequest
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Ties install, old-item capture and incoming delivery to the current authority, re-checking
 * account, journal and sources around each step.
 */
class FreshAndroidCoordinator(
    private val database: MessageDatabase,
    private val accountStore: AndroidBrowserLinkStore,
    private val authority: BrowserFreshCurrentAuthority
) {
    /**
     * Fails with fresh_account_changed unless the stored identity equals owner and the stored
     * journal bytes equal journal, both before and after the request is built.
     */
    fun captureInstallRequest(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String
    ): FreshInstallRequest {
        val current = database.writableDatabase
        // The checks and the readiness requirement share one transaction, so any failure leaves it
        // unmarked and endTransaction rolls it back.
        current.beginTransaction()
        return try {
            check(
                socialValue(database, "identity") == owner &&
                    accountStore.read().contentEquals(journal)
            ) { "fresh_account_changed" }
            val result = account.freshInstallRequest(journal, owner, server, conversation)
            account.freshOrdinary(current, owner, server).requireReady(
                result.proposal(),
                result.readinessDigest()
            )
            // A second check catches an account or journal change made while the request was being
            // built; the request is returned only if nothing moved.
            check(
                socialValue(database, "identity") == owner &&
                    accountStore.read().contentEquals(journal)
            ) { "fresh_account_changed" }
            current.setTransactionSuccessful()
            result
        } finally {
            current.endTransaction()
        }
    }

    fun installCertificate(receipt: BrowserFreshTerminalReceipt): String =
        authority.withCertificate(receipt.certificateJson()) { current, certificate ->
            val proposal = proposal(current)
            val captured = captureInstallRequest(
                proposal.account,
                current.coreJson().getString("server"),
                current.journal(),
                proposal.conversation
            )
            // The terminal receipt must match this captured request and the current account,
            // server and access epoch.
            receipt.requireCurrent(
                captured,
                proposal.account,
                current.coreJson().getString("server"),
                current.accessEpoch()
            )
            val sources = sources(current, proposal)
            val ordinary = ordinary(proposal, current)
            val ordinaryReady = ordinary.readyDigest(proposal)
            val engine = engine(proposal, current, sources, ordinary, certificate)
            val inventory = engine.installationInventory(proposal)
            val queue = FreshOrdinaryQueueReader.capture(
                database,
                proposal,
                sources.catalog,
                inventory.ids
            )
            val parked = ordinary.verifyParked(proposal, queue.parked)
            // The parked checkpoint must equal the count and digest verified from the queue, so
            // the install proceeds only over the same parked items.
            engine.requireParkedCheckpoint(
                proposal,
                parked.parkedRevision,
                parked.count,
                parked.digest
            )
            val parsed = JSONObject(certificate.normalizedJson())
            val grant = EpochDeviceMessages.Grant(
                current.policy,
                current.memberBinding,
                parsed.getString("routeGeneration"),
                current.coreJson().getLong("channelExpiresAt")
            )
            // Messages may only be used under the very grant built here.
            val epochs = account.epochMessages(current.journal()) { candidate ->
                current.recheck()
                // This is a reference check: only the grant object built above passes, and an
                // equal copy fails.
                check(candidate === grant) { "fresh_install_authority_changed" }
            }
            // Sources are checked before the install and again after the acknowledgement, so a
            // change on either side aborts with nothing returned.
            recheckSources(current, proposal, sources)
            val finalCandidate = account.freshCandidates(engine)
            val finalRead = finalCandidate.install(
                proposal,
                current.core.normalizedJson(),
                certificate,
                epochs,
                grant,
                ordinaryReady
            )
            ordinary.acknowledgeInstalled(
                proposal,
                finalRead.inventory,
                ordinaryReady,
                finalRead.certificateDigest,
                finalRead.receiptDigest
            )
            recheckSources(current, proposal, sources)
            finalRead.certificateDigest
        }

    private fun oldCapture(
        current: BrowserFreshCurrentAuthority.Current,
        certificate: FreshCertificateCanonical.Parsed,
        itemKey: String,
        receipt: BrowserFreshOldOutcomeReceipt? = null
    ): OldWork {
        receipt?.checkActive()
        val proposal = proposal(current)
        val server = current.coreJson().getString("server")
        val captured = captureInstallRequest(
            proposal.account,
            server,
            current.journal(),
            proposal.conversation
        )
        // Old capture works only against a certificate already retained as installed.
        check(captured.retainedCertificate() == certificate.normalizedJson()) {
            "fresh_old_installed_required"
        }
        captured.requireCertificate(certificate)
        val sources = sources(current, proposal)
        val ordinary = ordinary(proposal, current)
        val engine = engine(proposal, current, sources, ordinary, certificate, receipt)
        val selection = engine.selectOld(proposal, itemKey)
        // Any kind other than "linked" is treated as legacy; single throws if zero or several
        // sources match.
        val capture = if (selection.evidence.source.kind == "linked") {
            val linked = sources.linked.single {
                it.contextId == selection.evidence.source.context
            }
            selection.captureLinked(messages(current), linked.readOnly())
        } else {
            val legacy = sources.legacy.single {
                it.source().key == selection.evidence.source.key
            }
            // A missing database file fails here, before any store is opened.
            check(
                File(database.applicationContext.noBackupFilesDir, "mls-lab-v1/${legacy.locator}.db")
                    .isFile
            ) { "fresh_source_reference_missing" }
            // use closes the stores when captureLegacy returns or throws.
            CryptoStore(database.applicationContext, legacy.scope).use { stores ->
                selection.captureLegacy(stores, server)
            }
        }
        // The capture is released if anything fails before it is handed to the work.
        return try {
            val identity = capture.identity()
            val request = OldRequest.captured(
                captured,
                certificate,
                selection,
                identity,
                current.accessEpoch(),
                sources.digest,
                sources.references
            )
            recheckSources(current, proposal, sources)
            // The receipt is checked at entry and again here, so a receipt that stopped being
            // active during capture yields no work.
            receipt?.checkActive()
            OldWork(
                proposal,
                sources,
                engine,
                request,
                capture
            )
        } catch (thrown: Throwable) {
            // The capture is closed only on failure; on success OldWork takes ownership of it.
            capture.close()
            throw thrown
        }
    }

    internal fun requireOldOutcomeNetworkBoundary() = requireNetworkBoundary()

    private fun <T> withIncomingPhoto(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        eventId: String,
        accessEpoch: String,
        job: Job,
        action: (EpochDeviceMessages, EpochDeviceMessages.Grant, EpochIncomingPhoto) -> T
    ): T = withInstalledEpochScope(owner, server, journal, conversation, accessEpoch, job) { epochs, grant, _, _ ->
        action(
            epochs,
            grant,
            EpochIncomingPhoto.capture(server, epochs, grant, eventId)
        )
    }

    // Runs the action under the installed certificate after re-verifying account, scope and install.
    private fun <T> withInstalledEpochScope(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        accessEpoch: String,
        job: Job,
        action: (EpochDeviceMessages, EpochDeviceMessages.Grant, FreshOrdinaryStore, FreshInstallRequest) -> T
    ): T {
        // The boundary and cancellation are checked before any database work.
        requireNetworkBoundary()
        job.ensureActive()
        // Captured outside the authority and captured again inside it; sameOperation rejects an
        // install that changed in between.
        val captured = captureInstallRequest(owner, server, journal, conversation)
        val certificateJson = captured.retainedCertificate()
            ?: error("fresh_installed_required")
        return authority.withInstalledCertificate(certificateJson) { current, certificate ->
            job.ensureActive()
            // The caller's access epoch must still be current.
            check(current.accessEpoch() == accessEpoch) { "fresh_access_changed" }
            val proposal = proposal(current)
            check(
                proposal.account == owner &&
                    proposal.conversation == conversation &&
                    current.coreJson().getString("server") == server
            ) { "fresh_photo_scope_changed" }
            val verified = captureInstallRequest(
                owner,
                server,
                current.journal(),
                conversation
            )
            check(
                captured.sameOperation(verified) &&
                    verified.retainedCertificate() == certificate.normalizedJson()
            ) { "fresh_photo_install_changed" }
            verified.requireCertificate(certificate)
            val sources = sources(current, proposal)
            val ordinary = ordinary(proposal, current)
            val engine = engine(proposal, current, sources, ordinary, certificate)
            val grant = EpochDeviceMessages.Grant(
                current.policy,
                current.memberBinding,
                JSONObject(certificate.normalizedJson()).getString("routeGeneration"),
                current.coreJson().getLong("channelExpiresAt")
            )
            val epochs = account.epochMessages(current.journal()) { candidate ->
                current.recheck()
                job.ensureActive()
                // Cancellation or a replaced grant stops message use, as in installCertificate.
                check(candidate === grant)
            }
            // Runs before the action, so the action starts only after this check passes.
            account.freshCandidates(engine).installedForHandoff(
                proposal,
                current.core.normalizedJson(),
                certificate,
                epochs,
                grant,
                verified.readinessDigest()
            )
            val result = action(epochs, grant, ordinary, verified)
            // The action's result is discarded if sources changed while it ran.
            recheckSources(current, proposal, sources)
            job.ensureActive()
            result
        }.also { job.ensureActive() }
    }

    internal fun incomingDelivery(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        accessEpoch: String,
        job: Job
    ): IncomingDelivery = withInstalledEpochScope(
        owner,
        server,
        journal,
        conversation,
        accessEpoch,
        job
    ) { epochs, grant, _, installed -> IncomingDelivery.captured(installed, epochs, grant) }

    internal fun drainIncomingDelivery(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        accessEpoch: String,
        job: Job,
        before: IncomingDelivery,
        response: BrowserEpochJournalResponse,
        limit: Int
    ): IncomingDelivery {
        // The request is built from the cursor in before, and the network fetch happens outside
        // the installed scope.
        val request = EpochJournalRequest.incomingEvents(
            server,
            before.channel,
            before.lastEvent,
            limit
        )
        val page = EpochIncomingJournalPage.parse(
            response.body(request, owner, accessEpoch, job),
            before.lastEvent,
            limit
        )
        return withInstalledEpochScope(
            owner,
            server,
            journal,
            conversation,
            accessEpoch,
            job
        ) { epochs, grant, _, installed ->
            before.requireSame(installed)
            check(grant.policy.contextId == before.channel) {
                "fresh_incoming_channel_changed"
            }
            var status = epochs.status(grant)
            // The page applies only if state still matches before: same revision and lastEvent and
            // nothing pending.
            check(
                status.getLong("revision") == before.revision &&
                    status.getString("lastEvent") == before.lastEvent &&
                    status.isNull("pending")
            ) { "fresh_incoming_capture_changed" }
            page.events.forEach { event ->
                job.ensureActive()
                // Each event is processed against the revision from the latest status read.
                val processed = epochs.process(
                    grant,
                    status.getLong("revision"),
                    page.head,
                    event
                )
                // A deferred or stale event aborts the whole drain instead of skipping it.
                check(
                    processed.kind != EpochDeviceMessages.Kind.DEFERRED &&
                        processed.kind != EpochDeviceMessages.Kind.STALE
                ) { "fresh_incoming_event_deferred" }
                status = epochs.status(grant)
                // After each event the cursor must equal that event's sequence, so events apply
                // strictly in order.
                check(status.getString("lastEvent") == event.getString("sequence")) {
                    "fresh_incoming_cursor_changed"
                }
            }
            // && binds tighter than ||: an empty page always confirms; otherwise both lastEvent
            // and epoch must equal the head.
            if (
                page.events.isEmpty() ||
                status.getString("lastEvent") == page.head.getString("lastEvent") &&
                status.getLong("epoch") == page.head.getLong("epoch")
            ) {
                epochs.confirmDrained(grant, status.getLong("revision"), page.head)
            }
            // A fresh capture is returned so the next drain starts from the updated cursor.
            IncomingDelivery.captured(installed, epochs, grant)
        }
    }

    internal fun incomingPhoto(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        eventId: String,
        accessEpoch: String,
        job: Job
    ): EpochIncomingPhoto = withIncomingPhoto(
        owner,
        server,
        journal,
        conversation,
        eventId,
        accessEpoch,
        job
    ) { _, _, photo -> photo }

    internal fun recordIncomingPhoto(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        expected: EpochIncomingPhoto,
        descriptor: String,
        phase: String,
        accessEpoch: String,
        job: Job
    ) {
        // The photo is captured again for expected.eventId, and the record action receives that
        // fresh capture alongside expected.
        withIncomingPhoto(
            owner,
            server,
            journal,
            conversation,
            expected.eventId,
            accessEpoch,
            job
        ) { epochs, grant, photo ->
            recordIncomingPhotoAction(
                expected,
                server,
                descriptor,
                phase,
                epochs,
                grant,
                photo
            )
        }
    }

}
