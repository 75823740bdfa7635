/*
 * Projects a browser device context's message history into the local message store, and binds,
 * moves and tracks receipts for own messages sent through such contexts.
 * projectDeviceMessagesResult reads a page of engine history after a per-context cursor, adds this
 * context's pending own rows, and checks each one against the conversation state. It then inserts
 * or verifies the rows, stamps them with the context, applies receipts and queues read receipts
 * for newly visible incoming messages. claimDeviceMessage binds a freshly reserved own message to
 * a context. moveUnacceptedDeviceMessage rebinds one to another context and records a device-moved
 * key, which projection later honours instead of raising a collision. These functions share state
 * through social_metadata keys (device-projection, device-context, device-chat, device-moved,
 * device-accepted, fresh-outgoing) and through the device_message_receipts table.
 */
package com.welrilio.messenger.data

import android.content.ContentValues
import com.welrilio.messenger.mlslab.DeviceClientCapabilities
import com.welrilio.messenger.mlslab.GroupMembershipAction
import com.welrilio.messenger.mlslab.PersonalContactNote
import com.welrilio.messenger.mlslab.PersonalContactNoteAction
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import com.welrilio.messenger.network.BrowserDeviceContextState
import java.util.UUID
import org.json.JSONObject

/**
 * Keeps only the "another pass needed" flag; passing a null target means no message can match it,
 * so the acceptance flag is discarded.
 */
internal fun MessageDatabase.projectDeviceMessages(
    owner: String, state: BrowserDeviceContextState, engine: PrimaryDeviceMessages,
    policy: PrimaryDeviceMessages.Policy
): Boolean = projectDeviceMessagesResult(owner, state, engine, policy, null).first

/**
 * Imports one page of browser device history, together with this context's pending own rows,
 * into the local store. Returns whether another pass is needed and whether [target] was accepted.
 */
