package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.network.AndroidBrowserLinkStore
import com.welrilio.messenger.network.BrowserFreshCurrentAuthority
import com.welrilio.messenger.network.DirectEncryption
import org.json.JSONArray
import org.json.JSONObject

internal class FreshAndroidCoordinator(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val accountStore: AndroidBrowserLinkStore,
    private val authority: BrowserFreshCurrentAuthority,
) {
    val account get() = accountStore.freshCoordinatorStore()

    fun proposal(current: BrowserFreshCurrentAuthority.Current): FreshCutoverStore.Proposal {
        val report = current.coreJson()
        val target = report.getJSONObject("target")
        return FreshCutoverStore.Proposal(target.getString("conversationId"), report.getString("proposalId"), target.getString("contextId"), current.core.digest, report.getString("proposalCounter").toLong(), report.getString("previousRouteGeneration").toLong(), current.policy.selfId, current.policy.selfId, current.core.canonical())
    }

    private fun messages(current: BrowserFreshCurrentAuthority.Current) = account.messages(current.journal()) { current.recheck() }

    private fun sources(current: BrowserFreshCurrentAuthority.Current, p: FreshCutoverStore.Proposal): Sources {
        current.recheck(); val sealed = FreshLegacyCatalog.inspect(database.applicationContext); val legacy = sealed.forConversation(encryption.serverIdentity.trimEnd(*charArrayOf()), p.account, p.conversation)
        val primary = messages(current); val policies = primary.freshRetainedPolicies(p.account, p.conversation); val sources = (legacy.map { it.source() } + policies.map { primary.freshSource(it) }).sortedBy { it.key }
        check(sources.size <= 64 && sources.map { it.key }.distinct().size == sources.size) { "fresh_sources_changed" }; val canonical = JSONArray(); sources.forEach { canonical.put(it.canonical()) }; val digest = hash(canonical.toString())
        return Sources(sealed, legacy, policies, sources, digest, references(p, sealed, policies))
    }

    // Digest of every stored reference to the conversation's body protections and device contexts; each one must still resolve.
    fun references(p: FreshCutoverStore.Proposal, catalog: FreshLegacyCatalog.Snapshot, linked: List<PrimaryDeviceMessages.Policy>): String {
        check(database.writableDatabase.inTransaction()) { "fresh_ordinary_writer_required" }; val protections = sortedSetOf<String>(); val contexts = sortedSetOf<String>(); val contacts = JSONArray()
        database.readableDatabase.rawQuery("SELECT DISTINCT body_protection,device_context FROM messages WHERE conversation_id=?", arrayOf(p.conversation)).use {
            var rows = 0
            while (it.moveToNext()) { check(++rows<=4096) { "fresh_reference_limit" }; if (!it.isNull(0)) protections += it.getString(0); if (!it.isNull(1)) contexts += it.getString(1) }
        }
        database.readableDatabase.rawQuery("SELECT key,value FROM social_metadata WHERE key=? OR key LIKE ? OR key=? OR key LIKE ? OR key=? OR key=? ORDER BY key", arrayOf("e2ee:${p.conversation}","e2ee-history:${p.conversation}:%","g-e2ee:${p.conversation}","g-e2ee-history:${p.conversation}:%","e2ee-scope:${p.conversation}","device-chat:${p.conversation}")).use {
            var rows = 0
            while (it.moveToNext()) {
                check(++rows<=512) { "fresh_reference_limit" }; val key = it.getString(0); val value = it.getString(1); check(value.length<=65536) { "fresh_reference_limit" }; contacts.put(JSONArray().put(key).put(value))
                when { key.startsWith("e2ee-scope:") -> protections += value; key.startsWith("device-chat:") -> contexts += value; else -> { val row = JSONObject(value); check(row.getString("conversationId")==p.conversation) { "fresh_reference_changed" }; val context = row.getString("contextId"); check(catalog.forConversation(encryption.serverIdentity.trimEnd(*charArrayOf()), p.account, p.conversation).any { it.context==context }) { "fresh_source_reference_missing" }
                }}
            }
        }
        val encrypted = protections.map(::hash); catalog.requireReferenced(p.account, encrypted); contexts.forEach { context -> check(linked.any { it.contextId==context }) { "fresh_linked_reference_missing" } }
        return hash(JSONArray().put("shumim-fresh-ordinary-references-v1").put(p.account).put(p.conversation).put(JSONArray(encrypted.sorted())).put(JSONArray(contexts.toList())).put(contacts).toString())
    }

    internal fun requireAbortNetworkBoundary() = requireNetworkBoundary()

    fun captureAbortRequest(owner: String, origin: String, journal: ByteArray, conversation: String): FreshAbortRequest {
        val writable = database.writableDatabase; writable.beginTransaction(); return try {
            check(socialValue(database,"identity") == owner) { "fresh_account_changed" };
            val request = account.freshAbortRequest(journal, owner, origin, conversation)
            val checkpoint = account.freshOrdinary(writable, owner, origin).require(request.proposal)
            requirePreFreezeOrdinary(request, checkpoint)
            check(socialValue(database,"identity") == owner) { "fresh_account_changed" }; writable.setTransactionSuccessful(); request
        } finally { writable.endTransaction() }
    }

    fun requirePreFreezeOrdinary(request: FreshAbortRequest, checkpoint: FreshOrdinaryStore.Checkpoint) {
        if (!request.isPreFreeze) return; val expected = request.preFreezeCapture()
        check(checkpoint.sourceDigest == expected.sourceDigest && checkpoint.referencesDigest == expected.referencesDigest && checkpoint.nonce == null && (checkpoint.phase == "PREPARING" || (expected.phase == "ABORTED" && checkpoint.phase == "ABORTED"))) { "fresh_prefreeze_ordinary_changed" }
    }
}
