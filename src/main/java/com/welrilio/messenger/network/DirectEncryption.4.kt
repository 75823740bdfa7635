package com.welrilio.messenger.network

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import org.json.JSONObject

// This part of DirectEncryption holds the browser device trust, roster and policy operations,
// which read and store trust state and apply policies.
// Members used here and declared in other parts:
// internal val browserGroups: GroupEncryption
// private fun bytes(s: String): ByteArray
// private fun un64(s: String): ByteArray
// private fun store(c: JSONObject): CryptoStore
// private fun peer(c: JSONObject): String
// private fun peerKey(c: JSONObject): String?
// private fun browserContext(id: String, accountServer: String): JSONObject
// private fun browserContactPin(id: String, accountServer: String, c: JSONObject): BrowserContactTrust.Pin
internal class DirectEncryption(private val database: MessageDatabase, private val server: String, private val owner: String) {
    private fun browserLegacyTrustKey(accountServer: String, c: JSONObject) = "browser-contact:${
        BrowserDeviceRoster.hash(bytes(accountServer))
    }:${peer(c)}"
    /**
     * Extends the legacy key with context id, contact revision and a hash of the peer key, so a
     * change in any of them starts a fresh trust record. checkNotNull throws when the context has
     * no peer key.
     */
    private fun browserTrustKey(accountServer: String, c: JSONObject) =
        "${browserLegacyTrustKey(accountServer, c)}:${c.getString("contextId")}:${c.getLong("contactRevision")}:${
            BrowserDeviceRoster.hash(un64(checkNotNull(peerKey(c))))
        }"

    /**
     * Prefers the current key. The legacy record is returned only if its signed anchor matches the
     * current pin on all six fields; otherwise the result is null, as if no trust were saved.
     * Nothing is rewritten here.
     */
    private fun browserTrustSaved(id: String, accountServer: String, c: JSONObject): String? {
        socialValue(database, browserTrustKey(accountServer, c))?.let { return it }
        val old = socialValue(database, browserLegacyTrustKey(accountServer, c)) ?: return null
        val anchor = BrowserAccountBridge.Signed.parse(JSONObject(old).getJSONObject("anchor")).body
        val pin = browserContactPin(id, accountServer, c)
        val migratable = anchor.run {
            server == pin.server && conversationId == pin.conversationId &&
                contextId == pin.contextId && contactRevision == pin.contactRevision &&
                accountId == pin.accountId && conversationKey == pin.conversationKey
        }
        return old.takeIf { migratable }
    }

    private fun browserVerifier(crypto: CryptoStore) = BrowserVerifier(crypto)

    internal fun acceptBrowserDevices(
        id: String,
        accountServer: String,
        bridge: BrowserAccountBridge.Signed?,
        updates: List<BrowserDeviceRoster.Signed>,
        now: Long,
    ): List<BrowserDeviceRoster.Device> = forSocialIdentity(database, owner) {
        val context = browserContext(id, accountServer)
        val storageKey = browserTrustKey(accountServer, context)
        store(context).use { crypto ->
            val saved = browserTrustSaved(id, accountServer, context)?.let(::JSONObject)
            BrowserContactTrust.accept(
                saved,
                browserContactPin(id, accountServer, context),
                bridge,
                updates,
                browserVerifier(crypto),
            ).let { trust -> trust.active(now).also { putSocialValue(database, storageKey, trust.json().toString()) } }
        }
    }

    internal fun browserDevices(id: String, accountServer: String, now: Long): List<BrowserDeviceRoster.Device> = forSocialIdentity(database, owner) {
        val context = browserContext(id, accountServer)
        // Fails with contact_device_trust_missing when no trust is stored or the legacy record
        // does not match.
        val saved = JSONObject(checkNotNull(browserTrustSaved(id, accountServer, context)) { "contact_device_trust_missing" })
        store(context).use { crypto ->
            BrowserContactTrust.read(saved, browserContactPin(id, accountServer, context), browserVerifier(crypto)).active(now)
        }
    }

    internal fun browserDeviceCheckpoint(id: String, accountServer: String): Long? = forSocialIdentity(database, owner) {
        val context = browserContext(id, accountServer)
        // Returns null when no trust is stored; otherwise the generation of the trusted head
        // roster.
        val saved = browserTrustSaved(id, accountServer, context) ?: return@forSocialIdentity null
        store(context).use { crypto ->
            BrowserContactTrust.read(JSONObject(saved), browserContactPin(id, accountServer, context), browserVerifier(crypto)).head.body.generation
        }
    }

    internal fun prepareSelfChat(own: BrowserDeviceRoster): String = forSocialIdentity(database, owner) {
        // The roster must belong to this owner and resolve to this encryption server.
        check(own.accountId == owner && own.server.encryptionServerIdentity("com.welrilio.messenger.acceptance") == server)
        val pin = BrowserSelfChat.pin(own.server, owner, own.rootKey)
        val id = pin.getString("conversationId")
        val scope = "shumim-notes-v1|$server|$owner|${pin.getString("contextId")}|$id"
        // The scope is fixed on first preparation. A later pin that derives a different scope
        // fails with self_chat_protection_changed instead of switching the store.
        val previous = socialValue(database, "e2ee-scope:$id")
        if (previous != null) check(previous == scope) { "self_chat_protection_changed" }
        CryptoStore(database.applicationContext, scope).use { crypto ->
            if (previous == null) crypto.ensureIdentity(bytes(owner)) else crypto.publicKey()
        }
        putSocialValue(database, "e2ee-scope:$id", scope)
        putSocialValue(database, "device-self-chat", pin.toString())
        database.protectPending(id, scope)
        val old = socialSnapshot(database)
        if (old != null) {
            // With a snapshot present, the self conversation for this id must already be in it, or
            // this throws.
            val next = checkNotNull(old.conversations.firstOrNull { it.isSelf() && it.conversationId == id })
            database.upsertDirectConversations(listOf(RemoteDirectConversation(id, checkNotNull(next.peer), 0, null)))
        }
        id
    }

    private fun selfPin(id: String): JSONObject? {
        val saved = socialValue(database, "device-self-chat")?.let(::JSONObject) ?: return null
        // A stored pin for another conversation counts as unprepared, and callers turn that into
        // self_chat_not_prepared.
        if (saved.optString("conversationId") != id) return null
        check(saved.getString("server").encryptionServerIdentity("com.welrilio.messenger.acceptance") == server && saved.getString("accountId") == owner)
        val pin = BrowserSelfChat.pin(saved.getString("server"), owner, saved.getString("rootKey"))
        // The saved pin must equal the pin rebuilt from its own fields, and the scope must already
        // be recorded; otherwise this fails with wrong_self_context.
        check(pin.toString() == saved.toString() && socialValue(database, "e2ee-scope:$id") != null) { "wrong_self_context" }
        return pin
    }

    internal fun <T> withFreshCurrentRosters(
        d: BrowserDeviceContext,
        own: BrowserDeviceRoster.Signed,
        until: Long,
        action: (List<BrowserDeviceRoster>, PrimaryDeviceMessages.Policy) -> T,
    ): T = forSocialIdentity(database, owner) {
        check(own.body.accountId == owner && own.body.server == d.server)
        // Version 2 is the self chat, 3 a group, and every other version uses stored contact
        // trust.
        when (d.version) {
            2 -> checkNotNull(selfPin(d.conversationId)) { "self_chat_not_prepared" }.let { pin ->
                check(pin.getString("rootKey") == own.body.rootKey)
                action(listOf(own.body), d.authorizeSelf(owner, own.body, until))
            }
            3 -> browserGroups.browserAuthority.pin(d.conversationId, d.server, own).let { pin ->
                action(pin.members.map { it.roster.body }, d.authorizeGroup(owner, pin, until))
            }
            else -> {
                val context = browserContext(d.conversationId, d.server)
                val trustPin = browserContactPin(d.conversationId, d.server, context)
                val saved = JSONObject(checkNotNull(browserTrustSaved(d.conversationId, d.server, context)))
                store(context).use { crypto ->
                    val current = BrowserContactTrust.read(saved, trustPin, browserVerifier(crypto)).head.body
                    // Rosters are passed as own first, then the peer's current head.
                    action(listOf(own.body, current), d.authorize(owner, trustPin, own.body, current, until))
                }
            }
        }
    }

    internal fun <T> withBrowserDevicePolicy(
        descriptor: BrowserDeviceContext,
        own: BrowserDeviceRoster,
        retainUntil: Long,
        timing: BrowserTiming? = null,
        action: (PrimaryDeviceMessages.Policy) -> T,
    ): T = forSocialIdentity(database, owner) {
        if (descriptor.version == 2) {
            val pin = checkNotNull(selfPin(descriptor.conversationId)) { "self_chat_not_prepared" }
            check(pin.getString("rootKey") == own.rootKey)
            action(descriptor.authorizeSelf(owner, own, retainUntil))
        } else {
            val context = browserContext(descriptor.conversationId, descriptor.server)
            val trustPin = browserContactPin(descriptor.conversationId, descriptor.server, context)
            val saved = JSONObject(checkNotNull(browserTrustSaved(descriptor.conversationId, descriptor.server, context)) { "contact_device_trust_missing" })
            store(context).use { crypto ->
                val phase = BrowserTiming.Phase.PEER_TRUST_READ
                val span = timing?.begin(phase)
                val trust = try {
                    BrowserContactTrust.read(saved, trustPin, browserVerifier(crypto))
                } finally {
                    timing?.end(span)
                }
                action(descriptor.authorize(owner, trustPin, own, trust.head.body, retainUntil))
            }
        }
    }

    internal fun <T> withBrowserBacklogPolicy(
        d: BrowserDeviceContext,
        own: BrowserDeviceRoster.Signed,
        retainUntil: Long,
        proof: JSONObject,
        verifier: BrowserContactTrust.Verifier,
        action: (PrimaryDeviceMessages.Policy) -> T,
    ): T = forSocialIdentity(database, owner) {
        when (d.version) {
            2 -> selfPin(d.conversationId)?.let { pin ->
                check(pin.getString("rootKey") == own.body.rootKey)
                d.authorizeSelf(owner, own.body, retainUntil)
            } ?: error("self_chat_not_prepared")
            // Backlog group authority is pinned with the given proof and verifier, unlike the
            // current-roster path.
            3 -> d.authorizeGroup(owner, browserGroups.browserAuthority.pin(d.conversationId, d.server, own, proof, verifier), retainUntil)
            else -> {
                val context = browserContext(d.conversationId, d.server)
                val trustPin = browserContactPin(d.conversationId, d.server, context)
                val saved = checkNotNull(browserTrustSaved(d.conversationId, d.server, context)) { "contact_device_trust_missing" }
                store(context).use { crypto ->
                    val current = BrowserContactTrust.read(JSONObject(saved), trustPin, browserVerifier(crypto)).head.body
                    d.authorize(owner, trustPin, own.body, current, retainUntil)
                }
            }
        }.let(action)
    }

}
