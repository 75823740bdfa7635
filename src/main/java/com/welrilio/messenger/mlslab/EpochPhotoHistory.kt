/*
 * Applies one incoming photo message from an epoch history grant to the local message store,
 * inside a transaction the caller must already hold, and returns the history receipt. If the
 * history store already has a receipt for the event, that receipt is returned unchanged. Otherwise
 * the photo frame is captured and tied to the grant's conversation. A row that already exists must
 * match the frame exactly. For a new message, the downloaded file is decrypted and validated, then
 * the message is inserted and marked wire-verified with the photo channel. Both paths finish by
 * applying device receipt proofs and recording the result.
 */
package com.welrilio.messenger.mlslab

import android.content.ContentValues
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.applyDeviceReceiptProofs
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.ProtectedAttachment
import org.json.JSONObject

object EpochPhotoHistory {
    fun apply(
        database: MessageDatabase,
        owner: String,
        origin: String,
        history: EpochHistoryStore,
        epochs: EpochDeviceMessages,
        grant: EpochDeviceMessages.Grant,
        eventId: String
    ): EpochHistoryStore.Receipt {
        val db = database.writableDatabase
        check((db.inTransaction() && database.socialValue("identity") == owner)) { "epoch_history_writer_required" }
        // Replaying a completed event returns its stored receipt without touching any message
        // rows; that receipt must report application() false.
        history.completed(epochs, grant, eventId)?.let {
            check(!it.application())
            return it
        }
        val photo = EpochIncomingPhoto.capture(origin, epochs, grant, eventId)
        val frame = photo.frame()
        val meta = frame.optJSONObject("meta")
        val conversation = grant.policy.conversationId
        val id = frame.getString("id")
        val sender = frame.getString("senderAccount")
        val own = sender == owner
        check(photo.photo.conversationId == conversation && photo.photo.messageId == id && photo.photo.sender == sender)
        val replyTo = meta.optional("replyTo")
        val editOf = meta.optional("editOf")
        val deleteOf = meta.optional("deleteOf")
        // Only original photos are accepted here; frames that edit or delete an earlier message
        // are refused.
        check(editOf == null && deleteOf == null) { "epoch_history_photo_original_required" }
        // A missing row yields false, while the same client id under another conversation aborts
        // as a collision.
        val existing = db.rawQuery(
            "SELECT conversation_id FROM messages WHERE client_id=?",
            arrayOf(id)
        ).use {
            when {
                !it.moveToFirst() -> false
                it.getString(0) != conversation -> error("epoch_history_collision")
                else -> true
            }
        }
        if (existing) {
            // An existing row must match the frame field by field and already be protected and
            // wire-verified, so replaying an event cannot alter a stored message.
            history.requireSemanticMatch(conversation, frame)
            val row = database.storedMessage(id, conversation)
                ?: error("epoch_history_collision")
            check(
                !row.localProtectionFailed &&
                    !row.unverifiedLegacy &&
                    row.body == frame.getString("body") &&
                    row.senderDeviceId == sender &&
                    row.isOwn == own &&
                    row.replyToClientMessageId == replyTo &&
                    row.editOf == editOf &&
                    row.deleteOf == deleteOf
            ) { "epoch_history_collision" }
            db.rawQuery(
                "SELECT body_protection,wire_verified FROM messages WHERE client_id=?",
                arrayOf(id)
            ).use {
                check(it.moveToFirst() && !it.isNull(0) && it.getInt(1) == 1) { "epoch_history_collision" }
            }
        }
        if (!existing) {
            check(photo.received) { "epoch_history_file_pending" }
            val cipher = PhotoFiles(database.applicationContext, owner, origin)
                .bytes(photo.photo as ProtectedAttachment)
            // Both buffers are zeroed in finally blocks, so they are wiped even when decryption or
            // validation throws.
            val plain = try {
                photo.photo.decrypt(origin, cipher)
            } finally {
                cipher.fill(0)
            }
            try {
                photo.photo.validatePlain(plain)
            } finally {
                plain.fill(0)
            }
            // Capturing again and requiring the same state guards against the photo record
            // changing while the file was decrypted.
            photo.requireSame(EpochIncomingPhoto.capture(origin, epochs, grant, eventId))
            check(database.socialValue("e2ee-scope:$conversation") != null) {
                "epoch_history_local_protection_required"
            }
            val received = System.currentTimeMillis()
            // The sender's timestamp may be at most five minutes ahead of the local clock.
            val createdAt = meta?.getLong("createdAt")?.coerceAtMost(received + 300_000L) ?: received
            check(
                database.insertIfAbsent(
                    Message(
                        clientId = id,
                        body = frame.getString("body"),
                        createdAtMillis = createdAt,
                        status = MessageStatus.SENT,
                        senderDeviceId = sender,
                        isOwn = own,
                        null,
                        replyToClientMessageId = replyTo,
                        conversationId = conversation
                    )
                )
            ) { "epoch_history_collision" }
            // Exactly one row must be updated: the freshly inserted row, which still has no device
            // context or server sequence.
            check(
                db.update(
                    "messages",
                    ContentValues().apply {
                        put("epoch_context", photo.channel)
                        put("wire_verified", 1)
                    },
                    "client_id=? AND conversation_id=? AND device_context IS NULL AND server_sequence IS NULL",
                    arrayOf(id, conversation)
                ) == 1
            ) { "epoch_history_collision" }
            database.finishMediaWork(id)
            // A photo from another member clears this conversation's local deleted and archive
            // markers.
            if (!own) {
                db.delete(
                    "social_metadata",
                    "key IN (?, ?)",
                    arrayOf("deleted-local:$conversation", "archive:$conversation")
                )
            }
        }
        // Receipt proofs are applied for every policy member except the owner.
        database.applyDeviceReceiptProofs(
            conversation,
            owner,
            grant.policy.members.map { it.accountId }.toSet() - owner,
            true,
        )
        // The existing flag tells the store whether this call inserted the row or only confirmed
        // one that was already there.
        return history.record(epochs, grant, eventId, photo.token, existing)
    }

    /**
     * Returns null for a null object and for a missing or JSON-null field.
     */
    private fun JSONObject?.optional(name: String): String? = takeIf { it?.isNull(name) == false }
        ?.getString(name)
}