internal fun MessageDatabase.projectDeviceMessagesResult(
    owner: String, state: BrowserDeviceContextState, engine: PrimaryDeviceMessages,
    policy: PrimaryDeviceMessages.Policy, target: String?
): Pair<Boolean, Boolean> = forSocialIdentity(owner) {
    val descriptor = state.descriptor
    val conversation = socialConversation(descriptor.conversationId)
        ?: throw IllegalStateException("Required value was null.")
    // Version 3 descriptors are groups, whose send revision is stored negated; for example,
    // contactRevision 7 gives -7 for version 3 and 7 otherwise.
    val revision = if (descriptor.version == 3) -descriptor.contactRevision
    else descriptor.contactRevision
    // The descriptor's group flag must agree with the conversation, and hidden or non-sendable
    // conversations are rejected before anything is written.
    if ((descriptor.version == 3) != conversation.isGroup || conversation.hidden || !conversation.canSend) {
        throw IllegalStateException("Check failed.")
    }
    // For groups the generation in the stored g-e2ee JSON must equal contactRevision; for direct
    // chats the conversation's sendRevision must equal it instead.
    if (conversation.isGroup) {
        val group = socialValue("g-e2ee:${descriptor.conversationId}")
            ?: throw IllegalStateException("Required value was null.")
        if (JSONObject(group).getLong("generation") != descriptor.contactRevision) {
            throw IllegalStateException("Check failed.")
        }
    } else if (conversation.sendRevision != descriptor.contactRevision) {
        throw IllegalStateException("Check failed.")
    }
    // Peers are the policy's member accounts minus the owner; they limit who may send and whose
    // receipts count.
    val peers = policy.members.map { it.accountId }.toSet() - owner
    if (socialValue("e2ee-scope:${descriptor.conversationId}") == null) {
        throw IllegalStateException("Check failed.")
    }
    val projectionKey = "device-projection:${descriptor.contextId}"
    // The cursor is the revision of the last record imported for this context, starting at 0 when
    // nothing is stored.
    val cursor = socialValue(projectionKey)?.toLong() ?: 0L
    val records = engine.historyAfter(policy, cursor, 100)
    // Pending own rows of this context are decoded independently of the history page.
    val pendingIds = readableDatabase.rawQuery(
        "SELECT client_id FROM messages WHERE device_context = ? AND status = 'PENDING'" +
            " AND is_own = 1 AND locally_visible = 1 LIMIT 128",
        arrayOf(descriptor.contextId)
    ).use { rows -> buildList { while (rows.moveToNext()) add(rows.getString(0)) } }
    // Pending ids that the engine cannot resolve for this policy are silently dropped.
    val pendingRecords = buildList {
        pendingIds.forEach { id ->
            val selected = engine.stored(policy, id)
            if (selected != null) add(selected)
        }
    }
    val reservedTime = System.currentTimeMillis()
    val storedTime = readableDatabase.rawQuery(
        "SELECT COALESCE(MAX(created_at),0) FROM messages WHERE conversation_id = ?",
        arrayOf(descriptor.conversationId)
    ).use { it.moveToFirst(); it.getLong(0) }
    // Records without their own timestamp get strictly increasing times after every existing row;
    // for example, now 1000 and latest row 1500 give 1501, then 1502.
    var nextTime = maxOf(reservedTime, storedTime + 1)
    val received = ArrayList<String>()
    var acceptedPrimary = false
    // distinctBy keeps the first occurrence, so a history record wins over the same id found among
    // pending rows.
    for (message in (records + pendingRecords).distinctBy { it.id }) {
        // One message from an account outside owner and peers aborts the whole pass.
        if (message.senderAccount != owner && message.senderAccount !in peers) {
            throw IllegalStateException("Check failed.")
        }
        // Membership and personal-note actions are handed to their own appliers and never stored
        // as chat rows.
        val groupAction = GroupMembershipAction.parse(message.body)
        if (groupAction != null) {
            applyBrowserGroupMembership(owner, state, message, policy)
            continue
        }
        val personalAction = PersonalContactNoteAction.parse(message.body)
        if (personalAction != null) {
            applyBrowserPersonalNoteAction(owner, state, message, policy)
            continue
        }
        // Plain personal notes and capability announcements are skipped without being stored.
        if (PersonalContactNote.parse(message.body) != null ||
            DeviceClientCapabilities.version(message.body) != 0
        ) continue
        val own = message.senderAccount == owner
        // The lookup spans all conversations, so an id already used in another conversation is a
        // collision.
        val existing = readableDatabase.rawQuery(
            "SELECT conversation_id,device_context FROM messages WHERE client_id = ?",
            arrayOf(message.id)
        ).use { if (it.moveToFirst()) it.getString(0) to (if (it.isNull(1)) null else it.getString(1)) else null }
        if (existing != null && existing.first != descriptor.conversationId)
            throw IllegalStateException("device_message_collision")
        val stored = storedMessage(message.id, descriptor.conversationId)
        // An already stored row must match the record field by field; any difference throws
        // instead of overwriting.
        if (stored != null && (stored.localProtectionFailed || stored.unverifiedLegacy || stored.body != message.body ||
                stored.isOwn != own || stored.senderDeviceId != message.senderAccount ||
                stored.replyToClientMessageId != message.replyTo ||
                stored.editOf != message.editOf || stored.deleteOf != message.deleteOf)) {
            throw IllegalStateException("device_message_collision")
        }
        if (existing?.second != null && existing.second != descriptor.contextId) {
            // A row bound to another context is only acceptable as an own pending message
            // that was recorded as moved from this context to that one.
            if (stored == null || !own || message.direction != "outgoing" ||
                message.status != "pending" ||
                socialValue("device-moved:${descriptor.contextId}:${message.id}") != existing.second
            ) throw IllegalStateException("device_message_collision")
            // A moved row is left as is, with no context stamp, receipt or acceptance recorded
            // from this context.
            continue
        }
        // Every status other than "pending", including "accepted", is stored as SENT.
        val status = if (message.status == "pending") MessageStatus.PENDING else MessageStatus.SENT
        val insertedNow: Boolean
        val createdAt: Long
        if (stored == null) {
            insertedNow = true
            val recordedAt = message.createdAt
            if (recordedAt != null) {
                // Timestamps are capped at five minutes into the future.
                createdAt = recordedAt.coerceAtMost(System.currentTimeMillis() + 5 * 60_000)
            } else {
                // Post-increment hands out the current value and reserves the next one for the
                // following untimed record.
                createdAt = nextTime++
            }
            // A failed insert is treated as a conflict, because the existence checks above found
            // no row.
            if (!insertIfAbsent(
                    Message(
                        message.id, message.body, createdAt, status, message.senderAccount, own,
                        replyToClientMessageId = message.replyTo, conversationId = descriptor.conversationId,
                        sendRevision = revision, editOf = message.editOf, deleteOf = message.deleteOf
                    )
                )
            ) throw IllegalStateException("Check failed.")
        } else insertedNow = false
        // Runs for new and already stored rows alike, so the second pass over a message still
        // stamps its context and marks it wire verified.
        writableDatabase.update(
            "messages",
            ContentValues().apply {
                put("device_context", descriptor.contextId); put("wire_verified", 1)
            },
            "client_id = ? AND conversation_id = ?",
            arrayOf(message.id, descriptor.conversationId)
        )
        // Clears any fresh-outgoing reservation, since the row is now bound to a context.
        writableDatabase.delete(
            "social_metadata", "key = ?",
            arrayOf("fresh-outgoing:${message.id}")
        )
        if (insertedNow) {
            // Only rows inserted in this pass qualify: incoming, non-control, not an edit, delete,
            // reaction or gesture, not a gesture-inbox entry, and not removed by a qualifying
            // delete row.
            val nowVisible = readableDatabase.rawQuery(
                "SELECT 1 FROM messages m WHERE client_id = ? AND conversation_id = ?" +
                    " AND locally_visible = 1 AND is_own = 0 AND is_control = 0" +
                    " AND edit_of IS NULL AND delete_of IS NULL AND reaction_of IS NULL" +
                    " AND gesture_of IS NULL AND NOT EXISTS (SELECT 1 FROM social_metadata s" +
                    " WHERE s.key = 'gesture-inbox:' || m.client_id AND s.value = m.conversation_id)" +
                    " AND NOT EXISTS (SELECT 1 FROM messages d WHERE d.conversation_id = m.conversation_id" +
                    " AND d.delete_of = m.client_id AND d.edit_of IS NULL AND d.locally_visible = 1" +
                    " AND d.is_own = m.is_own AND d.sender_device_id = m.sender_device_id" +
                    " AND d.wire_verified = 1 AND (d.server_sequence IS NOT NULL OR d.nearby_received = 1 OR d.device_context IS NOT NULL) AND (d.server_sequence IS NULL OR" +
                    " d.server_sequence > m.server_sequence OR" +
                    " (m.server_sequence IS NULL AND m.nearby_received = 1 AND m.wire_verified = 1) OR" +
                    " (m.device_context IS NOT NULL AND d.device_context IS NOT NULL" +
                    " AND m.wire_verified = 1)))",
                arrayOf(message.id, descriptor.conversationId)
            ).use { it.moveToFirst() }
            // A newly visible incoming message queues a read receipt and lifts the conversation's
            // local-deletion and archive markers.
            if (nowVisible) {
                received += message.id
                writableDatabase.delete(
                    "social_metadata", "key IN (?, ?)",
                    arrayOf("deleted-local:${descriptor.conversationId}", "archive:${descriptor.conversationId}")
                )
            }
        }
        // Re-reads the row so the receipt logic sees the device_context and wire_verified values
        // just written.
        val storedAfter = storedMessage(message.id, descriptor.conversationId)
            ?: throw IllegalStateException("Required value was null.")
        applyDeviceReceipt(owner, storedAfter, peers)
        // Own SENT rows record the accepting context; acceptedPrimary turns true only for the
        // target id with status "accepted" and every policy field matching the descriptor.
        if (own && status == MessageStatus.SENT) {
            putSocialValue("device-accepted:${message.id}", descriptor.contextId)
            markDeviceSent(message.id, descriptor.contextId)
            acceptedPrimary = acceptedPrimary || target == message.id &&
                message.direction == "outgoing" && message.status == "accepted" &&
                message.senderDevice == policy.selfId && policy.selfId == owner &&
                policy.contextId == descriptor.contextId && policy.conversationId == descriptor.conversationId &&
                policy.digest == descriptor.digest
        }
    }
    // A full backfill page also requests another pass.
    val ownReceiptsAdvanced =
        backfillOwnDeviceReads(descriptor.conversationId, owner)
    applyDeviceReceiptProofs(descriptor.conversationId, owner, peers)
    // Receipts are batched 50 ids per message; for example, 120 newly visible ids produce three
    // pending receipts of 50, 50 and 20, each routed through the device only.
    for (ids in received.chunked(50)) {
        val receipt = Message(
            UUID.randomUUID().toString(), ReadReceipt(ids, true).body(), System.currentTimeMillis(),
            MessageStatus.PENDING, owner, sendRevision = revision,
            conversationId = descriptor.conversationId
        )
        if (!insertIfAbsent(receipt)) throw IllegalStateException("Check failed.")
        rememberDeliveryRoute(receipt, MessageDeliveryRoute.DEVICE_REQUIRED)
    }
    // The descriptor and retention time are rewritten on every pass, even when no records arrived.
    putSocialValue("device-context:${descriptor.contextId}", JSONObject()
        .put("descriptor", descriptor.json()).put("retainUntil", state.retainUntil).toString())
    // Only writable contexts become the conversation's active device chat.
    if (state.writable) {
        putSocialValue("device-chat:${descriptor.conversationId}", descriptor.contextId)
    }
    // The history cursor only advances when this page returned records.
    if (records.isNotEmpty()) putSocialValue(projectionKey, records.last().revision.toString())
    // A page of exactly 100 records may have more behind it, so another pass is requested.
    Pair(records.size == 100 || ownReceiptsAdvanced, acceptedPrimary)
}

