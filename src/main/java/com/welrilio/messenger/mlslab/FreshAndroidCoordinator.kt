package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.network.AndroidBrowserLinkStore
import com.welrilio.messenger.network.BrowserEpochJournalResponse
import com.welrilio.messenger.network.BrowserEpochMediaBinaryResponse
import com.welrilio.messenger.network.BrowserFreshAbortReceipt
import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.BrowserFreshOldOutcomeReceipt
import com.welrilio.messenger.network.BrowserFreshTerminalReceipt
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.EpochIncomingJournalPage
import com.welrilio.messenger.network.EpochJournalRequest
import com.welrilio.messenger.network.HttpMessageTransport
import java.io.File
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The class keeps no mutable fields. Each operation rebuilds the proposal, sources and stores from
 * these four dependencies, so nothing is carried from one call to the next except what the stores
 * persist.
 */
internal class FreshAndroidCoordinator(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val accountStore: AndroidBrowserLinkStore,
    private val authority: BrowserFreshCurrentAuthority,
) {
    /**
     * This is a getter, not a cached value: every use of `account` calls freshCoordinatorStore()
     * again, so each step works with whatever the link store currently returns.
     */
    val account get() = accountStore.freshCoordinatorStore()

    /**
     * Reads conversationId and contextId from the core's "target" object, and proposalId and two
     * counters from the top level. The counters are stored as strings and parsed with toLong, so a
     * non-numeric value throws NumberFormatException. The policy's selfId fills two consecutive
     * constructor slots, and the core's digest and canonical form are stored alongside.
     */
    fun proposal(current: BrowserFreshCurrentAuthority.Current): FreshCutoverStore.Proposal {
        val report = current.coreJson()
        val target = report.getJSONObject("target")
        return FreshCutoverStore.Proposal(target.getString("conversationId"), report.getString("proposalId"), target.getString("contextId"), current.core.digest, report.getString("proposalCounter").toLong(), report.getString("previousRouteGeneration").toLong(), current.policy.selfId, current.policy.selfId, current.core.canonical())
    }

    /**
     * Opens the account's message view over the current journal. Its callback rechecks the current
     * authority, so reads made through the view fail once that authority is no longer current.
     */
    private fun messages(current: BrowserFreshCurrentAuthority.Current) = account.messages(current.journal()) { current.recheck() }

    /**
     * Captures the conversation's sources and both digests in one pass. This calls references(),
     * which checks inTransaction, so it only succeeds while the writable database has an open
     * transaction.
     */
    private fun sources(current: BrowserFreshCurrentAuthority.Current, p: FreshCutoverStore.Proposal): Sources {
        // The authority is rechecked before anything is read. The legacy catalog is then narrowed
        // to the entries for this server identity, account and conversation.
        current.recheck(); val sealed = FreshLegacyCatalog.inspect(database.applicationContext); val legacy = sealed.forConversation(encryption.serverIdentity.trimEnd(*charArrayOf()), p.account, p.conversation)
        // Legacy entries and linked policies are merged and sorted by key, so the digest does not
        // depend on the order in which they were listed. For example, legacy keys "b" and "d" plus
        // linked key "a" digest in the order a, b, d.
        val primary = messages(current); val policies = primary.freshRetainedPolicies(p.account, p.conversation); val sources = (legacy.map { it.source() } + policies.map { primary.freshSource(it) }).sortedBy { it.key }
        // At most 64 sources are allowed and their keys must be distinct, so 65 sources, or two
        // sources sharing a key, fail with fresh_sources_changed. The digest covers the canonical
        // JSON of every source in sorted order.
        check(sources.size <= 64 && sources.map { it.key }.distinct().size == sources.size) { "fresh_sources_changed" }; val canonical = JSONArray(); sources.forEach { canonical.put(it.canonical()) }; val digest = hash(canonical.toString())
        return Sources(sealed, legacy, policies, sources, digest, references(p, sealed, policies))
    }

    // Digest of every stored reference to the conversation's body protections and device contexts; each one must still resolve.
    fun references(p: FreshCutoverStore.Proposal, catalog: FreshLegacyCatalog.Snapshot, linked: List<PrimaryDeviceMessages.Policy>): String {
        // Fails unless the caller already holds a writable transaction. Sorted sets remove
        // duplicate values and fix their order, so the final digest does not depend on the order
        // of the rows.
        check(database.writableDatabase.inTransaction()) { "fresh_ordinary_writer_required" }; val protections = sortedSetOf<String>(); val contexts = sortedSetOf<String>(); val contacts = JSONArray()
        // DISTINCT keeps only unique protection/context pairs for the conversation. Null columns
        // are skipped below rather than stored.
        database.readableDatabase.rawQuery("SELECT DISTINCT body_protection,device_context FROM messages WHERE conversation_id=?", arrayOf(p.conversation)).use {
            var rows = 0
            // More than 4096 distinct pairs fail with fresh_reference_limit. A row that repeats a
            // value already in the set adds nothing to it.
            while (it.moveToNext()) { check(++rows<=4096) { "fresh_reference_limit" }; if (!it.isNull(0)) protections += it.getString(0); if (!it.isNull(1)) contexts += it.getString(1) }
        }
        // Matches the exact e2ee, g-e2ee, e2ee-scope and device-chat keys for this conversation,
        // plus the two history prefixes through LIKE. ORDER BY key keeps the contacts array
        // deterministic for the digest.
        database.readableDatabase.rawQuery("SELECT key,value FROM social_metadata WHERE key=? OR key LIKE ? OR key=? OR key LIKE ? OR key=? OR key=? ORDER BY key", arrayOf("e2ee:${p.conversation}","e2ee-history:${p.conversation}:%","g-e2ee:${p.conversation}","g-e2ee-history:${p.conversation}:%","e2ee-scope:${p.conversation}","device-chat:${p.conversation}")).use {
            var rows = 0
            while (it.moveToNext()) {
                // Caps the scan at 512 rows and each value at 65536 characters. Every matched pair
                // is kept raw in contacts, so any edit to a stored value changes the digest.
                check(++rows<=512) { "fresh_reference_limit" }; val key = it.getString(0); val value = it.getString(1); check(value.length<=65536) { "fresh_reference_limit" }; contacts.put(JSONArray().put(key).put(value))
                // Scope values join the protections and device-chat values join the contexts.
                // Every other matched key must hold JSON whose conversationId is this conversation
                // and whose contextId is an entry in the legacy catalog. Malformed JSON throws
                // JSONException.
                when { key.startsWith("e2ee-scope:") -> protections += value; key.startsWith("device-chat:") -> contexts += value; else -> { val row = JSONObject(value); check(row.getString("conversationId")==p.conversation) { "fresh_reference_changed" }; val context = row.getString("contextId"); check(catalog.forConversation(encryption.serverIdentity.trimEnd(*charArrayOf()), p.account, p.conversation).any { it.context==context }) { "fresh_source_reference_missing" }
                }}
            }
        }
        // Protections are hashed before the catalog checks them, and each collected context must
        // match a linked policy's contextId. Empty sets pass trivially.
        val encrypted = protections.map(::hash); catalog.requireReferenced(p.account, encrypted); contexts.forEach { context -> check(linked.any { it.contextId==context }) { "fresh_linked_reference_missing" } }
        // The digest input is a labelled array of the account, the conversation, the sorted
        // protection hashes, the contexts and the raw contact pairs. Adding, removing or editing
        // any stored reference gives a different result.
        return hash(JSONArray().put("shumim-fresh-ordinary-references-v1").put(p.account).put(p.conversation).put(JSONArray(encrypted.sorted())).put(JSONArray(contexts.toList())).put(contacts).toString())
    }

    /**
     * Exposes the no-open-transaction check to callers on the abort path.
     */
    internal fun requireAbortNetworkBoundary() = requireNetworkBoundary()

    /**
     * Runs inside one writable transaction. The account identity is checked before and after the
     * reads, and the transaction is marked successful only if every check passes; otherwise
     * endTransaction rolls back.
     */
    fun captureAbortRequest(owner: String, origin: String, journal: ByteArray, conversation: String): FreshAbortRequest {
        val writable = database.writableDatabase; writable.beginTransaction(); return try {
            check(socialValue(database,"identity") == owner) { "fresh_account_changed" };
            val request = account.freshAbortRequest(journal, owner, origin, conversation)
            // The ordinary store is opened on the same writable handle and must already hold a
            // checkpoint for the request's proposal.
            val checkpoint = account.freshOrdinary(writable, owner, origin).require(request.proposal)
            requirePreFreezeOrdinary(request, checkpoint)
            check(socialValue(database,"identity") == owner) { "fresh_account_changed" }; writable.setTransactionSuccessful(); request
        } finally { writable.endTransaction() }
    }

    /**
     * Does nothing for requests that are not pre-freeze. Otherwise the checkpoint must match the
     * captured source and reference digests, carry no nonce, and be PREPARING, or be ABORTED only
     * when the capture is also ABORTED. For example, expected PREPARING with checkpoint ABORTED
     * fails, and expected ABORTED with checkpoint ABORTED passes.
     */
    fun requirePreFreezeOrdinary(request: FreshAbortRequest, checkpoint: FreshOrdinaryStore.Checkpoint) {
        if (!request.isPreFreeze) return; val expected = request.preFreezeCapture()
        check(checkpoint.sourceDigest == expected.sourceDigest && checkpoint.referencesDigest == expected.referencesDigest && checkpoint.nonce == null && (checkpoint.phase == "PREPARING" || (expected.phase == "ABORTED" && checkpoint.phase == "ABORTED"))) { "fresh_prefreeze_ordinary_changed" }
    }

    /**
     * Runs the whole abort inside the authority's abort scope. It rebuilds the authorized request
     * from the live journal, binds the receipt to it, and then takes one of three paths: a
     * pre-freeze abort, an abort that is already complete, or a full release of every source. It
     * returns what applyAbort produces for the ordinary queue.
     */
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
        // The receipt must match a request rebuilt from the current journal and access epoch, not
        // just the request embedded in the receipt.
        receipt.requireCurrent(authorized, current.accessEpoch())
        val ordinaryStore = account.freshOrdinary(database.writableDatabase, proposal.account, request.origin())
        val checkpoint = ordinaryStore.require(proposal)
        // The checkpoint's source digest must equal the one in the request, so the abort operates
        // on the same snapshot that was prepared.
        check(checkpoint.sourceDigest == request.sourceDigest) { "fresh_ordinary_snapshot_changed" }
        requirePreFreezeOrdinary(authorized, checkpoint)
        // The terminal JSON is encoded to bytes once and shared by the freeze authority and the
        // store calls below.
        val terminal = current.terminal.normalizedJson().toByteArray()
        val freeze = FreshAbortFreezeAuthority(current, proposal, ordinaryStore, request, checkpoint, this, terminal)
        val store = account.freshCutover(current.journal(), freeze)
        // The terminal bytes are wiped on every exit.
        try {
            // Pre-freeze path: the replayable check is skipped once the checkpoint is already
            // ABORTED, so a repeated abort can still finish applying.
            if (authorized.isPreFreeze()) {
                if (checkpoint.phase != "ABORTED") {
                    FreshOrdinaryQueueReader.requireAbortReplayable(database, ordinaryStore, proposal)
                }
                // The abort is applied to the ordinary queue first, and both authorities are
                // rechecked afterwards, so a change during application rejects the output.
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
            // After a freeze, an ABORTED checkpoint means the releases already ran, so only the
            // completed abort is replayed into the queue.
            if (checkpoint.phase == "ABORTED") {
                return@withAbort store.abortComplete(proposal).let { abort ->
                    val output = FreshOrdinaryQueueReader.applyAbort(database, ordinaryStore, abort)
                    abort.recheck()
                    current.recheck()
                    output
                }
            }
            // Rebuilds the legacy and linked sources exactly as sources() does, but for the
            // request's origin, and requires the result to match the request's source list element
            // by element.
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
            // The references digest must still match the checkpoint before anything is released.
            check(checkpoint.referencesDigest == references(proposal, legacyCatalog, linked)) { "fresh_ordinary_snapshot_changed" }
            FreshOrdinaryQueueReader.requireAbortReplayable(database, ordinaryStore, proposal)
            // Records the ABORTED terminal at the current revision and keeps the returned status,
            // whose phase and revision drive the release loop.
            var status = store.observeTerminal(proposal, store.status(proposal).revision, "ABORTED", terminal)
            request.sources().forEach { source ->
                if (status.phase == "ABORTED") return@forEach
                val permit = store.abortPermit(proposal, source)
                val proof = when {
                    source.kind == "linked" -> {
                        // Linked sources are matched to exactly one retained policy by context;
                        // single throws if none or several match. The proof is a digest derived
                        // from the permit.
                        val linkedPolicy = linked.single { policy -> policy.contextId == source.context }
                        check(messages.freshSource(linkedPolicy).key == source.key) { "fresh_source_changed" }
                        FreshCutoverStore.releaseDigest(permit)
                    }
                    else -> {
                        // Legacy sources must match exactly one catalog entry by key, and their
                        // database file must still exist under the no-backup directory before the
                        // crypto store is opened.
                        val entry = legacy.single { legacyEntry -> legacyEntry.source().key == source.key }
                        check(File(database.applicationContext.noBackupFilesDir, "mls-lab-v1/${entry.locator}.db").isFile) { "fresh_source_reference_missing" }
                        CryptoStore(database.applicationContext, entry.scope).use { crypto ->
                            val owned = crypto.ownedFreshSource(request.origin(), proposal.account, proposal.conversation)
                            check(owned.source.key == source.key) { "fresh_source_changed" }
                            // The crypto store releases its old sends under the permit. The value
                            // it returns becomes the proof passed to acknowledgeSourceRelease.
                            crypto.releaseOldSends(permit)
                        }
                    }
                }
                // Each acknowledgement uses the revision from the previous status, so the releases
                // are chained in source order.
                status = store.acknowledgeSourceRelease(
                    proposal,
                    status.revision,
                    permit,
                    proof
                )
            }
            // With no sources the loop runs nothing, so ABORTING has to be moved to ABORTED
            // explicitly.
            if (status.phase == "ABORTING" && request.sources().isEmpty()) {
                status = store.finishEmptyAbort(proposal, status.revision)
            }
            check(status.phase == "ABORTED") { "fresh_abort_incomplete" }
            val abort = store.abortComplete(proposal)
            val output = FreshOrdinaryQueueReader.applyAbort(database, ordinaryStore, abort)
            abort.recheck()
            current.recheck()
            // References are recomputed after the queue is applied and must equal the checkpoint,
            // so applying the abort must leave the stored references unchanged.
            check(references(proposal, legacyCatalog, linked) == checkpoint.referencesDigest) { "fresh_reference_changed" }
            output
        } finally {
            // The same array was handed to the freeze authority and the store, so those holders
            // see zeros afterwards too.
            terminal.fill(0)
        }
    }

    /**
     * The ordinary store is keyed by the proposal's account and the core's server, and is opened
     * on the writable database.
     */
    private fun ordinary(
        p: FreshCutoverStore.Proposal,
        current: BrowserFreshCurrentAuthority.Current
    ) = account.freshOrdinary(
        database.writableDatabase,
        p.account,
        current.coreJson().getString("server")
    )

    /**
     * Opens the cutover store over the current journal with an authority that bundles the captured
     * sources. The certificate and old-outcome receipt stay null for the pre-install stages.
     */
    private fun engine(
        p: FreshCutoverStore.Proposal,
        current: BrowserFreshCurrentAuthority.Current,
        captured: Sources,
        ordinary: FreshOrdinaryStore,
        certificate: FreshCertificateCanonical.Parsed? = null,
        oldOutcome: BrowserFreshOldOutcomeReceipt? = null
    ): FreshCutoverStore = account.freshCutover(
        current.journal(),
        FreshEngineAuthority(oldOutcome, current, p, ordinary, captured, this, certificate)
    )

    /**
     * Re-captures the sources and compares both digests. Most stages call this last, so anything
     * that changed the sources or references during the stage makes it throw.
     */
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

    /**
     * Photo history is required only when the writer has no proposal yet for this account and
     * conversation, which is the first preparation. A retry skips that requirement.
     */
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
            // Starts the ordinary checkpoint with the captured digests and an empty list, then
            // rechecks the sources before returning it.
            ordinary.begin(p, captured.digest, captured.references, emptyList()).also {
                recheckSources(current, p, captured)
            }
        }

    fun freezeSources(core: String, capabilities: String): FreshOrdinaryStore.Checkpoint =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current)
            val captured = sources(current, p)
            val ordinary = ordinary(p, current)
            // The ordinary checkpoint must carry the digests just captured. A mismatch throws a
            // bare IllegalStateException with the default message.
            val ordinaryVerified = ordinary.require(p)
            check(
                ordinaryVerified.sourceDigest == captured.digest &&
                        ordinaryVerified.referencesDigest == captured.references
            )
            val store = engine(p, current, captured, ordinary)
            // Begins the cutover at revision 0 with every captured source.
            val prepared = store.begin(p, 0, captured.all)
            // An inventory that is already complete means this is a resume: it is verified and the
            // parked queue re-checked instead of freezing again.
            if (prepared.phase == "INVENTORIED") {
                store.verifyInventory(p)
                recheckSources(current, p, captured)
                return@withCurrent verifiedParked(p, captured, ordinary, store)
            }
            // Records the prepared status in the ordinary store before any source is frozen.
            ordinary.acknowledgeAccount(p, prepared)
            val primary = messages(current)
            captured.legacy.forEach { entry ->
                val source = entry.source()
                val permit = store.freezePermit(p, source)
                // The legacy database file must exist before CryptoStore opens it, and the crypto
                // store must report the same owned source key.
                check(File(database.applicationContext.noBackupFilesDir, "mls-lab-v1/${entry.locator}.db").isFile) { "fresh_source_reference_missing" }
                CryptoStore(database.applicationContext, entry.scope).use { crypto ->
                    check(
                        crypto.ownedFreshSource(
                            encryption.serverIdentity.trimEnd(*charArrayOf()),
                            p.account,
                            p.conversation
                        ).source.key == source.key
                    )
                    // Old sends are frozen once. Evidence is then paged until the store reports
                    // the source as complete.
                    crypto.freezeOldSends(permit)
                    while (true) {
                        val progress = store.sourceProgress(p, source)
                        if (progress.complete) break
                        // Nearby digests are re-read for every page, so each page is classified
                        // against the table as it stands when that page is read.
                        val nearby = nearbyDigests(p)
                        val page = crypto.classifiedFrozenEvidence(
                            permit,
                            progress.after,
                            encryption.serverIdentity.trimEnd(*charArrayOf()),
                            nearby
                        )
                        // Each page is appended at the store's latest revision, read just before
                        // the append.
                        store.appendPage(
                            p,
                            store.status(p).revision,
                            page
                        )
                    }
                }
            }
            // Linked sources follow the same page loop, with evidence taken from the primary
            // device's messages.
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
            // The parked queue is captured from the ordinary queue restricted to the prepared
            // inventory ids, and then stored with the inventory as the parked checkpoint.
            val parked =
                FreshOrdinaryQueueReader.capture(database, p, captured.catalog, inventory.ids).parked
            ordinary.completeParked(p, inventory, parked).also {
                recheckSources(current, p, captured)
            }
        }

    /**
     * Captures the parked queue again from the current inventory ids and has the ordinary store
     * verify it against the stored checkpoint.
     */
    private fun verifiedParked(p: FreshCutoverStore.Proposal, captured: Sources, ordinary: FreshOrdinaryStore, store: FreshCutoverStore): FreshOrdinaryStore.Checkpoint {
        val current = store.preparedInventory(p)
        val queue = FreshOrdinaryQueueReader.capture(database, p, captured.catalog, current.ids).parked
        return ordinary.verifyParked(p, queue)
    }

    // Nearby packets are read in one page; more than 64 require a paged classification.
    private fun nearbyDigests(p: FreshCutoverStore.Proposal): Map<String, String> {
        val out = mutableMapOf<String, String>()
        database.readableDatabase.rawQuery("SELECT message_id,digest FROM nearby_packets WHERE conversation_id=? ORDER BY message_id", arrayOf(p.conversation)).use { c ->
            while (c.moveToNext()) { if (out.size >= 64) throw IllegalStateException("fresh_nearby_classification_page_required"); out[c.getString(0)] = c.getString(1) }
        }
        return out
    }

    /**
     * Verifies the parked queue before the candidate store builds the leader offer from the
     * supplied packages.
     */
    fun prepareLeader(core: String, capabilities: String, packages: Map<String, ByteArray>): FreshCandidateStore.Offer =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            verifiedParked(p, sources, ordinary, prepared)
            account.freshCandidates(prepared).prepareLeader(p, core, packages).also { recheckSources(current, p, sources) }
        }

    /**
     * Same sequence as prepareLeader, but the offer is built from the received offer and welcome
     * bytes.
     */
    fun prepareReceiver(core: String, capabilities: String, offer: String, welcome: ByteArray): FreshCandidateStore.Offer =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            verifiedParked(p, sources, ordinary, prepared)
            account.freshCandidates(prepared).prepareReceiver(p, core, offer, welcome).also { recheckSources(current, p, sources) }
        }

    /**
     * Returns the status produced by the when branch. The status read before the branch is used
     * only to run recheckSources.
     */
    fun bindInventory(core: String, capabilities: String): FreshCutoverStore.Status =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            val offer = account.freshCandidates(prepared).existing(p, core)
            val status = prepared.status(p)
            val result = when (status.phase) {
                "INVENTORIED" -> { prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest); prepared.verifyInventory(p) }
                else -> { prepared.bindFinal(p, status.revision, offer.digest, offer.json().toString().toByteArray()); prepared.sealInventory(p, prepared.status(p).revision, parked.parkedRevision, parked.count, parked.digest) }
            }
            status.also { recheckSources(current, p, sources) }; result
        }

    /**
     * The observation request is tied to the core, the journal and the verified inventory
     * revision, and ready later completes it.
     */
    fun beginCurrentObservation(core: String, capabilities: String): FreshCurrentReferences.Request =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest)
            val status = prepared.verifyInventory(p)
            FreshCurrentReferences.begin(p, current.core, current.journal(), status.revision)
        }

    /**
     * The observation is completed before the authority scope opens. Inside it, the readiness JSON
     * is hashed and acknowledged in the ordinary store together with the verified status.
     */
    fun ready(core: String, capabilities: String, request: FreshCurrentReferences.Request, observation: String): JSONObject {
        val references = FreshCurrentReferences.complete(request, observation)
        return authority.withReadinessCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest)
            account.freshCandidates(prepared).ready(p, core, references).also {
                val status = prepared.verifyInventory(p); ordinary.acknowledgeReady(p, status, hash(it.toString())); recheckSources(current, p, sources)
            }
        }
    }

    /**
     * The saved readiness must belong to the inventory revision now verified. After acknowledging,
     * it is read again and must match, so a change during acknowledgement is detected.
     */
    fun resumeReady(core: String, capabilities: String): FreshCandidateStore.SavedReady =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest)
            val store = account.freshCandidates(prepared); val ready = store.savedReady(p, core); val status = prepared.verifyInventory(p)
            if (status.revision != ready.inventoryRevision) throw IllegalStateException("fresh_saved_ready_changed")
            ordinary.acknowledgeReady(p, status, ready.readinessDigest); ready.requireSame(store.savedReady(p, core)); recheckSources(current, p, sources); ready
        }

    /**
     * The stages run in the order ordinary, freeze, leader offer, bind. Cancellation is checked
     * between them, and each stage opens its own authority scope.
     */
    suspend fun prepareInitialLeader(core: String, capabilities: String, packages: Map<String, ByteArray>) {
        currentCoroutineContext().ensureActive(); prepareOrdinary(core, capabilities)
        currentCoroutineContext().ensureActive(); freezeSources(core, capabilities)
        currentCoroutineContext().ensureActive(); prepareLeader(core, capabilities, packages)
        currentCoroutineContext().ensureActive(); bindInventory(core, capabilities)
        currentCoroutineContext().ensureActive()
    }

    suspend fun resumeInitialReady(core: String, capabilities: String, offer: String, digest: String, welcome: ByteArray) {
        currentCoroutineContext().ensureActive()
        // Requires readiness that was already saved. The offer supplied by the caller and the
        // retained offer are both recomputed against the core binding and must produce identical
        // canonical bytes.
        val saved = publication(core, capabilities).ready ?: throw IllegalStateException("fresh_saved_ready_missing")
        val coreBinding = FreshReadinessCanonical.freshCoreBinding(core)
        val proposal = FreshReadinessCanonical.freshProposalBinding(offer, coreBinding.digest, coreBinding.members().size)
        val retained = FreshReadinessCanonical.freshProposalBinding(saved.offer().toString(), coreBinding.digest, coreBinding.members().size)
        val savedWelcome = saved.welcome()
        // The saved welcome copy is wiped whether or not it matches.
        try { if (proposal.digest != digest || saved.proposalDigest() != digest || !proposal.canonical().contentEquals(retained.canonical()) || !savedWelcome.contentEquals(welcome)) throw IllegalStateException("fresh_saved_ready_changed") } finally { savedWelcome.fill(0) }
        currentCoroutineContext().ensureActive()
        saved.requireSame(resumeReady(core, capabilities))
    }

    /**
     * Collects the core, own device, existing offer and any retained readiness in one verified
     * scope for publishRetained.
     */
    private fun publication(core: String, capabilities: String): Publication =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest)
            val store = account.freshCandidates(prepared); val ready = store.retainedReady(p, core); val offer = store.existing(p, core); recheckSources(current, p, sources)
            Publication(current.core, p.device, offer, ready)
        }

    /**
     * proposalDigest is JSON null when null is passed, and publishRetained passes null for the
     * leader.
     */
    private fun publicationKey(core: FreshReadinessCanonical.Core, digest: String?): JSONObject {
        val object_ = JSONObject(core.normalizedJson())
        return JSONObject().put("conversationId", object_.getJSONObject("target").getString("conversationId")).put("proposalId", object_.getString("proposalId")).put("proposalCounter", object_.getString("proposalCounter")).put("coreDigest", core.digest).put("proposalDigest", digest ?: JSONObject.NULL)
    }

    /**
     * Fails when the writable database or the account store is inside a transaction. It is called
     * before each network request.
     */
    private fun requireNetworkBoundary() { if (database.writableDatabase.inTransaction()) throw IllegalStateException("fresh_network_inside_transaction"); account.requireOutsideTransaction() }

    /**
     * When no readiness is retained yet, the current state is observed on the server and readiness
     * is computed from it first. Either way, the readiness is then published as an offer for the
     * leader or as a readiness for the other devices, and the response is validated.
     */
    suspend fun publishRetained(core: String, capabilities: String, http: HttpMessageTransport): String {
        currentCoroutineContext().ensureActive(); requireNetworkBoundary(); val publication = publication(core, capabilities)
        val normalized = JSONObject(publication.core.normalizedJson()); val server = normalized.getString("server")
        // The device is the leader when the target's leaderDeviceId equals its own device id.
        val leader = normalized.getJSONObject("target").getString("leaderDeviceId") == publication.own
        val key = publicationKey(publication.core, if (leader) null else publication.offer.digest)
        if (publication.ready == null) {
            val request = beginCurrentObservation(core, capabilities); requireNetworkBoundary()
            val raw = http.freshReadyRequest(server, HttpMessageTransport.FreshReadyOperation.OBSERVE, JSONObject().put("key", key).put("request", JSONObject(request.body())).toString())
            currentCoroutineContext().ensureActive(); val observed = FreshPreparationEnvelope.observed(raw, publication.core, publication.own, publication.offer)
            // Readiness is computed with the capabilities returned by the observation, not with
            // the caller's capabilities.
            currentCoroutineContext().ensureActive(); ready(core, observed.capabilities, request, observed.observation)
        }
        // Readiness retained before this call must equal the freshly resumed one, and its proposal
        // digest must be the published offer's digest.
        currentCoroutineContext().ensureActive(); val ready = resumeReady(core, capabilities); publication.ready?.requireSame(ready)
        if (ready.proposalDigest() != publication.offer.digest) throw IllegalStateException("fresh_candidate_changed")
        // Resumes again just before sending and checks the network boundary, so nothing is sent
        // from inside a transaction.
        currentCoroutineContext().ensureActive(); ready.requireSame(resumeReady(core, capabilities)); requireNetworkBoundary()
        val raw = if (leader) {
            val welcome = ready.welcome()
            // The welcome copy is wiped once the offer is sent.
            try {
                http.freshReadyRequest(server, HttpMessageTransport.FreshReadyOperation.OFFER, JSONObject().put("key", key).put("input", JSONObject().put("offer", ready.offer()).put("welcome", Base64.getEncoder().encodeToString(welcome)).put("readiness", ready.readiness())).toString())
            } finally { welcome.fill(0) }
        } else http.freshReadyRequest(server, HttpMessageTransport.FreshReadyOperation.READY, JSONObject().put("key", key).put("input", ready.readiness()).toString())
        currentCoroutineContext().ensureActive()
        // The response is validated against the core and the offer, or against the readiness; only
        // the validation matters, its return value is not kept.
        if (leader) FreshPreparationEnvelope.offered(raw, publication.core, publication.offer) else FreshPreparationEnvelope.ready(raw, publication.core, publication.own, ready)
        // A final resume must still match, so the readiness cannot have changed while the request
        // was in flight.
        ready.requireSame(resumeReady(core, capabilities)); return ready.proposalDigest()
    }


    /**
     * Runs in one writable transaction. Both the account identity and the stored journal bytes
     * must equal the caller's before and after the request is built.
     */
    fun captureInstallRequest(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String
    ): FreshInstallRequest {
        val current = database.writableDatabase
        current.beginTransaction()
        return try {
            check(
                socialValue(database, "identity") == owner &&
                    accountStore.read().contentEquals(journal)
            ) { "fresh_account_changed" }
            val result = account.freshInstallRequest(journal, owner, server, conversation)
            // The ordinary store must be ready with exactly the request's readiness digest.
            account.freshOrdinary(current, owner, server).requireReady(
                result.proposal(),
                result.readinessDigest()
            )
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

    /**
     * Installs the certificate inside the certificate scope. It captures the install request,
     * binds the receipt, verifies the parked queue against the installation inventory, then
     * installs the candidate and records the digests in the ordinary store.
     */
    fun installCertificate(receipt: BrowserFreshTerminalReceipt): String =
        authority.withCertificate(receipt.certificateJson()) { current, certificate ->
            val proposal = proposal(current)
            // The install request is captured from the same journal the authority is using, so the
            // receipt is checked against the current state.
            val captured = captureInstallRequest(
                proposal.account,
                current.coreJson().getString("server"),
                current.journal(),
                proposal.conversation
            )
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
            // The parked queue is recaptured from the installation inventory ids and must match
            // both the ordinary checkpoint and the engine's checkpoint.
            val parked = ordinary.verifyParked(proposal, queue.parked)
            engine.requireParkedCheckpoint(
                proposal,
                parked.parkedRevision,
                parked.count,
                parked.digest
            )
            val parsed = JSONObject(certificate.normalizedJson())
            // The grant combines the current policy and member binding, the certificate's route
            // generation and the channel expiry from the core.
            val grant = EpochDeviceMessages.Grant(
                current.policy,
                current.memberBinding,
                parsed.getString("routeGeneration"),
                current.coreJson().getLong("channelExpiresAt")
            )
            // Messages may only be used under the very grant built here.
            val epochs = account.epochMessages(current.journal()) { candidate ->
                current.recheck()
                check(candidate === grant) { "fresh_install_authority_changed" }
            }
            // Sources are rechecked before the install writes anything and again after the
            // ordinary acknowledgement.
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
            // The ordinary store records the installed inventory, the readiness digest, and the
            // certificate and receipt digests returned by install.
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

    /**
     * Builds the work for one old item. The retained certificate must already be installed, the
     * engine selects the item's evidence, and that evidence is captured from either the linked
     * messages or the legacy crypto store.
     */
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
        // The install request's retained certificate must be byte-for-byte the certificate in
        // scope.
        check(captured.retainedCertificate() == certificate.normalizedJson()) {
            "fresh_old_installed_required"
        }
        captured.requireCertificate(certificate)
        val sources = sources(current, proposal)
        val ordinary = ordinary(proposal, current)
        val engine = engine(proposal, current, sources, ordinary, certificate, receipt)
        val selection = engine.selectOld(proposal, itemKey)
        // Linked evidence is captured through a read-only view of the one policy with the matching
        // context. Legacy evidence requires that the source's database file still exists.
        val capture = if (selection.evidence.source.kind == "linked") {
            val linked = sources.linked.single {
                it.contextId == selection.evidence.source.context
            }
            selection.captureLinked(messages(current), linked.readOnly())
        } else {
            val legacy = sources.legacy.single {
                it.source().key == selection.evidence.source.key
            }
            check(
                File(database.applicationContext.noBackupFilesDir, "mls-lab-v1/${legacy.locator}.db")
                    .isFile
            ) { "fresh_source_reference_missing" }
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
            // The receipt is checked again after the sources recheck, so a receipt that lapsed
            // during capture is not used.
            recheckSources(current, proposal, sources)
            receipt?.checkActive()
            OldWork(
                proposal,
                sources,
                engine,
                request,
                capture
            )
        } catch (thrown: Throwable) {
            // Any throwable, cancellation included, closes the capture before being rethrown.
            capture.close()
            throw thrown
        }
    }

    /**
     * Exposes the no-open-transaction check to the old-outcome path.
     */
    internal fun requireOldOutcomeNetworkBoundary() = requireNetworkBoundary()

    /**
     * Captures the incoming photo for eventId in the installed scope and passes it to the action
     * with the epoch messages and grant.
     */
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
        // Checked first, so the scope never starts inside a transaction.
        requireNetworkBoundary()
        job.ensureActive()
        // The first capture supplies the retained certificate that opens the authority. A second
        // capture inside the scope must describe the same operation.
        val captured = captureInstallRequest(owner, server, journal, conversation)
        val certificateJson = captured.retainedCertificate()
            ?: error("fresh_installed_required")
        return authority.withInstalledCertificate(certificateJson) { current, certificate ->
            job.ensureActive()
            // The caller's access epoch must still be current, and the proposal's account,
            // conversation and server must match the caller's.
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
            // Between the two captures the operation and the retained certificate must stay the
            // same, which rejects an install that changed during scope setup.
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
            // The epoch messages run only while the authority stays current, the job is active and
            // the grant is the same instance built above.
            val epochs = account.epochMessages(current.journal()) { candidate ->
                current.recheck()
                job.ensureActive()
                check(candidate === grant)
            }
            // Confirms that the candidate is installed for handoff with this certificate, grant
            // and readiness digest before the action runs.
            account.freshCandidates(engine).installedForHandoff(
                proposal,
                current.core.normalizedJson(),
                certificate,
                epochs,
                grant,
                verified.readinessDigest()
            )
            // The action's result is returned only after the sources are rechecked and the job is
            // confirmed active.
            val result = action(epochs, grant, ordinary, verified)
            recheckSources(current, proposal, sources)
            job.ensureActive()
            result
        }.also { job.ensureActive() }
    }

    /**
     * Captures the incoming delivery state for the installed channel.
     */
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

    /**
     * Fetches the next incoming page before opening the scope, so the network call is outside any
     * transaction. It then applies the page's events in order and confirms the drain once the
     * cursor reaches the page head.
     */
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
        val request = EpochJournalRequest.incomingEvents(
            server,
            before.channel,
            before.lastEvent,
            limit
        )
        // The page is parsed against the cursor and limit that the request was built with.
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
            // The channel, revision and cursor must be unchanged since the delivery was captured,
            // and nothing may be pending.
            check(grant.policy.contextId == before.channel) {
                "fresh_incoming_channel_changed"
            }
            var status = epochs.status(grant)
            check(
                status.getLong("revision") == before.revision &&
                    status.getString("lastEvent") == before.lastEvent &&
                    status.isNull("pending")
            ) { "fresh_incoming_capture_changed" }
            page.events.forEach { event ->
                job.ensureActive()
                // Each event is processed at the latest revision. A deferred or stale outcome
                // aborts the drain, and the cursor must then equal that event's sequence.
                val processed = epochs.process(
                    grant,
                    status.getLong("revision"),
                    page.head,
                    event
                )
                check(
                    processed.kind != EpochDeviceMessages.Kind.DEFERRED &&
                        processed.kind != EpochDeviceMessages.Kind.STALE
                ) { "fresh_incoming_event_deferred" }
                status = epochs.status(grant)
                check(status.getString("lastEvent") == event.getString("sequence")) {
                    "fresh_incoming_cursor_changed"
                }
            }
            // The drain is confirmed when the page is empty, or when both the cursor and the epoch
            // match the head. For example, after processing the last event with sequence "9"
            // against a head at "9" in the same epoch, it is confirmed.
            if (
                page.events.isEmpty() ||
                status.getString("lastEvent") == page.head.getString("lastEvent") &&
                status.getLong("epoch") == page.head.getLong("epoch")
            ) {
                epochs.confirmDrained(grant, status.getLong("revision"), page.head)
            }
            IncomingDelivery.captured(installed, epochs, grant)
        }
    }

    /**
     * Returns the captured incoming photo for eventId under the installed scope.
     */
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

    /**
     * Records a photo outcome only when a fresh capture of the same event equals the expected one.
     */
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

    /**
     * Fails unless the expected photo matches the fresh capture; the descriptor string is parsed
     * as a JSON object before recording.
     */
    private fun recordIncomingPhotoAction(
        expected: EpochIncomingPhoto,
        server: String,
        descriptor: String,
        phase: String,
        epochs: EpochDeviceMessages,
        grant: EpochDeviceMessages.Grant,
        photo: EpochIncomingPhoto
    ) {
        expected.requireSame(photo)
        epochs.recordIncomingPhoto(grant, server, photo.eventId, photo.token, JSONObject(descriptor), phase)
    }


    /**
     * Commits the photo history in one scope and acknowledges it in another, with the commit done
     * outside any transaction. It returns false without acknowledging when onlyCompleted is set
     * and no message exists with the photo's client id.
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
                // A completed history is reused instead of applied again, and it must not be an
                // application entry.
                val completed = history.completed(epoch, grant, eventId)
                if (completed != null) {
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
                // When onlyCompleted is set and the message row is absent, null is returned, which
                // makes the function return false.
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
        requireNetworkBoundary()
        job.ensureActive()
        // The commit runs between the two scopes, after the boundary check.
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

    /**
     * Hands off a single application event as a one-element batch, ignoring the returned delivery.
     */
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

    /**
     * Applies each event's application history in one scope, commits the results outside it, and
     * acknowledges them in a second scope that must see the same install and certificate.
     */
    internal fun handoffIncomingApplications(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        eventIds: List<String>,
        accessEpoch: String,
        job: Job,
    ): IncomingDelivery {
        val batch = eventIds.toList()
        // A batch holds 1 to 8 distinct ids, so nine ids, or ["a","a"], fail.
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
        return withInstalledEpochScope(
            owner, server, journal, conversation, accessEpoch, job,
        ) { epoch, grant, _, current ->
            if (
                !install.sameOperation(current) ||
                install.retainedCertificate() != current.retainedCertificate()
            ) {
                error("fresh_incoming_install_changed")
            }
            // Validations are matched to event ids by index, so the acknowledgements follow the
            // batch order.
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

    /**
     * Returns the request built for the old item. The capture is closed by use once the request
     * has been checked against the install.
     */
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
        // The scope is opened with the retained certificate, and the captured work must describe
        // the same install operation.
        return authority.withCertificate(certificate) { current, retained ->
            oldCapture(current, retained, itemKey).use { work ->
                check(install.sameOperation(work.request.install)) { "fresh_old_capture_changed" }
                work.request
            }
        }
    }

    /**
     * The receipt is checked before, during and after the outcome is recorded, so it must stay
     * active throughout.
     */
    internal fun recordOldOutcome(receipt: BrowserFreshOldOutcomeReceipt): String {
        receipt.checkActive()
        return authority.withCertificate(receipt.request().certificateJson) { current, certificate ->
            oldCapture(current, certificate, receipt.request().itemKey, receipt).use { work ->
                receipt.requireCurrent(work.request)
                val proof = receipt.proof()
                try {
                    // The outcome is recorded at the revision just read from the status.
                    val revision = work.freeze.status(work.proposal).revision
                    work.freeze.recordOldOutcome(work.proposal, revision, work.request.itemKey, receipt.status(), proof)
                        .also {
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

    /**
     * Builds a grant from the current authority and the certificate, confirms the installed
     * handoff, and asks the cutover store for the accepted handoff of this capture.
     */
    private fun accepted(
        work: OldWork,
        current: BrowserFreshCurrentAuthority.Current,
        certificate: FreshCertificateCanonical.Parsed,
    ): FreshCutoverStore.AcceptedHandoff {
        val proposal = work.proposal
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

    /**
     * Applies an accepted handoff in one scope, commits it outside any transaction, then
     * re-captures everything in a second scope, rechecks the validation against the new handoff
     * and acknowledges it.
     */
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
            // The caller's access epoch must still be current in both scopes.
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
        // The commit runs after the first scope closes.
        val validation = receipt.committed()
        return authority.withCertificate(certificate) { current, retained ->
            job.ensureActive()
            if (current.accessEpoch() != expectedAccessEpoch) error("fresh_old_access_changed")
            oldCapture(current, retained, itemKey).use { work ->
                check(install.sameOperation(work.request.install)) { "fresh_old_capture_changed" }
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
        val epochs = account.epochMessages(current.journal()) { granted ->
            current.recheck()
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
        // The not-accepted permit is issued for this capture's retained data and install, with the
        // grant built above.
        return NegativeCurrent(
            grant,
            epochs!!,
            work.freeze.notAcceptedHandoff(work.retained, work.request.install, installed, grant),
        )
    }

    /**
     * Claims the not-accepted item and returns the retained target preparation. Photo history is
     * required when the claimed body holds photo content.
     */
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
            check(current.accessEpoch() == expectedAccessEpoch) { "fresh_old_access_changed" }
            oldCapture(current, verified, itemKey).use { work ->
                check(request.sameOperation(work.request.install)) { "fresh_old_capture_changed" }
                negative(work, current, verified).use { negative ->
                    val claim = FreshNegativeHandoff.claim(
                        database,
                        ordinary(work.proposal, current),
                        negative.permit,
                    )
                    if (DevicePhotoBody.content(claim.body()) != null) {
                        current.requirePhotoHistory()
                    }
                    // Preparation runs at the epoch status revision read just before it.
                    val revision = negative.epochs.status(negative.grant).getLong("revision")
                    job.ensureActive()
                    val preparation = work.freeze.prepareNotAccepted(claim, negative.epochs, negative.grant, revision)
                    NegativeTarget.retained(preparation!!, negative.epochs, negative.grant).also {
                        recheckSources(current, work.proposal, work.sources)
                        job.ensureActive()
                    }
                }
            }
        }
        job.ensureActive()
        return target
    }

    /**
     * Shared scope for the negative-delivery operations. It checks the boundary, re-captures the
     * install and the old work, builds the negative permit, runs the operation and rechecks the
     * sources.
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

    /**
     * Re-claims the item and snapshots the epoch status. When the permit has a target claim, the
     * retained preparation is included; otherwise nothing may be pending.
     */
    private fun negativeDeliverySnapshot(
        work: OldWork,
        current: BrowserFreshCurrentAuthority.Current,
        target: NegativeCurrent,
    ): NegativeDelivery {
        val claim = FreshNegativeHandoff.claim(database, ordinary(work.proposal, current), target.permit)
        val status = target.epochs.status(target.grant)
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

    /**
     * Returns the current negative-delivery snapshot.
     */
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

    /**
     * Fetches one journal page after the captured cursor and checks its shape. Inside the scope it
     * processes the page's event, confirms the drain when caught up, and returns a new snapshot.
     */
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
        val page = JSONObject(body)
        // The page must have exactly these three keys, and the head exactly these six. An extra or
        // missing key fails.
        check(page.keys().asSequence().toSet() == setOf("head", "events", "nextAfter")) { "epoch_page_shape" }
        val head = page.getJSONObject("head")
        check(
            head.keys().asSequence().toSet() ==
                setOf("protocolVersion", "channelId", "epoch", "lastEvent", "expiresAt", "memberBinding"),
        ) { "epoch_head_shape" }
        val events = page.getJSONArray("events")
        // At most one event per page.
        check(events.length() <= 1) { "epoch_page_size" }
        // nextAfter must be null or equal the single event's sequence, so a page with no events
        // and a non-null nextAfter fails.
        check(
            page.isNull("nextAfter") ||
                events.length() == 1 && page.get("nextAfter") == events.getJSONObject(0).get("sequence"),
        ) { "epoch_page_cursor" }
        return withNegativeDelivery(owner, server, journal, conversation, itemKey, expectedAccessEpoch, job) { work, current, target ->
            before.requireSame(work.request)
            val status = target.epochs.status(target.grant)
            // The revision and cursor must match the snapshot the request was built from, with
            // nothing pending.
            check(
                status.getLong("revision") == before.revision &&
                    status.getString("lastEvent") == before.lastEvent &&
                    status.isNull("pending"),
            ) { "fresh_target_capture_changed" }
            if (events.length() == 1) {
                val outcome = target.epochs.process(target.grant, before.revision, head, events.getJSONObject(0))
                check(
                    outcome.kind != EpochDeviceMessages.Kind.DEFERRED &&
                        outcome.kind != EpochDeviceMessages.Kind.STALE,
                ) { "fresh_target_event_deferred" }
            }
            val drained = target.epochs.status(target.grant)
            // Same drain rule as the incoming path: confirm when the page is empty or the cursor
            // and epoch match the head.
            if (events.length() == 0 ||
                drained.getString("lastEvent") == head.getString("lastEvent") &&
                drained.getLong("epoch") == head.getLong("epoch")
            ) {
                target.epochs.confirmDrained(target.grant, drained.getLong("revision"), head)
            }
            negativeDeliverySnapshot(work, current, target)
        }
    }

    /**
     * Requires a pending target request in the snapshot, and requires that the live snapshot still
     * holds the same requests and revision.
     */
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
        val requests = before.target?.requests() ?: error("fresh_target_pending_required")
        withNegativeDelivery(owner, server, journal, conversation, itemKey, expectedAccessEpoch, job) { work, current, target ->
            before.requireSame(work.request)
            val delivery = negativeDeliverySnapshot(work, current, target)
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
            // Any photo in the claim must already be uploaded within the grant deadline, checked
            // against the current clock.
            store.photoUploads().requireUploaded(claim, target.grant.deadline, System.currentTimeMillis())
            Unit
        }
    }

    /**
     * Returns the photo upload to perform for the target claim, or null when the upload store has
     * no plan for it.
     */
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
            val plan = store.photoUploads().plan(claim, target.grant.deadline)
                ?: return@withNegativeDelivery null
            current.requirePhotoHistory()
            EpochOutgoingPhoto.capture(server, plan)
        }

    /**
     * Fetches the upload metadata before the scope. Inside it, the recorded photo must equal one
     * captured again, and the upload must be committed and not yet expired before it is recorded.
     */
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
            val plan = store.photoUploads().plan(claim, target.grant.deadline)
                ?: throw IllegalStateException("Required value was null.".toString())
            val currentPhoto = EpochOutgoingPhoto.capture(server, plan)
            photo.requireSame(currentPhoto)
            // An expiry equal to the current millisecond counts as expired.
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

    /**
     * Sends the settle request for the pending requests, builds a receipt from the reply, and
     * applies it at the captured revision only if the live snapshot still holds those requests.
     */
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
        val requests = before.target?.requests()
            ?: throw IllegalStateException("fresh_target_pending_required".toString())
        val settle = response.body(
            EpochJournalRequest.settle(server, requests),
            owner,
            expectedAccessEpoch,
            job,
        )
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
            if (
                liveBefore.revision != before.revision ||
                liveBefore.target == null ||
                liveBefore.target.requests() != requests
            ) {
                throw IllegalStateException("fresh_target_capture_changed".toString())
            }
            job.ensureActive()
            // Settlement runs at the revision the caller captured, and the snapshot taken
            // afterwards is returned.
            target.epochs.settle(target.grant, before.revision, receipt)
            negativeDeliverySnapshot(capture, current, target)
        }
    }

    /**
     * Applies the target projection in one scope, commits it outside any transaction, and
     * acknowledges it in a second scope. It returns the target claim's event id.
     */
    internal fun applyTargetProjectionRetained(
        owner: String,
        server: String,
        journal: ByteArray,
        conversation: String,
        itemKey: String,
        expectedAccessEpoch: String,
        job: Job,
    ): String {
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
            targetClaim.eventId
        }.also { job.ensureActive() }
    }

    /**
     * Applies the not-accepted handoff, commits it outside any transaction, and acknowledges it in
     * a second scope after rechecking the receipt against a rebuilt permit. It returns the
     * permit's handoff.
     */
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
        val requestSeal = captureInstallRequest(owner, server, journal, conversation)
        val retainedCertificate = requestSeal.retainedCertificate()
            ?: throw IllegalStateException("fresh_old_installed_required".toString())
        val savedChange = authority.withCertificate(retainedCertificate) { current, certificate ->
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
                    job.ensureActive()
                    val change = FreshNegativeHandoff.apply(
                        database,
                        ordinary(capture.proposal, current),
                        negative,
                    )
                    recheckSources(current, capture.proposal, capture.sources)
                    job.ensureActive()
                    change
                }
            }
        }
        requireNetworkBoundary()
        job.ensureActive()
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
                    receipt.recheck(negative)
                    job.ensureActive()
                    capture.freeze.acknowledgeNotAccepted(negative, receipt)
                    recheckSources(current, capture.proposal, capture.sources)
                    job.ensureActive()
                    negative.handoff
                }
            }
        }.also { job.ensureActive() }
    }

    /**
     * Hashes the UTF-8 bytes of the string with the cutover store's hash.
     */
    private fun hash(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return FreshCutoverStore.hash(bytes)
    }


    /**
     * Snapshot of the incoming channel. It records the cursor and revision, whether a drain is
     * needed, and the event ids that carry photos or supported applications.
     */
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
         * Later scopes use this to confirm the install and its retained certificate are unchanged.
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
                // The snapshot is taken only when nothing is pending.
                check(status.isNull("pending")) { "fresh_incoming_pending_must_settle" }
                val projections = epochs.projections(grant, 100)!!
                // Photo events are incoming projections whose frame body holds photo content.
                // Application events are incoming projections that the application history
                // supports.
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

    /**
     * Carries what publishRetained needs from one verified scope.
     */
    private class Publication(
        val core: FreshReadinessCanonical.Core,
        val own: String,
        val offer: FreshCandidateStore.Offer,
        val ready: FreshCandidateStore.SavedReady?,
    )

    /**
     * Closing it closes the not-accepted permit.
     */
    private class NegativeCurrent(
        val grant: EpochDeviceMessages.Grant,
        val epochs: EpochDeviceMessages,
        val permit: FreshCutoverStore.NotAcceptedHandoff,
    ) : AutoCloseable {
        override fun close() = permit.close()
    }

    /**
     * Snapshot of the target channel for a negative delivery. The channel comes from the install
     * proposal's target.
     */
    class NegativeDelivery private constructor(
        private val original: OldRequest,
        val revision: Long,
        val channel: String,
        val lastEvent: String,
        val needsDrain: Boolean,
        val target: NegativeTarget?,
    ) {
        /**
         * Compares the request this snapshot was built from with the current one.
         */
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
        /**
         * Holds the claimed requests JSON, or null when only a settlement is held.
         */
        fun requests(): String? = wire
        fun settlement(): String? = result

        companion object {
            /**
             * Without a request claim, a settlement is required and is kept as a string. Otherwise
             * the epoch's claimed requests must match the claim on nine settle fields, the channel
             * id and the append wire.
             */
            internal fun retained(
                value: EpochDeviceMessages.RetainedPreparation,
                epochs: EpochDeviceMessages,
                grant: EpochDeviceMessages.Grant,
            ): NegativeTarget {
                val claim = value.request()
                val settlement = value.settlement()
                if (claim == null) {
                    check(settlement != null)
                    return NegativeTarget(null, settlement.toString())
                }
                val claimed = checkNotNull(epochs.requests(grant))
                val settle = claimed.getJSONObject("settle")
                val immutable = listOf(
                    "protocolVersion", "actorCounter", "eventId", "kind",
                    "epoch", "parentLastEvent", "memberBinding", "wireHash", "wireSize",
                )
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

    /**
     * Captured old-item request. The fingerprint hashes every part of the capture, so requireSame
     * detects any change between scopes.
     */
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
         * The body pairs the install request body as key with the identity envelope as input.
         */
        fun body(): String = JSONObject().put("key", JSONObject(install.body()))
            .put("input", JSONObject(identityJson)).toString()

        /** Fails unless every copied capture datum of [other] is identical. */
        fun requireSame(other: OldRequest) {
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
            if (p.binding().toString() != install.proposal().binding().toString() ||
                finalDigest != JSONObject(install.body()).getString("proposalDigest") ||
                item.key != itemKey || item.json().toString() != evidenceJson ||
                FreshCutoverStore.hash(adoption) != adoptionHash
            ) throw IllegalStateException("fresh_old_capture_changed")
        }

        companion object {
            /**
             * The adoption proof must equal the certificate's normalized UTF-8 bytes, and the
             * evidence source's account and device must both equal the install owner. The proof
             * bytes are wiped afterwards.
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
                    check(adoption.contentEquals(certificate.normalizedJson().toByteArray(Charsets.UTF_8))) {
                        "fresh_terminal_changed"
                    }
                    check(
                        selection.evidence.source.account == install.owner() &&
                            selection.evidence.source.device == install.owner()
                    ) { "fresh_source_changed" }
                    val identityEnvelope = FreshOldOutcomeEnvelope.identity(identity)
                    val evidenceJson = selection.evidence.json().toString()
                    // The fingerprint preimage is a labelled array of the install fingerprint, the
                    // certificate digest, the evidence, the nonce, the inventory and adoption
                    // digests, the identity envelope and the two source digests.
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

    /**
     * Closing it closes the retained old capture.
     */
    private class OldWork(
        val proposal: FreshCutoverStore.Proposal,
        val sources: Sources,
        val freeze: FreshCutoverStore,
        val request: OldRequest,
        val retained: FreshCutoverStore.OldCapture,
    ): AutoCloseable {
        override fun close() = retained.close()
    }


    /**
     * Result of sources(): the legacy catalog snapshot, the legacy entries and linked policies,
     * the merged sorted list, and the source and reference digests.
     */
    internal class Sources(
        val catalog: FreshLegacyCatalog.Snapshot,
        val legacy: List<FreshLegacyCatalog.Entry>,
        val linked: List<PrimaryDeviceMessages.Policy>,
        val all: List<FreshCutoverStore.Source>,
        val digest: String,
        val references: String,
    )
}
