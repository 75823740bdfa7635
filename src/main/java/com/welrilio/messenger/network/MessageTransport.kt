package com.welrilio.messenger.network

import com.welrilio.messenger.data.Message

/**
 * What SyncEngine and the chat screens need from the server: the outbox, the per-conversation
 * message pages and the extra passes (media, nearby, linked devices) around them.
 */
interface MessageTransport {
    /** Null when the message went by another route and has no server receipt yet. */
    suspend fun send(message: Message, senderDeviceId: String): SendReceipt?

    suspend fun sync(conversationId: String, after: Long): SyncPage

    /** The general conversation. */
    suspend fun sync(after: Long): SyncPage

    suspend fun participants(): List<Participant>

    suspend fun directConversations(): List<RemoteDirectConversation>

    suspend fun openDirectConversation(peerDeviceId: String): RemoteDirectConversation

    /** True while queued account operations still wait for another pass. */
    suspend fun prepareSync(): Boolean

    suspend fun prepareOutbox(conversationId: String)

    /** True when the conversation's protection setup still needs a retry. */
    suspend fun prepareConversation(conversationId: String): Boolean

    suspend fun receiveMedia(conversationId: String): Boolean

    /** True when the supplemental work has more to do in a follow-up pass. */
    suspend fun syncSupplemental(checkpoint: suspend () -> Unit): Boolean

    suspend fun receiveSupplemental(urgent: Boolean): Boolean
}
