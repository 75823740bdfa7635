package com.welrilio.messenger.network

import android.database.Cursor
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.optionalString
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import java.nio.charset.StandardCharsets
import org.json.JSONObject

// This file is an excerpt of class DirectEncryption. It holds the code that seals and opens
// call frames, recovers receipts for outgoing messages, and validates incoming direct messages.
// Members used here that are declared in other parts of the class:
//   private fun bytes(s: String): ByteArray
//   private fun b64(b: ByteArray): String
//   private fun un64(s: String): ByteArray
//   private fun local(id: String): JSONObject?
//   private fun scope(c: JSONObject): String?
//   private fun store(c: JSONObject): CryptoStore
//   private fun peer(c: JSONObject): String
//   private fun agreement(c: JSONObject): ByteArray
//   private fun blocked(message: String): TransportException
//   private fun identityChecked(id: String, c: JSONObject): JSONObject
//   private fun ready(id: String): JSONObject
//   private fun callBinding(c: JSONObject, callId: String, signalId: String, kind: String, sender: String, recipient: String): ByteArray
//   private fun callSlot(callId: String, signalId: String): String
class DirectEncryption(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String,
    private val request: (String, String, String?) -> String
) {

    fun sealCall(conversationId: String, callId: String, signalId: String, kind: String, data: String): JSONObject {
        require(data.toByteArray(StandardCharsets.UTF_8).size <= 12_000 && kind in setOf("offer", "answer", "end", "reject", "restart_offer", "restart_answer", "restart_request"))
        val conversation = ready(conversationId)
        val recipient = peer(conversation)
        val binding = callBinding(conversation, callId, signalId, kind, owner, recipient)
        val slot = callSlot(callId, signalId)
        val frame = JSONObject()
            .put("type", "shumim-audio-call-v2")
            .put("server", server.trimEnd(*charArrayOf()))
            .put("conversationId", conversationId)
            .put("contextId", conversation.getString("contextId"))
            .put("contactRevision", conversation.getLong("contactRevision"))
            .put("sender", owner)
            .put("recipient", peer(conversation))
            .put("callId", callId)
            .put("signalId", signalId)
            .put("kind", kind)
            .put("data", data)
            .put("createdAt", System.currentTimeMillis())
        val sealed = forSocialIdentity(database, owner) {
            FreshOrdinaryFence.requireOldSendAllowed(database, owner, conversationId)
            store(conversation).use { engine ->
                // A resent signal keeps the creation time of the frame sealed first.
                engine.sent(slot, null)?.toString(StandardCharsets.UTF_8)?.let {
                    frame.put("createdAt", JSONObject(it).getLong("createdAt"))
                }
                engine.sealCall(slot, binding, bytes(frame.toString()))
            }
        }
        return JSONObject().put("version", 2).put("contextId", conversation.getString("contextId")).put("ciphertext", b64(sealed))
    }

    fun openCall(conversationId: String, callId: String, signalId: String, kind: String, sender: String, envelope: JSONObject): JSONObject {
        val conversation = ready(conversationId)
        if (envelope.optInt("version") != 2) {
            throw TransportException(uiText(R.string.copy_9a87c10627e1, "Для звонка обновите shumIM на обоих телефонах"), false, false, "call_protocol_upgrade_required")
        }
        check(sender == peer(conversation) && envelope.length() == 3 && envelope.getString("contextId") == conversation.getString("contextId"))
        val binding = callBinding(conversation, callId, signalId, kind, sender, owner)
        val plain = store(conversation).use { engine ->
            val slot = callSlot(callId, signalId)
            engine.openCall(slot, binding, un64(envelope.getString("ciphertext"))) { candidate ->
                val frame = JSONObject(candidate.toString(StandardCharsets.UTF_8))
                frame.getString("type") == "shumim-audio-call-v2" &&
                    frame.getString("server") == server.trimEnd(*charArrayOf()) &&
                    frame.getString("conversationId") == conversationId &&
                    frame.getString("contextId") == conversation.getString("contextId") &&
                    frame.getLong("contactRevision") == conversation.getLong("contactRevision") &&
                    frame.getString("sender") == sender &&
                    frame.getString("recipient") == owner &&
                    frame.getString("callId") == callId &&
                    frame.getString("signalId") == signalId &&
                    frame.getString("kind") == kind &&
                    frame.getString("data").length <= 40_000
            }
        }
        return JSONObject(String(plain, StandardCharsets.UTF_8))
    }

    fun recoveredReceipt(message: Message, alwaysReadServer: Boolean = false): SendReceipt? {
        val conversation = ready(message.conversationId)
        if (database.takeFreshOutgoing(message.clientId, message.conversationId) && !alwaysReadServer) return null
        if (!alwaysReadServer && store(conversation).use { it.sent(message.clientId, null) } != null) return null
        val response = request(
            "GET",
            "/v2/direct/${message.conversationId}/outgoing/${message.clientId}",
            null
        )
        val remote = JSONObject(response).optJSONObject("message") ?: return null
        check(remote.getString("clientMessageId") == message.clientId && remote.getString("senderDeviceId") == owner && remote.getString("conversationId") == message.conversationId)
        val verified = remote.getLong("sequence").let {
            RemoteMessage(it, message.clientId, owner, remote.getString("payload"), 0L, replyToClientMessageId = optionalString(remote, "replyToClientMessageId"), payloadType = remote.getString("payloadType"), editOf = optionalString(remote, "editOf"), deleteOf = optionalString(remote, "deleteOf"))
        }.let { current ->
        if (current.payloadType == "prototype-plaintext") {
            // Legacy plaintext must predate the cutover and must not have been sealed in any known context.
            check(current.sequence > 0 && current.sequence <= conversation.getLong("cutoverSequence"))
            val contexts = mutableListOf(conversation)
            database.readableDatabase.rawQuery(
                "SELECT value FROM social_metadata WHERE key LIKE ?",
                arrayOf("e2ee-history:${message.conversationId}:%")
            ).use { result: Cursor -> while (result.moveToNext()) contexts += JSONObject(result.getString(0)) }
            contexts.forEach { retained ->
                store(retained).use { check(it.sent(message.clientId, null) == null) }
            }
            current
        } else incoming(message.conversationId, current)
        }
        check(verified.payload == message.body && verified.replyToClientMessageId == message.replyToClientMessageId &&
            verified.editOf == message.editOf && verified.deleteOf == message.deleteOf)
        if (verified.protectionScope != null) database.markWireVerified(message.clientId, message.conversationId)
        return SendReceipt(remote.getLong("sequence"))
    }

    fun incoming(conversationId: String, remote: RemoteMessage): RemoteMessage {
        return incomingValidated(conversationId, remote) { true }
    }

    private fun incomingValidated(conversationId: String, remote: RemoteMessage, requireOuterMutations: Boolean = true, acceptFrame: (JSONObject) -> Boolean): RemoteMessage {
        check(requireOuterMutations || remote.sequence == 0L && remote.editOf == null && remote.deleteOf == null && remote.senderDeviceId != owner)
        var active = local(conversationId) ?: throw blocked(uiText(R.string.copy_451a2eadcda1, "Сначала настройте защиту"))
        active = identityChecked(conversationId, active)
        if (remote.payloadType == "prototype-plaintext") {
            check(remote.editOf == null && remote.deleteOf == null && remote.sequence > 0 && remote.sequence <= active.getLong("cutoverSequence"))
            database.storedMessage(remote.clientMessageId, conversationId)?.let { existing ->
                check(existing.serverSequence == remote.sequence && existing.unverifiedLegacy && !existing.localProtectionFailed && existing.body == remote.payload &&
                    existing.replyToClientMessageId == remote.replyToClientMessageId &&
                    existing.isOwn == (remote.senderDeviceId == owner))
            }
            return remote.copy(protectionScope = null)
        }
        check(remote.payloadType == "" && remote.replyToClientMessageId == null)
        val envelope = JSONObject(remote.payload)
        check(envelope.length() == 3 && envelope.getInt("version") == 1)
        val contextId = envelope.getString("contextId")
        if (active.getString("contextId") != contextId) {
            // Messages sealed in an earlier context are opened with that retained context.
            val history = socialValue(database, "e2ee-history:$conversationId:$contextId")
                ?: throw blocked(uiText(R.string.copy_6bd8f6d2d5be, "Неизвестный прежний контекст"))
            active = identityChecked(conversationId, JSONObject(history))
        }
        check(active.getString("contextId") == contextId)
        store(active).use { check(active.getBoolean("ready") && it.trusted(agreement(active))) }
        val ciphertext = un64(envelope.getString("ciphertext"))
        val stored = database.storedMessage(remote.clientMessageId, conversationId)
        fun accept(candidate: ByteArray): Boolean {
            val frame = JSONObject(String(candidate, StandardCharsets.UTF_8))
            return acceptFrame(frame) && frame.getInt("version") == 1 && frame.getString("server") == server.trimEnd(*charArrayOf()) && frame.getString("conversationId") == conversationId && frame.getString("contextId") == active.getString("contextId") &&
                frame.getLong("contactRevision") == active.getLong("contactRevision") &&
                (!requireOuterMutations || optionalString(frame, "edit") == remote.editOf && optionalString(frame, "delete") == remote.deleteOf) &&
                frame.getString("") == remote.clientMessageId && frame.getString("sender") == remote.senderDeviceId &&
                frame.getString("recipient") == (if (remote.senderDeviceId == owner) peer(active) else owner) &&
                remote.senderDeviceId in setOf(owner, peer(active)) && StructuredContent.read(frame).isNotBlank() && StructuredContent.read(frame).length <= 4000 &&
                (stored == null || (!stored.localProtectionFailed &&
                    StructuredContent.matchesStored(frame, stored.body) &&
                    stored.replyToClientMessageId == optionalString(frame, "reply") &&
                    stored.editOf == optionalString(frame, "edit") &&
                    stored.deleteOf == optionalString(frame, "delete") &&
                    stored.isOwn == (remote.senderDeviceId == owner)))
        }
        val plain = store(active).use { engine ->
            if (remote.senderDeviceId == owner) {
                val retained = requireNotNull(engine.sent(remote.clientMessageId, ciphertext))
                check(accept(retained))
                engine.delivered(remote.clientMessageId)
                retained
            } else engine.receiveChecked(remote.clientMessageId, ciphertext, ::accept)
        }
        val frame = JSONObject(String(plain, StandardCharsets.UTF_8))
        return remote.copy(
            payload = StructuredContent.read(frame),
            replyToClientMessageId = optionalString(frame, "reply"),
            protectionScope = scope(active),
            editOf = optionalString(frame, "edit"),
            deleteOf = optionalString(frame, "delete")
        )
    }

}