/**
 * Returns null both when no row has this id and when the row has no context.
 */
internal fun MessageDatabase.deviceMessageContext(id: String): String? =
    readableDatabase.rawQuery(
        "SELECT device_context FROM messages WHERE client_id = ?", arrayOf(id)
    ).use { rows -> if (rows.moveToFirst() && !rows.isNull(0)) rows.getString(0) else null }

/** Binds a freshly reserved own message to the device context and clears its reservation. */
internal fun MessageDatabase.claimDeviceMessage(
    owner: String, message: Message, state: BrowserDeviceContextState
): Boolean = forSocialIdentity(owner) {
    val stored = storedMessage(message.clientId, message.conversationId)
        ?: throw IllegalStateException("Required value was null.")
    // The stored row must be own, unsequenced, and unchanged in body and references, with a sender
    // that is null or the owner; message.sendRevision must match the descriptor's derived
    // revision.
    if (!stored.isOwn || stored.senderDeviceId != null && stored.senderDeviceId != owner ||
        stored.body != message.body || stored.localProtectionFailed || stored.serverSequence != null ||
        stored.replyToClientMessageId != message.replyToClientMessageId ||
        stored.editOf != message.editOf || stored.deleteOf != message.deleteOf ||
        message.sendRevision != if (state.descriptor.version == 3) -state.descriptor.contactRevision else state.descriptor.contactRevision
    ) throw IllegalStateException("Check failed.")
    deviceMessageContext(message.clientId)?.let { context ->
        // Already bound: only the same context is accepted.
        if (context != state.descriptor.contextId) throw IllegalStateException("Check failed.")
        return@forSocialIdentity true
    }
    // Without a fresh-outgoing reservation for this conversation, the message is not claimed and
    // nothing changes; this check follows the context check so a repeated claim after binding
    // still returns true.
    if (socialValue("fresh-outgoing:${message.clientId}") != message.conversationId) return@forSocialIdentity false
    if (socialValue("e2ee-scope:${message.conversationId}") == null) {
        throw IllegalStateException("Check failed.")
    }
    // Sets the sender to the owner, which projection later compares with the record's sender
    // account.
    writableDatabase.update(
        "messages",
        ContentValues().apply {
            put("device_context", state.descriptor.contextId)
            put("sender_device_id", owner)
        },
        "client_id = ?",
        arrayOf(message.clientId)
    )
    putSocialValue(
        "device-context:${state.descriptor.contextId}",
        JSONObject().put("descriptor", state.descriptor.json()).put("retainUntil", state.retainUntil).toString()
    )
    // Once the reservation is removed, later calls rely on the bound-context check above.
    writableDatabase.delete(
        "social_metadata", "key = ?",
        arrayOf("fresh-outgoing:${message.clientId}")
    )
    true
}

