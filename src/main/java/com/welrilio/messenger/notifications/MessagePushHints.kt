package com.welrilio.messenger.notifications

import android.content.Context
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.DeviceIdentity
import java.util.UUID

// Conversations a message push named, kept as "message-push:<conversation>" = "<owner>:<nonce>"
// (the same shape as the unread claims in social_metadata) until the message is announced.
internal object MessagePushHints {
    private const val PREFIX = "message-push:"

    private fun preferences(context: Context) = context.getSharedPreferences("message_push_hints", Context.MODE_PRIVATE)

    /** True when the hint is kept, so the sync that follows announces the message. */
    fun record(context: Context, conversationId: String): Boolean {
        if (!ActivationStore(context).isActivated) return false
        val owner = DeviceIdentity(context).id
        return preferences(context).edit().putString(PREFIX + conversationId, "$owner:${UUID.randomUUID()}").commit()
    }

    fun pending(context: Context): List<Pair<String, String>> =
        preferences(context).all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }

    fun conversations(context: Context, account: String): List<String> =
        pending(context).filter { it.second.startsWith("$account:") }.map { it.first.removePrefix(PREFIX) }

    /**
     * Announces the newest pending message of each hinted conversation and drops its hint. A hint
     * whose message is not here yet stays for the next sync, unless allowIncomingMax says the sync
     * got everything: then the conversation is announced without a message. Hints of another
     * owner are dropped.
     */
    fun flush(context: Context, hints: List<Pair<String, String>>, allowIncomingMax: Boolean) {
        val owner = DeviceIdentity(context).id
        val stored = preferences(context)
        MessageDatabase(context, owner).use { database ->
            for ((key, value) in hints) {
                val conversationId = key.removePrefix(PREFIX)
                if (value.startsWith("$owner:")) {
                    val newest = database.readableDatabase.rawQuery(
                        "SELECT m.client_id, m.sender_device_id FROM messages m WHERE m.conversation_id = ? AND " +
                            MessageAlerts.pendingSelection + " ORDER BY m.created_at DESC LIMIT 1",
                        arrayOf(conversationId, owner),
                    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null }
                    when {
                        newest != null -> NotificationHelper.showNewMessage(context, conversationId, senderDeviceId = newest.second, clientMessageId = newest.first)
                        allowIncomingMax -> NotificationHelper.showNewMessage(context, conversationId)
                        else -> continue
                    }
                }
                // Removed only while it is still the hint that was flushed; a newer push keeps its own.
                if (stored.getString(key, null) == value) stored.edit().remove(key).commit()
            }
            // Unread claims of conversations with nothing pending any more are released, so the
            // next message there is announced again.
            database.writableDatabase.execSQL(
                "DELETE FROM social_metadata WHERE key LIKE 'message-push:%' AND NOT EXISTS " +
                    "(SELECT 1 FROM messages m WHERE m.conversation_id = substr(social_metadata.key, 14) AND " +
                    MessageAlerts.pendingSelection + ")",
                arrayOf(owner),
            )
        }
    }
}
