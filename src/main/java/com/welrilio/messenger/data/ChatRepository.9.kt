package com.welrilio.messenger.data

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.network.ProcessSyncCoordinator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Forwarding a message and sharing a playlist: each checks the target conversation on the IO
// dispatcher, queues the message without cancellation, then requests sync once it is queued.
class ChatRepository(private val database: MessageDatabase, private val ioDispatcher: CoroutineDispatcher, private val canSynchronize: () -> Boolean, private val onSyncRequested: () -> Unit) {
    suspend fun forwardMessage(message: Message, target: String): Boolean {
        withContext(ioDispatcher) {
            // Every check here throws IllegalStateException; false comes back only when queuing
            // itself fails.
            check(canSynchronize())
            val sqliteDatabase = database; val conversation = socialConversation(sqliteDatabase, target)
            check(conversation?.canSend == true && !conversation.hidden && !conversation.closed && !conversation.locallyDeleted && !hasPendingRightsChange(conversation))
            val current = sqliteDatabase.readSelectedMessages(message.conversationId, setOf(message.clientId)).singleOrNull()
            // The message is re-read from the database, and its stored body must still match the
            // given one.
            check(current != null && current.body == message.body && ForwardedContent.canForward(current))
            MessageDeliveryPolicy.requireSendable(message.body, conversation.isSelf)
            if (!protectionRequired(sqliteDatabase, target) || socialValue(sqliteDatabase, "e2ee-scope:$target") == null) {
                ProcessSyncCoordinator.changeEncryption { forwardEncryption(conversation, target) }
            }
        }
        // Once the checks pass, queuing and the sync request run even if the caller is cancelled,
        // so a message that gets queued always gets its sync request.
        return withContext(NonCancellable) {
            val queued = withContext(ioDispatcher) { queueForward(message, target) }
            if (queued) {
                afterDurableMessageQueued(onSyncRequested) { syncAfterForwardQueued() }
            }
            queued
        }
    }
    internal suspend fun sharePlaylist(id: String, target: String): Boolean {
        val prepared = withContext(ioDispatcher) {
            check(canSynchronize())
            val identity = requireNotNull(socialValue(database, "identity"))
            val shumoteka = Shumoteka.forOwner(applicationContext, identity)
            val manifest = shumoteka.playlistSnapshot(id)
            val conversation = socialConversation(database, target)
            // Unlike forwarding, sharing into the self conversation is refused.
            check(conversation?.canSend == true && !conversation.isSelf && !conversation.hidden && !conversation.closed && !conversation.locallyDeleted && !hasPendingRightsChange(conversation))
            check(socialValue(database, "media-supported") == "1")
            if (!protectionRequired(database, target) || socialValue(database, "e2ee-scope:$target") == null) {
                ProcessSyncCoordinator.changeEncryption { shareEncryption(conversation, target) }
            }
            // The identity and playlist snapshot taken here are the ones queued, not re-read
            // later.
            identity to manifest
        }
        return withContext(NonCancellable) {
            val queued = withContext(ioDispatcher) { queueSharePlaylist(prepared, id, target) }
            if (queued) {
                afterDurableMessageQueued(onSyncRequested) { syncAfterPlaylistQueued() }
            }
            queued
        }
    }
}
