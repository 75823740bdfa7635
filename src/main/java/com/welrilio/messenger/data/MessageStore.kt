/*
 * Defines storage for messages: pending outgoing messages are read, then marked sent with a server
 * sequence or marked failed, while remote pages are applied together with the cursor to resume
 * from.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.network.RemoteDirectConversation
import com.welrilio.messenger.network.RemoteMessage

interface MessageStore {
    fun readPending(
        limit: Int = 50,
        excludedConversationIds: Set<String> = emptySet(),
    ): List<Message>
    fun readPendingRecallTurn(excludedConversationIds: Set<String> = emptySet()): List<Message> = emptyList()
    fun markSent(clientId: String, serverSequence: Long)
    fun markFailed(clientId: String)
    fun readSyncCursor(): Long
    /**
     * The conversation-scoped overloads fall back to the global forms and ignore the conversation
     * id.
     */
    fun readSyncCursor(conversationId: String): Long = readSyncCursor()
    fun applyRemotePage(messages: List<RemoteMessage>, nextCursor: Long, ownDeviceId: String)
    fun applyRemotePage(conversationId: String, messages: List<RemoteMessage>, nextCursor: Long, ownDeviceId: String) =
        applyRemotePage(messages, nextCursor, ownDeviceId)
    fun readConversationIds(): Set<String> = emptySet()
    fun upsertDirectConversations(conversations: List<RemoteDirectConversation>) = Unit
    /**
     * Unlike the other optional members, this default throws IllegalStateException, so callers
     * need a store that overrides it.
     */
    fun markDeviceSent(clientId: String, contextId: String): Unit = error("Device delivery unsupported by this store")
    fun deleteLocally(clientId: String) = Unit
}
