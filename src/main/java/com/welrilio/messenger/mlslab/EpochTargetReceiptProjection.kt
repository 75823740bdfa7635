/*
 * Raises device delivery and read flags on one of the owner's own messages, based on receipts from
 * other readers. It returns without writing when there is no proof or reader, or when the message
 * is missing or not an eligible own original. Its stored protection value and status are also
 * checked, and the proof must match a canonical frame rebuilt from the local row. Only then is the
 * highest receipt stage taken and written.
 */
package com.welrilio.messenger.mlslab

import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.ReadReceipt
import com.welrilio.messenger.data.socialValue
import org.json.JSONArray
import org.json.JSONObject

object EpochTargetReceiptProjection {
    fun apply(database: MessageDatabase, proof: FreshOrdinaryStore.AcceptedTargetHistory?, readers: Set<String>) {
        if (proof == null || readers.isEmpty()) return
        val db = database.writableDatabase
        check(db.inTransaction() && database.socialValue("identity") == proof.owner) {
            "fresh_target_history_writer_required"
        }
        // The owner never counts as a reader, and capping readers at 100 keeps the IN list
        // bounded.
        check(!readers.contains(proof.owner) && readers.size <= 100)
        val message = database.storedMessage(proof.id, proof.conversation) ?: return
        if (!message.isOwn || message.localProtectionFailed || message.unverifiedLegacy ||
            message.senderDeviceId != null && message.senderDeviceId != proof.owner ||
            message.editOf != null || message.deleteOf != null || ReadReceipt.from(message) != null) return
        // The body_protection value is reused in the proof match and in the UPDATE filter, so only
        // the row as read here can change.
        val trust = db.rawQuery(
            "SELECT body_protection,wire_verified,status FROM messages WHERE client_id=? AND conversation_id=?",
            arrayOf(proof.id, proof.conversation)
        ).use {
            if (!it.moveToFirst() || it.isNull(0) || it.getInt(1) != 1 ||
                it.getString(2) !in setOf("SENT", "DELIVERED", "READ")
            ) return
            it.getString(0)
        }
        if (!proof.matchesLocal(proof.owner, message.conversationId, message.clientId, trust, localFrame(proof.owner, message))) return
        // One placeholder per reader; with three readers the arguments are conversation, id, then
        // the three reader ids.
        val placeholders = readers.joinToString(",") { "?" }
        val stage = db.rawQuery(
            "SELECT MAX(stage) FROM device_message_receipts WHERE conversation_id=? AND message_id=? AND reader_id IN ($placeholders) AND stage IN (1,2)",
            (listOf(proof.conversation, proof.id) + readers).toTypedArray()
        ).use {
            check(it.moveToFirst())
            // MAX over no matching receipts still returns one row holding NULL, which means
            // nothing to apply.
            if (it.isNull(0)) return
            it.getInt(0)
        }
        // Delivered is always set. Stage 2 raises read to 1, and MAX keeps an earlier read when
        // the stage is 1. The WHERE clause repeats the eligibility checks.
        db.execSQL(
            "UPDATE messages SET device_delivered=1,device_read=MAX(device_read,?) WHERE client_id=? AND conversation_id=? AND body_protection=? AND wire_verified=1 AND is_own=1 AND (sender_device_id IS NULL OR sender_device_id=?) AND status IN ('SENT','DELIVERED','READ') AND edit_of IS NULL AND delete_of IS NULL AND is_control=0",
            arrayOf<Any>(if (stage == 2) 1 else 0, proof.id, proof.conversation, trust, proof.owner)
        )
    }

    /**
     * Field order is fixed, and JSON null fills absent optional fields so positions never shift;
     * sendRevision is written as a string.
     */
    internal fun localFrame(owner: String, message: Message): String = JSONArray()
        .put(owner)
        .put(message.conversationId)
        .put(message.clientId)
        .put(message.body)
        .put(message.replyToClientMessageId ?: JSONObject.NULL)
        .put(message.editOf ?: JSONObject.NULL)
        .put(message.deleteOf ?: JSONObject.NULL)
        .put(message.createdAtMillis)
        .put(message.sendRevision?.toString() ?: JSONObject.NULL)
        .toString()
}
