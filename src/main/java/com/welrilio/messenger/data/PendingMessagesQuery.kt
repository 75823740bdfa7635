/*
 * Holds SQL fragments for own, locally visible PENDING rows, for conversations holding such a row
 * with delete_of set, and for a matching partial index.
 */
package com.welrilio.messenger.data

object PendingMessagesQuery {
    const val selection = "status = 'PENDING' AND is_own = 1 AND locally_visible = 1"
    const val recallConversation = "conversation_id IN (SELECT conversation_id FROM messages WHERE $selection AND delete_of IS NOT NULL)"
    const val index = "CREATE INDEX messages_outbox ON messages(created_at) WHERE $selection"
}