internal fun MessageDatabase.moveUnacceptedDeviceMessage(
    owner: String, message: Message, previous: String, next: BrowserDeviceContextState
): Unit = forSocialIdentity(owner) {
    // The target context must be ready and writable, must differ from the previous one and must
    // belong to the same conversation.
    if (!next.ready || !next.writable || next.descriptor.contextId == previous ||
        next.descriptor.conversationId != message.conversationId
    ) throw IllegalStateException("Check failed.")
    val stored = storedMessage(message.clientId, message.conversationId)
        ?: throw IllegalStateException("Required value was null.")
    // Only own, unsequenced and not yet accepted messages currently bound to the previous context
    // may move, and their stored sendRevision must fit the next descriptor.
    if (!stored.isOwn || stored.body != message.body || stored.localProtectionFailed ||
        stored.serverSequence != null ||
        stored.sendRevision != (if (next.descriptor.version == 3) -next.descriptor.contactRevision else next.descriptor.contactRevision) ||
        socialValue("device-accepted:${message.clientId}") != null ||
        deviceMessageContext(message.clientId) != previous
    ) throw IllegalStateException("Check failed.")
    // The update also requires the previous context, so exactly one row must change or the move is
    // rejected.
    val moved = writableDatabase.update(
        "messages", ContentValues().apply { put("device_context", next.descriptor.contextId) },
        "client_id = ? AND device_context = ?", arrayOf(message.clientId, previous)
    )
    if (moved != 1) throw IllegalStateException("Check failed.")
    // Record the move and repoint earlier moves of this message that targeted the previous context.
    putSocialValue("device-moved:$previous:${message.clientId}", next.descriptor.contextId)
    // Repointing keeps chains resolvable; moving A to B and then B to C sets device-moved:B to C
    // and rewrites device-moved:A from B to C, so projecting A still accepts the row bound to C.
    writableDatabase.update(
        "social_metadata",
        ContentValues().apply { put("value", next.descriptor.contextId) },
        "key LIKE ? AND value = ?",
        arrayOf("device-moved:%:${message.clientId}", previous)
    )
    putSocialValue("device-context:${next.descriptor.contextId}", JSONObject()
        .put("descriptor", next.descriptor.json()).put("retainUntil", next.retainUntil).toString())
    // The conversation's active device chat follows the message to the new context.
    putSocialValue("device-chat:${message.conversationId}", next.descriptor.contextId)
}

