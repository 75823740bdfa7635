package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class DirectEncryption(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String,
) {
    private fun <T> withBrowserBacklogPolicy(
        context: BrowserDeviceContext,
        signed: BrowserDeviceRoster.Signed,
        function: (PrimaryDeviceMessages.Policy) -> T,
        expiresAt: Long,
        json: JSONObject,
        verifier: BrowserContactTrust.Verifier,
    ): T {
        if (context.version == 3) {
            val authority = browserGroups.browserAuthority
            val pin = authority.pin(context.conversationId, context.server, signed)
            val roster = pin.members.associate { it.accountId to it.roster.body }
            val authorized = context.rebase(roster).authorizeGroup(owner, pin, expiresAt)
            val policy = context.readOnlyBacklog(owner, authorized, roster, json, verifier)
            return function(policy)
        }
        if (context.version == 2) {
            val pin = checkNotNull(selfPin(context.conversationId))
            check(pin.getString("rootKey") == signed.body.rootKey)
            val roster = mapOf(owner to signed.body)
            val authorized = context.rebase(roster).authorizeSelf(owner, signed.body, expiresAt)
            val policy = context.readOnlyBacklog(owner, authorized, roster, json, verifier)
            return function(policy)
        }
        val c = browserContext(context.conversationId, context.server)
        val trust = browserContactPin(context.conversationId, context.server, c)
        val saved = JSONObject(checkNotNull(browserTrustSaved(context.conversationId, context.server, c)))
        return store(c).use { store ->
            val head = BrowserContactTrust.read(
                saved,
                trust,
                browserVerifier(store),
            ).head
            val roster = mapOf(owner to signed.body, head.body.accountId to head.body)
            val authorized = context.rebase(roster).authorize(
                owner,
                trust,
                signed.body,
                head.body,
                expiresAt,
            )
            val policy = context.readOnlyBacklog(owner, authorized, roster, json, verifier)
            function(policy)
        }
    }

    internal fun browserContextProposal(
        id: String,
        accountServer: String,
        own: BrowserDeviceRoster,
    ): BrowserDeviceContext = forSocialIdentity(database, owner) {
        val self = selfPin(id)
        if (self != null) {
            check(
                accountServer == self.getString("server") &&
                    self.getString("rootKey") == own.rootKey &&
                    own.accountId == owner,
            )
            return@forSocialIdentity BrowserDeviceContext(
                JSONObject().put("version", 2)
                    .put("server", accountServer).put("conversationId", id)
                    .put("legacyContextId", self.getString("contextId"))
                    .put("contextId", UUID.randomUUID().toString())
                    .put("contactRevision", 1)
                    .put(
                        "accounts", JSONArray().put(
                            JSONObject().put("", owner)
                                .put("generation", own.generation).put("digest", own.digest),
                        ),
                    ).put("leaderDeviceId", owner),
            )
        }
        val c = browserContext(id, accountServer)
        val trust = browserContactPin(id, accountServer, c)
        val root = JSONObject(checkNotNull(browserTrustSaved(id, accountServer, c)) { "contact_device_trust_missing" })
        store(c).use {
            val head = BrowserContactTrust.read(root, trust, browserVerifier(it)).head
            val accounts = listOf(own, head.body).sortedBy { it.accountId }
            BrowserDeviceContext(
                JSONObject().put("version", 1)
                    .put("server", accountServer).put("conversationId", id)
                    .put("legacyContextId", trust.contextId)
                    .put("contextId", UUID.randomUUID().toString())
                    .put("contactRevision", trust.contactRevision)
                    .put("accounts", JSONArray(accounts.map { JSONObject().put("", it.accountId).put("generation", it.generation).put("digest", it.digest) }))
                    .put("leaderDeviceId", owner),
            ).also {
                it.authorize(owner, trust, own, head.body, System.currentTimeMillis() + 60_000)
            }
        }
    }

    internal fun <T> withBrowserContextContinuity(
        d: BrowserDeviceContext,
        action: () -> T,
    ): T = forSocialIdentity(database, owner) {
        if (d.version == 3) {
            browserGroups.browserAuthority.continuity(d)
            return@forSocialIdentity action()
        }
        if (d.version == 2) {
            val pin = checkNotNull(selfPin(d.conversationId))
            check(
                d.server == pin.getString("server") && d.legacyContextId == pin.getString("contextId") &&
                    d.contactRevision == 1L,
            )
            return@forSocialIdentity action()
        }
        val c = browserContext(d.conversationId, d.server)
        check(c.getString("contextId") == d.legacyContextId && c.getLong("contactRevision") == d.contactRevision) { "wrong_contact_context" }
        browserDevices(d.conversationId, d.server, System.currentTimeMillis())
        action()
    }

    internal fun browserContactGrant(
        id: String,
        accountServer: String,
        controller: BrowserLinkController,
        deviceId: String,
        challenge: String,
        now: Long,
    ): BrowserContactGrant.Signed = forSocialIdentity(database, owner) {
        val c = browserContext(id, accountServer)
        check(controller.owner == owner && controller.server == accountServer) {
            "account_roster_mismatch"
        }
        val trust = browserContactPin(id, accountServer, c)
        val saved = JSONObject(checkNotNull(browserTrustSaved(id, accountServer, c)) { "contact_device_trust_missing" })
        store(c).use {
            controller.contactGrant(
                trust,
                BrowserContactTrust.read(saved, trust, browserVerifier(it)).head,
                deviceId,
                challenge,
                now,
            )
        }
    }

    fun uploadContext(message: Message): String {
        val c = ready(message.conversationId)
        return c.getString("contextId")
    }

    fun delivered(message: Message) {
        val c = ready(message.conversationId)
        store(c).use { it.delivered(message.clientId) }
    }

    fun outgoing(message: Message): JSONObject {
        database.takeFreshOutgoing(
            message.clientId,
            message.conversationId,
        )
        if (message.localProtectionFailed) throw blocked(
            uiText(R.string.copy_f0284b0fc78f, "Локальный текст недоступен"),
        )
        if (message.body.length > 4000) throw TransportException(
            uiText(R.string.copy_8c6ad269d6c3, "Сообщение слишком длинное"),
            false, false, "encrypted_message_too_large", null, null, true,
        )
        val c = ready(message.conversationId)
        check(message.sendRevision == c.getLong("contactRevision"))
        val envelope = JSONObject().put("version", 1).put("server", server.trimEnd(*charArrayOf())).put("conversationId", message.conversationId).put("contextId", c.getString("contextId"))
            .put("contactRevision", message.sendRevision!!).put("", message.clientId).put("sender", owner).put("recipient", peer(c))
        StructuredContent.write(envelope, message.body)
        message.replyToClientMessageId?.let { envelope.put("reply", it) }
        message.editOf?.let { envelope.put("edit", it) }
        message.deleteOf?.let { envelope.put("delete", it) }
        val ciphertext = try {
            forSocialIdentity(database, owner) {
                FreshOrdinaryFence.requireOldSendAllowed(
                    database,
                    owner,
                    message.conversationId,
                )
                store(c).use {
                    it.send(
                        message.clientId,
                        bytes(
                            envelope.toString(),
                        ),
                    )
                }
            }
        } catch (e: CryptoStore.SendWindowFullException) {
            save(message.conversationId, "e2ee-error", "После отменённых отправок нужно восстановить защиту. Переписка сохранена")
            save(message.conversationId, "e2ee-recovery-needed", "1")
            throw blocked(
                uiText(
                    R.string.copy_51aa0d99cf3d,
                    "Восстанови защиту после отменённых отправок",
                ),
            )
        }
        database.markWireVerified(message.clientId, message.conversationId)
        return JSONObject().put("version", 1).put("contextId", c.getString("contextId")).put("ciphertext", b64(ciphertext))
    }

    private fun callBinding(c: JSONObject, callId: String, signalId: String, kind: String, sender: String, recipient: String): ByteArray {
        check(UUID.fromString(callId).toString() == callId && UUID.fromString(signalId).toString() == signalId)
        require(kind in setOf("offer", "answer", "end", "reject", "restart_offer", "restart_answer", "restart_request"))
        return bytes(JSONArray(listOf("messenger-audio-call-v2", server.trimEnd(*charArrayOf()), c.getString("conversationId"), c.getString("contextId"), c.getLong("contactRevision"), sender, recipient, callId, signalId, kind)).toString())
    }

    fun callProtectionReady(id: String, contextId: String? = null): Boolean = runCatching {
        val c = ready(id)
        contextId == null || c.getString("contextId") == contextId
    }.getOrDefault(false)

    private fun callSlot(callId: String, signalId: String): String = "call_v2_" + Photo.digest(bytes("$callId:$signalId")).take(56)
}
