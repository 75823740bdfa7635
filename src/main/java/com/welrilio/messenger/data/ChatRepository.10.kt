package com.welrilio.messenger.data

import android.content.Context
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.network.ProcessSyncCoordinator
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ChatRepository private constructor(
    val applicationContext: Context,
    private val database: MessageDatabase,
    private val onSyncRequested: () -> Unit,
    private val canSynchronize: () -> Boolean,
    private val ioDispatcher: CoroutineDispatcher,
) {
    internal suspend fun shareCassette(key: String, target: String): Boolean {
        // Validation runs before the non-cancellable block, so a cancelled caller can still stop
        // here. Failed checks throw instead of returning false.
        val selection = withContext(ioDispatcher) {
            check(canSynchronize())
            val owner = requireNotNull(socialValue(database, "identity"))
            val record = Shumoteka.forOwner(applicationContext, owner).record(key)
            requireNotNull(record)
            val music = record.entry.selection
            val conversation = socialConversation(database, target)
            check(
                conversation != null &&
                    conversation.canSend &&
                    !conversation.hidden &&
                    !conversation.closed &&
                    !conversation.locallyDeleted &&
                    !hasPendingRightsChange(conversation),
            )
            // The body comes from the music entry when present. Otherwise the vk entry must be
            // non-null.
            MessageDeliveryPolicy.requireSendable(music.music?.body() ?: requireNotNull(music.vk).body(), conversation.isSelf())
            if (
                !protectionRequired(database, target) ||
                socialValue(database, "e2ee-scope:$target") == null
            ) {
                ProcessSyncCoordinator.changeEncryption {
                    establishEncryptionScope(conversation, target)
                }
            }
            music
        }
        // Once validation passes, queuing and the sync trigger finish even if the caller is
        // cancelled, so a stored message is never left without a flush request.
        return withContext(NonCancellable) {
            val queued = withContext(ioDispatcher) {
                queueShumotekaCassette(database, selection, target, key, createLocalId(), System.currentTimeMillis())
            }
            // Sync is requested only when the queue accepted the message.
            if (queued) {
                afterDurableMessageQueued(onSyncRequested) { flushOutbox() }
            }
            queued
        }
    }

    suspend fun enqueueGesture(chatId: String, sender: String, action: GestureEvent): Boolean {
        return withContext(NonCancellable) {
            val queued = withContext(ioDispatcher) {
                queueGestureMessage(database, sender, chatId, action, createLocalId(), System.currentTimeMillis())
            }
            if (queued) {
                afterDurableMessageQueued(onSyncRequested) { flushOutbox() }
            }
            queued
        }
    }

    suspend fun enqueueStructured(
        body: String,
        id: String,
        chatId: String,
        sender: String,
        reply: String,
    ): Boolean = withContext(NonCancellable) {
        // A null id from the queue returns false and adds no outbox entry.
        queueStructuredClientMessage(database, chatId, sender, reply, body, id, createLocalId(), System.currentTimeMillis())?.let { messageId ->
            val stored = requireNotNull(database.messageDao().message(messageId))
            // The payload is encoded from the stored row, not from the input arguments.
            database.outbox().enqueue(messageId, encodeClientMessage(stored.toClientMessage()!!), System.currentTimeMillis())
            afterDurableMessageQueued(onSyncRequested) { flushOutbox() }
            true
        } ?: false
    }
}