internal fun MessageDatabase.applyDeviceReceipt(
    owner: String, message: Message, readers: Set<String>
) {
    // Nothing is recorded unless authorizedDeviceReceipt yields a receipt and the carrying message
    // has a sender device, which becomes the reader.
    val receipt = authorizedDeviceReceipt(owner, message, readers) ?: return
    val reader = message.senderDeviceId ?: return
    // Stage 1 means delivered and stage 2 means read; INSERT OR IGNORE keeps any existing row for
    // the same message and reader.
    receipt.messages.forEach { clientId ->
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO device_message_receipts(conversation_id,message_id,reader_id,stage) VALUES(?,?,?,?)",
            arrayOf<Any>(message.conversationId, clientId, reader, if (receipt.delivered) 1 else 2)
        )
        // A read receipt upgrades an existing row; a delivery receipt never lowers a read.
        if (!receipt.delivered) writableDatabase.execSQL(
            "UPDATE device_message_receipts SET stage = 2 WHERE conversation_id = ? AND message_id = ? AND reader_id = ?",
            arrayOf(message.conversationId, clientId, reader)
        )
    }
}

/**
 * Applies receipts carried by this account's own verified control messages, resuming after the
 * last processed row. Returns true when a full page was processed, so more rows may remain, and
 * false as soon as a row cannot be used.
 */
