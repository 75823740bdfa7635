package com.welrilio.messenger.notifications

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase

internal object MessageAlerts {
    /**
     * Rows of `messages m` still to be announced: visible incoming chat messages, unread here and
     * not seen on a linked device. The one argument is the owner, whose own rows never count.
     */
    const val pendingSelection = "m.is_own = 0 AND m.is_read = 0 AND m.device_seen = 0 AND m.locally_visible = 1 " +
        "AND m.is_control = 0 AND m.edit_of IS NULL AND m.delete_of IS NULL AND m.reaction_of IS NULL " +
        "AND m.gesture_of IS NULL AND COALESCE(m.sender_device_id, '') <> ?"

    /**
     * Announces each message that arrived over nearby and is still pending, once: a claim in
     * social_metadata marks it as announced.
     */
    fun flushNearby(database: MessageDatabase, owner: String, announce: (Message) -> Unit) {
        val pending = database.readableDatabase.rawQuery(
            "SELECT m.client_id, m.conversation_id FROM messages m WHERE m.nearby_received = 1 AND $pendingSelection " +
                "AND NOT EXISTS (SELECT 1 FROM social_metadata s WHERE s.key = 'nearby-alert:' || m.client_id)",
            arrayOf(owner),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1)) } }
        for ((clientId, conversationId) in pending) {
            val claim = ContentValues().apply { put("key", "nearby-alert:$clientId"); put("value", owner) }
            if (database.writableDatabase.insertWithOnConflict("social_metadata", null, claim, SQLiteDatabase.CONFLICT_IGNORE) == -1L) continue
            database.storedMessage(clientId, conversationId)?.let(announce)
        }
    }
}
