/*
 * Builds a text report on direct chats, meaning chats that are neither group nor self, and on the
 * own messages still queued in them. directDeliveryDiagnostics counts pending, locally visible own
 * messages per conversation and ranks the chats by that count. For up to 12 chats it combines
 * directSetupDiagnostic's reading of the stored setup JSON with a look at the oldest queued
 * message. The inputs are the messages table and socialValue keys suffixed with the conversation
 * id. Output lines hold only key=value flags and counts, never ids or content.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.phoneFallbackDiagnostic
import com.welrilio.messenger.data.directEncryptionRequired
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.data.SocialConversation

import org.json.JSONObject

/**
 * Reduces the raw setup JSON and related flags to one line. For example,
 * {"ready":true,"contactRevision":5} with revision 7 gives context=ready revision=older offers=0
 * welcome=false.
 */
fun directSetupDiagnostic(
    raw: String?,
    revision: Long,
    required: Boolean,
    hasLocalScope: Boolean,
    error: String?,
    recoveryNeeded: Boolean
): String {
    val parsed = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
    val state = when {
        raw == null -> "absent"
        parsed == null -> "invalid"
        // Both fields must have the right JSON types. A string "ready":"true" or a missing
        // contactRevision makes the context invalid, not pending.
        parsed.opt("ready") is Boolean && parsed.opt("contactRevision") is Number ->
            if (parsed.getBoolean("ready")) "ready" else "pending"
        else -> "invalid"
    }
    // The !! cannot fail here, because ready and pending are only reached with a parsed object
    // that has a numeric contactRevision.
    val stateRevision =
        if (state == "absent" || state == "invalid") "unknown"
        else parsed!!.getLong("contactRevision").let {
            when {
                it < revision -> "older"
                it > revision -> "newer"
                else -> "current"
            }
        }
    // Gives 0 to 2, counting only string values; unparsed input yields 0.
    val offers =
        listOf("initiatorKey", "responderKey").count { parsed?.opt(it) is String }
    // The one stored waiting-for-connection message maps to network. Any other non-empty text maps
    // to attention, so error wording never reaches the report.
    val warning = when (error) { null, "" -> "none"
        "Ожидаем связь для настройки защиты" -> "network"
        else -> "attention" }
    return "required=$required context=$state revision=$stateRevision " +
        "offers=$offers welcome=${parsed?.opt("welcome") is String} " +
        "local_scope=$hasLocalScope warning=$warning recovery=$recoveryNeeded"
}

/**
 * Runs one grouped count query, then one query per shown chat for its oldest queued message.
 */
fun directDeliveryDiagnostics(database: MessageDatabase): List<String> {
    // Per conversation id, the Triple holds: pending count, rows with a device_context, and the
    // sum of is_control.
    val counts = linkedMapOf<String, Triple<Int, Int, Int>>()
    database.readableDatabase.rawQuery(
        "SELECT conversation_id, COUNT(*), SUM(CASE WHEN device_context IS NOT NULL THEN 1 ELSE 0 END), " +
            "SUM(is_control) FROM messages WHERE status = 'PENDING' AND is_own = 1 AND locally_visible = 1 " +
            "GROUP BY conversation_id",
        null
    ).use { cursor ->
        while (cursor.moveToNext()) {
            // Only conversations with at least one pending row get an entry. Later lookups fall
            // back to zeros.
            counts[cursor.getString(0)] =
                Triple(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3))
        }
    }
    // Chats with the longest pending queue first, ties ordered by id.
    val conversations = socialSnapshot(database)?.conversations.orEmpty()
        .filter { !it.isGroup && !it.isSelf }
        .sortedWith(compareByDescending<SocialConversation> { counts[it.conversationId]?.first ?: 0 }
            .thenBy { it.conversationId })
    return buildList {
        // total counts every direct chat, while shown is capped at 12 to match take(12) below.
        add("direct-chats: total=${conversations.size} shown=${minOf(conversations.size, 12)} " +
            "(local metadata; numbered within this report)")
        conversations.take(12).forEachIndexed { index, conversation ->
            val id = conversation.conversationId
            // The local scope counts when its key exists at all. Recovery counts only when the
            // stored value is exactly "1".
            val setup = directSetupDiagnostic(
                socialValue(database, "e2ee:$id"),
                conversation.sendRevision,
                directEncryptionRequired(database, id),
                socialValue(database, "e2ee-scope:$id") != null,
                socialValue(database, "e2ee-error:$id"),
                socialValue(database, "e2ee-recovery-needed:$id") == "1"
            )
            val (pending, linked, controls) = counts[id] ?: Triple(0, 0, 0)
            // Oldest means earliest created_at, with rowid breaking ties. LIMIT 1 keeps only that
            // head message.
            val oldest = database.readableDatabase.rawQuery(
                "SELECT client_id, device_context, epoch_context, is_control, wire_verified, " +
                    "send_revision FROM messages WHERE status = 'PENDING' AND is_own = 1 AND " +
                    "locally_visible = 1 AND conversation_id = ? ORDER BY created_at, rowid LIMIT 1",
                arrayOf(id)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    val clientId = cursor.getString(0)
                    // An epoch_context takes precedence over a device_context. Otherwise the
                    // message is fresh only if its fresh-outgoing marker names this same
                    // conversation.
                    val envelope = when {
                        !cursor.isNull(2) -> "epoch"
                        !cursor.isNull(1) -> "device"
                        socialValue(database, "fresh-outgoing:$clientId") == id -> "fresh"
                        else -> "attempted_or_old"
                    }
                    val control = cursor.getInt(3) != 0
                    val wire = cursor.getInt(4) != 0
                    // A null send_revision, or one that differs from the chat's sendRevision,
                    // reports different_or_missing.
                    val currentHead = if (!cursor.isNull(5) &&
                        cursor.getLong(5) == conversation.sendRevision
                    ) "current" else "different_or_missing"
                    val phone = phoneFallbackDiagnostic(
                        socialValue(database, "phone-route-check:$id"), clientId
                    )
                    "$envelope control=$control wire=$wire head_revision=$currentHead " +
                        "phone_choice=$phone"
                } else "none"
            }
            // Chats are labelled by rank, starting at 1, instead of by id.
            add("direct-${index + 1}: can_send=${conversation.canSend} " +
                "hidden=${conversation.hidden} $setup " +
                "linked_context=${socialValue(database, "device-chat:$id") != null} queue=$pending " +
                "linked=$linked controls=$controls head=$oldest")
        }
    }
}
