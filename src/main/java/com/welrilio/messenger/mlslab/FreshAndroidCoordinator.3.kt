package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.HttpMessageTransport
import java.util.Base64
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

final class FreshAndroidCoordinator(private val database: MessageDatabase, private val authority: BrowserFreshCurrentAuthority) {
    /**
     * The parked queue is captured against the inventory ids currently prepared, so parked
     * messages are checked for this inventory only.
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

    fun prepareLeader(core: String, capabilities: String, packages: Map<String, ByteArray>): FreshCandidateStore.Offer =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            verifiedParked(p, sources, ordinary, prepared)
            // Sources are rechecked after the offer is built, so the offer is returned only if the
            // captured sources still match.
            account.freshCandidates(prepared).prepareLeader(p, core, packages).also { recheckSources(current, p, sources) }
        }

    fun prepareReceiver(core: String, capabilities: String, offer: String, welcome: ByteArray): FreshCandidateStore.Offer =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            verifiedParked(p, sources, ordinary, prepared)
            account.freshCandidates(prepared).prepareReceiver(p, core, offer, welcome).also { recheckSources(current, p, sources) }
        }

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
            // The status read before binding or sealing is kept only to sequence the source
            // recheck; the sealed or verified inventory is what is returned.
            status.also { recheckSources(current, p, sources) }; result
        }

    fun beginCurrentObservation(core: String, capabilities: String): FreshCurrentReferences.Request =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest)
            val status = prepared.verifyInventory(p)
            FreshCurrentReferences.begin(p, current.core, current.journal(), status.revision)
        }

    fun ready(core: String, capabilities: String, request: FreshCurrentReferences.Request, observation: String): JSONObject {
        // The observation is turned into references before the readiness authority is entered, so
        // a malformed observation fails without opening it.
        val references = FreshCurrentReferences.complete(request, observation)
        return authority.withReadinessCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest)
            account.freshCandidates(prepared).ready(p, core, references).also {
                // Readiness is acknowledged with the hash of the returned JSON, after inventory is
                // verified once more.
                val status = prepared.verifyInventory(p); ordinary.acknowledgeReady(p, status, hash(it.toString())); recheckSources(current, p, sources)
            }
        }
    }

    fun resumeReady(core: String, capabilities: String): FreshCandidateStore.SavedReady =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest)
            val store = account.freshCandidates(prepared); val ready = store.savedReady(p, core); val status = prepared.verifyInventory(p)
            // Saved readiness is valid only for the exact inventory revision it was recorded
            // against.
            if (status.revision != ready.inventoryRevision) throw IllegalStateException("fresh_saved_ready_changed")
            // The saved readiness is read a second time and must still match after
            // acknowledgement.
            ordinary.acknowledgeReady(p, status, ready.readinessDigest); ready.requireSame(store.savedReady(p, core)); recheckSources(current, p, sources); ready
        }

    /**
     * Steps run in this order, each under its own authority call; cancellation is checked between
     * them, so a cancelled run stops at a step boundary.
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

    private fun publication(core: String, capabilities: String): Publication =
        authority.withCurrent(core, capabilities) { current ->
            val p = proposal(current); val sources = sources(current, p); val ordinary = ordinary(p, current); val prepared = engine(p, current, sources, ordinary)
            val parked = verifiedParked(p, sources, ordinary, prepared)
            prepared.requireParkedCheckpoint(p, parked.parkedRevision, parked.count, parked.digest)
            val store = account.freshCandidates(prepared); val ready = store.retainedReady(p, core); val offer = store.existing(p, core); recheckSources(current, p, sources)
            Publication(current.core, p.device, offer, ready)
        }

    private fun publicationKey(core: FreshReadinessCanonical.Core, digest: String?): JSONObject {
        val object_ = JSONObject(core.normalizedJson())
        return JSONObject().put("conversationId", object_.getJSONObject("target").getString("conversationId")).put("proposalId", object_.getString("proposalId")).put("proposalCounter", object_.getString("proposalCounter")).put("coreDigest", core.digest).put("proposalDigest", digest ?: JSONObject.NULL)
    }

    /**
     * Both the local database and the account store are checked.
     */
    private fun requireNetworkBoundary() { if (database.writableDatabase.inTransaction()) throw IllegalStateException("fresh_network_inside_transaction"); account.requireOutsideTransaction() }

    /**
     * Every network request in this method is preceded by requireNetworkBoundary, so no HTTP call
     * runs while the local database or the account store holds an open transaction.
     */
    suspend fun publishRetained(core: String, capabilities: String, http: HttpMessageTransport): String {
        currentCoroutineContext().ensureActive(); requireNetworkBoundary(); val publication = publication(core, capabilities)
        val normalized = JSONObject(publication.core.normalizedJson()); val server = normalized.getString("server")
        val leader = normalized.getJSONObject("target").getString("leaderDeviceId") == publication.own
        // The leader publishes under a key whose proposalDigest is JSON null; a receiver keys on
        // the offer digest it is answering.
        val key = publicationKey(publication.core, if (leader) null else publication.offer.digest)
        // With no retained readiness, the current state is observed on the server and readiness is
        // recorded first; the readiness resumed below then comes from that step.
        if (publication.ready == null) {
            val request = beginCurrentObservation(core, capabilities); requireNetworkBoundary()
            val raw = http.freshReadyRequest(server, HttpMessageTransport.FreshReadyOperation.OBSERVE, JSONObject().put("key", key).put("request", JSONObject(request.body())).toString())
            currentCoroutineContext().ensureActive(); val observed = FreshPreparationEnvelope.observed(raw, publication.core, publication.own, publication.offer)
            currentCoroutineContext().ensureActive(); ready(core, observed.capabilities, request, observed.observation)
        }
        // When readiness was already retained, the freshly resumed copy must match it exactly.
        currentCoroutineContext().ensureActive(); val ready = resumeReady(core, capabilities); publication.ready?.requireSame(ready)
        // Readiness must belong to the same offer the publication captured, or a different
        // candidate would be published.
        if (ready.proposalDigest() != publication.offer.digest) throw IllegalStateException("fresh_candidate_changed")
        // A second resume confirms nothing changed before the network call.
        currentCoroutineContext().ensureActive(); ready.requireSame(resumeReady(core, capabilities)); requireNetworkBoundary()
        val raw = if (leader) {
            val welcome = ready.welcome()
            // The welcome copy is wiped once the offer is sent.
            try {
                http.freshReadyRequest(server, HttpMessageTransport.FreshReadyOperation.OFFER, JSONObject().put("key", key).put("input", JSONObject().put("offer", ready.offer()).put("welcome", Base64.getEncoder().encodeToString(welcome)).put("readiness", ready.readiness())).toString())
            } finally { welcome.fill(0) }
        } else http.freshReadyRequest(server, HttpMessageTransport.FreshReadyOperation.READY, JSONObject().put("key", key).put("input", ready.readiness()).toString())
        currentCoroutineContext().ensureActive()
        // Leader and receiver responses are checked against different envelopes: offered against
        // the offer, ready against the saved readiness.
        if (leader) FreshPreparationEnvelope.offered(raw, publication.core, publication.offer) else FreshPreparationEnvelope.ready(raw, publication.core, publication.own, ready)
        // Readiness is resumed again after the response so a local change during the request fails
        // instead of returning a stale digest.
        ready.requireSame(resumeReady(core, capabilities)); return ready.proposalDigest()
    }

    private class Publication(val core: FreshReadinessCanonical.Core, val own: String, val offer: FreshCandidateStore.Offer, val ready: FreshCandidateStore.SavedReady?)
}