internal fun MessageDatabase.backfillOwnDeviceReads(conversation: String, owner: String): Boolean {
    // The cursor is a rowid per conversation, starting at 0.
    val key = "device-own-read-backfill:$conversation"
    val cursor = socialValue(key)?.toLongOrNull() ?: 0L
    val rows = readableDatabase.rawQuery(
        "SELECT rowid,client_id FROM messages WHERE conversation_id = ? AND rowid > ? AND " +
            "device_context IS NOT NULL AND wire_verified = 1 AND is_own = 1 AND is_control = 1 " +
            "ORDER BY rowid LIMIT 100", arrayOf(conversation, cursor.toString())
    ).use { result -> buildList { while (result.moveToNext()) add(result.getLong(0) to result.getString(1)) } }
    for ((rowid, client) in rows) {
        val message = storedMessage(client, conversation)
        // Stops at the first unusable row without moving the cursor past it, so the next call
        // retries that row.
        if (message == null || message.localProtectionFailed || message.unverifiedLegacy) return false
        // An empty reader set is passed, and the cursor is saved after each row so partial
        // progress survives.
        applyDeviceReceipt(owner, message, emptySet())
        putSocialValue(key, rowid.toString())
    }
    // Only a full page of 100 rows signals that more may remain.
    return rows.size == 100
}

/**
 * Marks incoming messages seen when this account holds a read receipt for them, and marks own
 * messages delivered or read according to the receipts of the given readers.
 */
internal fun MessageDatabase.applyDeviceReceiptProofs(
    conversation: String, owner: String, readers: Set<String>, epoch: Boolean = false
) {
    // epoch selects epoch-bound rows not yet tied to a context or sequence; otherwise rows bound
    // to a device context are used.
    val ciphertextProof = if (epoch) {
        // Epoch-bound rows not yet tied to a device context or a server sequence.
        "epoch_context IS NOT NULL AND device_context IS NULL AND server_sequence IS NULL"
    } else "device_context IS NOT NULL"
    // Incoming rows become seen once the owner holds a read-stage receipt for them.
    writableDatabase.execSQL(
        "UPDATE messages SET device_seen = 1 WHERE conversation_id = ? AND is_own = 0 " +
            "AND $ciphertextProof AND wire_verified = 1 " +
            "AND device_seen = 0 AND EXISTS(SELECT 1 FROM device_message_receipts r WHERE " +
            "r.conversation_id = messages.conversation_id AND r.message_id = messages.client_id " +
            "AND r.reader_id = ? AND r.stage = 2)",
        arrayOf(conversation, owner)
    )
    // Without readers only the seen marking applies.
    if (readers.isEmpty()) return
    val ids = readers.joinToString(",") { "?" }
    // Own rows with any receipt from a reader become delivered; device_read takes the maximum, so
    // it never drops from 1. Bind order follows the placeholders: for readers {a, b} the arguments
    // are a, b, conversation, owner, a, b.
    writableDatabase.execSQL(
        "UPDATE messages SET " +
            "device_delivered = 1," +
            "device_read = MAX(device_read, COALESCE((SELECT MAX(stage = 2) FROM " +
            "device_message_receipts r WHERE r.conversation_id = messages.conversation_id AND " +
            "r.message_id = messages.client_id AND r.reader_id IN ($ids)),0))" +
            " WHERE conversation_id = ? AND is_own = 1 AND sender_device_id = ? " +
            "AND wire_verified = 1 AND $ciphertextProof " +
            "AND edit_of IS NULL AND delete_of IS NULL AND is_control = 0 " +
            "AND EXISTS(SELECT 1 FROM device_message_receipts r WHERE " +
            "r.conversation_id = messages.conversation_id AND r.message_id = messages.client_id " +
            "AND r.reader_id IN ($ids))",
        (readers.toList() + listOf(conversation, owner) + readers.toList()).toTypedArray()
    )
}
