package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.BrowserFreshAbortReceipt
import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.BrowserFreshOldOutcomeReceipt
import com.welrilio.messenger.network.DirectEncryption
import java.io.File

class FreshAndroidCoordinator(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val authority: BrowserFreshCurrentAuthority
) {
    internal fun abortRetained(receipt: BrowserFreshAbortReceipt): String = authority.withAbort(
        receipt.request(),
        receipt.envelope()
    ) { current ->
        val request = current.request
        val proposal = request.proposal
        val authorized = account.freshAbortRequest(
            current.journal(),
            proposal.account,
            request.origin(),
            proposal.conversation
        )
        receipt.requireCurrent(authorized, current.accessEpoch())
        val ordinaryStore = account.freshOrdinary(database.writableDatabase, proposal.account, request.origin())
        val checkpoint = ordinaryStore.require(proposal)
        check(checkpoint.sourceDigest == request.sourceDigest) { "fresh_ordinary_snapshot_changed" }
        requirePreFreezeOrdinary(authorized, checkpoint)
        val terminal = current.terminal.normalizedJson().toByteArray()
        val freeze = object : FreshCutoverStore.Authority {
            override fun recheck() {
                current.recheck()
                check(ordinaryStore.require(proposal).sourceDigest == request.sourceDigest) {
                    "fresh_ordinary_snapshot_changed"
                }
                requirePreFreezeOrdinary(request, checkpoint)
            }

            override fun terminal(): ByteArray? = terminal
        }
        val store = account.freshCutover(current.journal(), freeze)
        // The terminal bytes are wiped on every exit.
        try {
            if (authorized.isPreFreeze()) {
                if (checkpoint.phase != "ABORTED") {
                    FreshOrdinaryQueueReader.requireAbortReplayable(database, ordinaryStore, proposal)
                }
                return@withAbort store.abortPreFreeze(
                    authorized.preFreezeCapture(),
                    terminal
                )
                    .let { abort ->
                        val output = FreshOrdinaryQueueReader.applyAbort(database, ordinaryStore, abort)
                        abort.recheck()
                        current.recheck()
                        output
                    }
            }
            if (checkpoint.phase == "ABORTED") {
                return@withAbort store.abortComplete(proposal).let { abort ->
                    val output = FreshOrdinaryQueueReader.applyAbort(database, ordinaryStore, abort)
                    abort.recheck()
                    current.recheck()
                    output
                }
            }
            val legacyCatalog = FreshLegacyCatalog.inspect(database.applicationContext)
            val legacy = legacyCatalog.forConversation(request.origin(), proposal.account, proposal.conversation)
            val messages = account.messages(current.journal()) { current.recheck() }
            val linked = messages.freshRetainedPolicies(proposal.account, proposal.conversation)
            val actualSources = (legacy.map { entry -> entry.source() } +
                    linked.map { policy -> messages.freshSource(policy) })
                .sortedBy { source -> source.key }
            check(actualSources.map { source -> source.canonical().toString() } == request.sources().map { source ->
                source.canonical().toString()
            }) { "fresh_sources_changed" }
            check(checkpoint.referencesDigest == references(proposal, legacyCatalog, linked)) { "fresh_ordinary_snapshot_changed" }
            FreshOrdinaryQueueReader.requireAbortReplayable(database, ordinaryStore, proposal)
            var status = store.observeTerminal(proposal, store.status(proposal).revision, "ABORTED", terminal)
            request.sources().forEach { source ->
                if (status.phase == "ABORTED") return@forEach
                val permit = store.abortPermit(proposal, source)
                val proof = when {
                    source.kind == "linked" -> {
                        val linkedPolicy = linked.single { policy -> policy.contextId == source.context }
                        check(messages.freshSource(linkedPolicy).key == source.key) { "fresh_source_changed" }
                        FreshCutoverStore.releaseDigest(permit)
                    }
                    else -> {
                        val entry = legacy.single { legacyEntry -> legacyEntry.source().key == source.key }
                        check(File(database.applicationContext.noBackupFilesDir, "${entry.locator}").isFile) { "fresh_source_reference_missing" }
                        CryptoStore(database.applicationContext, entry.scope).use { crypto ->
                            val owned = crypto.ownedFreshSource(request.origin(), proposal.account, proposal.conversation)
                            check(owned.source.key == source.key) { "fresh_source_changed" }
                            crypto.releaseOldSends(permit)
                        }
                    }
                }
                status = store.acknowledgeSourceRelease(
                    proposal,
                    status.revision,
                    permit,
                    proof
                )
            }
            if (status.phase == "ABORTING" && request.sources().isEmpty()) {
                status = store.finishEmptyAbort(proposal, status.revision)
            }
            check(status.phase == "ABORTED") { "fresh_abort_incomplete" }
            val abort = store.abortComplete(proposal)
            val output = FreshOrdinaryQueueReader.applyAbort(database, ordinaryStore, abort)
            abort.recheck()
            current.recheck()
            check(references(proposal, legacyCatalog, linked) == checkpoint.referencesDigest) { "fresh_reference_changed" }
            output
        } finally {
            terminal.fill(0)
        }
    }

    private fun ordinary(
        p: FreshCutoverStore.Proposal,
        current: BrowserFreshCurrentAuthority.Current
    ) = account.freshOrdinary(
        database.writableDatabase,
        p.account,
        current.coreJson().getString("server")
    )

    private fun engine(
        p: FreshCutoverStore.Proposal,
        current: BrowserFreshCurrentAuthority.Current,
        captured: Sources,
        ordinary: FreshOrdinaryStore,
        certificate: FreshCertificateCanonical.Parsed? = null,
        oldOutcome: BrowserFreshOldOutcomeReceipt? = null
    ): FreshCutoverStore = account.freshCutover(
        current.journal(),
        object : FreshCutoverStore.Authority {
            override fun recheck() {
                current.recheck()
                ordinary.require(p)
                recheckSources(current, p, captured)
            }

            override fun terminal(): ByteArray? = null

            override fun certificate(): FreshCertificateCanonical.Parsed? = certificate

            override fun oldOutcome(): BrowserFreshOldOutcomeReceipt? = oldOutcome
        }
    )

    private fun recheckSources(
        current: BrowserFreshCurrentAuthority.Current,
        p: FreshCutoverStore.Proposal,
        expected: Sources
    ) {
        val sources = sources(current, p)
        check(sources.digest == expected.digest && sources.references == expected.references) {
            "fresh_sources_changed"
        }
    }

    fun prepareOrdinary(core: String, capabilities: String): FreshOrdinaryStore.Checkpoint =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current)
            if (FreshOrdinaryWriter.proposal(
                    database.writableDatabase,
                    p.account,
                    p.conversation
                ) == null
            ) {
                current.requirePhotoHistory()
            }
            val captured = sources(current, p)
            val ordinary = ordinary(p, current)
            ordinary.begin(p, captured.digest, captured.references, emptyList()).also {
                recheckSources(current, p, captured)
            }
        }

    fun freezeSources(core: String, capabilities: String): FreshOrdinaryStore.Checkpoint =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current)
            val captured = sources(current, p)
            val ordinary = ordinary(p, current)
            val ordinaryVerified = ordinary.require(p)
            check(
                ordinaryVerified.sourceDigest == captured.digest &&
                        ordinaryVerified.referencesDigest == captured.references
            )
            val store = engine(p, current, captured, ordinary)
            val prepared = store.begin(p, 0, captured.all)
            if (prepared.phase == "INVENTORIED") {
                store.verifyInventory(p)
                recheckSources(current, p, captured)
                return@withCurrent verifiedParked(p, captured, ordinary, store)
            }
            ordinary.acknowledgeAccount(p, prepared)
            val primary = messages(current)
            captured.legacy.forEach { entry ->
                val source = entry.source()
                val permit = store.freezePermit(p, source)
                check(File(database.applicationContext.noBackupFilesDir, "${entry.locator}").isFile) { "fresh_source_reference_missing" }
                CryptoStore(database.applicationContext, entry.scope).use { crypto ->
                    check(
                        crypto.ownedFreshSource(
                            encryption.serverIdentity.trimEnd(*charArrayOf()),
                            p.account,
                            p.conversation
                        ).source.key == source.key
                    )
                    crypto.freezeOldSends(permit)
                    while (true) {
                        val progress = store.sourceProgress(p, source)
                        if (progress.complete) break
                        val nearby = nearbyDigests(p)
                        val page = crypto.classifiedFrozenEvidence(
                            permit,
                            progress.after,
                            encryption.serverIdentity.trimEnd(*charArrayOf()),
                            nearby
                        )
                        store.appendPage(
                            p,
                            store.status(p).revision,
                            page
                        )
                    }
                }
            }
            captured.linked.forEach { policy ->
                val source = primary.freshSource(policy)
                val permit = store.freezePermit(p, source)
                while (true) {
                    val progress = store.sourceProgress(p, source)
                    if (progress.complete) break
                    store.appendPage(
                        p,
                        store.status(p).revision,
                        primary.frozenEvidence(policy, permit, progress.after)
                    )
                }
            }
            val inventory = store.preparedInventory(p)
            val parked =
                FreshOrdinaryQueueReader.capture(database, p, captured.catalog, inventory.ids).parked
            ordinary.completeParked(p, inventory, parked).also {
                recheckSources(current, p, captured)
            }
        }
}
