/*
 * Applies one incoming ordinary non-media application frame to the local message store, inside a
 * write transaction the caller already holds, and records it so that repeated delivery of the same
 * event returns the saved receipt. apply decodes the frame into a Message and checks that the
 * sender is the owner or an admitted member. It then either confirms that an existing row with the
 * same client id matches field by field, or inserts a new row stamped with the epoch context.
 * Device receipts are applied next, and target receipt projections follow for messages from
 * others. The application is recorded with the event token last.
 */
package com.welrilio.messenger.mlslab

import android.content.ContentValues
import com.welrilio.messenger.data.EpochHistoryUnreadQuery
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.applyDeviceReceipt
import com.welrilio.messenger.data.applyDeviceReceiptProofs
import com.welrilio.messenger.data.authorizedDeviceReceipt
import com.welrilio.messenger.data.socialValue
import org.json.JSONObject

object EpochApplicationHistory {
    fun supports(frame: JSONObject): Boolean = EpochApplicationCodec.ordinaryNonMedia(frame)

    fun apply(
        database: MessageDatabase,
        owner: String,
        ordinary: FreshOrdinaryStore,
        proposal: FreshCutoverStore.Proposal,
        epochs: EpochDeviceMessages,
        grant: EpochDeviceMessages.Grant,
        eventId: String,
    ): EpochHistoryStore.Receipt {
        val tx = database.writableDatabase
        // The caller must already hold an open transaction on the writable database, and the
        // stored identity must equal owner, or this throws before anything is read or written.
        check(tx.inTransaction() && database.socialValue("identity") == owner) { "epoch_history_writer_required" }
        val store = ordinary.epochHistory()
        // An event that was already recorded returns its saved receipt with no further writes;
        // that receipt must be an application record.
        store.completed(epochs, grant, eventId)?.let {
            check(it.application())
            return it
        }
        val incoming = epochs.incomingApplication(grant, eventId)
        val frame = incoming.getJSONObject("value").getJSONObject("frame")
        check(supports(frame)) { "epoch_history_application_required" }
        // A grant whose policy has no conversation id throws here.
        val conversation = grant.policy.conversationId!!
        val message = message(owner, conversation, frame, System.currentTimeMillis())
        // Member account ids minus the owner, for example members {A, B, owner} give {A, B}; the
        // sender must be the owner or one of these.
        val admitted = grant.policy.members.map { it.accountId }.toSet() - owner
        check(message.senderDeviceId == owner || message.senderDeviceId in admitted)
        // True when a row with this client id already exists; such a row must belong to the same
        // conversation, otherwise this throws as a collision.
        val exact = tx.rawQuery(
            "SELECT conversation_id FROM messages WHERE client_id=?",
            arrayOf(message.clientId),
        ).use { cursor ->
            if (cursor.moveToFirst()) true.also {
                check(cursor.getString(0) == conversation) { "epoch_history_collision" }
            } else {
                false
            }
        }
        if (exact) {
            // Existing-row path: the frame must match what the store holds for this conversation,
            // and the stored row must agree on body, sender, direction and reply, edit and delete
            // targets, with neither failure flag set; creation time is not compared.
            store.requireSemanticMatch(conversation, frame)
            val stored = database.storedMessage(message.clientId, conversation) ?: error("epoch_history_collision")
            check(
                !stored.localProtectionFailed &&
            !stored.unverifiedLegacy &&
            stored.body == message.body &&
            stored.senderDeviceId == message.senderDeviceId &&
            stored.isOwn == message.isOwn &&
            stored.replyToClientMessageId == message.replyToClientMessageId &&
            stored.editOf == message.editOf &&
                stored.deleteOf == message.deleteOf,
            ) { "epoch_history_collision" }
        } else {
            // New-row path needs the conversation's e2ee scope key to be present.
            check(database.socialValue("e2ee-scope:$conversation") != null) { "epoch_history_local_protection_required" }
            check(database.insertIfAbsent(message)) { "epoch_history_collision" }
            val local = ContentValues().apply {
                put("epoch_context", grant.policy.contextId)
                put("wire_verified", 1)
            }
            // Exactly one row may change, the just-inserted one that still has no device context
            // and no server sequence; any other count throws.
            check(
                tx.update(
                    "messages",
                    local,
                    "client_id=? AND conversation_id=? AND device_context IS NULL AND server_sequence IS NULL",
                    arrayOf(message.clientId, conversation),
                ) == 1,
            ) { "epoch_history_collision" }
            // A newly visible incoming original brings the conversation back from local deletion and archive.
            if (
                tx.rawQuery(
                    "SELECT 1 FROM messages m WHERE client_id=? AND conversation_id=? AND locally_visible = 1 AND " +
                        "is_own = 0 AND is_control = 0 AND edit_of IS NULL AND delete_of IS NULL AND " +
                        "reaction_of IS NULL AND gesture_of IS NULL " +
                        EpochHistoryUnreadQuery.visibleOriginal,
                    arrayOf(message.clientId, conversation),
                ).use { it.moveToFirst() }
            ) {
                tx.delete(
                    "social_metadata",
                    "key IN (?, ?)",
                    arrayOf("deleted-local:$conversation", "archive:$conversation"),
                )
            }
        }
        // Both paths re-read the row, which must be device-authenticated before receipts are
        // applied.
        val stored = checkNotNull(database.storedMessage(message.clientId, conversation))
        check(stored.deviceAuthenticated && !stored.localProtectionFailed) { "epoch_history_collision" }
        database.applyDeviceReceipt(owner, stored, admitted)
        database.applyDeviceReceiptProofs(conversation, owner, admitted, true)
        // Target histories are projected only when an authorized receipt exists and the message
        // came from another account.
        authorizedDeviceReceipt(owner, stored, admitted)?.let { receipt ->
            if (!stored.isOwn) {
                ordinary.acceptedTargetHistories(proposal, epochs, grant, receipt.messages).forEach {
                    EpochTargetReceiptProjection.apply(database, it, admitted)
                }
            }
        }
        // exact tells the record whether the row was confirmed or newly inserted.
        return store.recordApplication(
            epochs,
            grant,
            eventId,
            incoming.getString("token"),
            exact,
        )
    }

    /**
     * Example for the creation time: with now = 1,000,000 and meta createdAt = 2,000,000, the
     * result is capped to 1,300,000; with no meta it is now, but a meta that lacks createdAt
     * throws.
     */
    internal fun message(owner: String, conversation: String, frame: JSONObject, now: Long): Message {
        check(supports(frame)) { "epoch_history_application_required" }
        val meta = frame.optJSONObject("meta")
        return Message(
            clientId = frame.getString("id"),
            body = frame.getString("body"),
            // Sender-supplied creation time is capped at five minutes past now.
            createdAtMillis = meta?.getLong("createdAt")?.coerceAtMost(now + 5L * 60L * 1000L) ?: now,
            status = MessageStatus.SENT,
            senderDeviceId = frame.getString("senderAccount"),
            isOwn = frame.getString("senderAccount") == owner,
            replyToClientMessageId = meta.optional("replyTo"),
            conversationId = conversation,
            editOf = meta.optional("editOf"),
            deleteOf = meta.optional("deleteOf"),
        )
    }

    /**
     * Returns null when there is no object or the field is absent or JSON null.
     */
    private fun JSONObject?.optional(name: String): String? =
        if (this == null || isNull(name)) null else getString(name)
}
