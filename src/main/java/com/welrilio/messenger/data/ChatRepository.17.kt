package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class ChatRepository. This part holds the retry path for an
// outgoing message: it re-presents a failed message, queues it again and syncs afterwards.
// Members used here that are declared in other parts:
//   loadCurrentHistory, hasPendingRightsChange, present, publishHistory, sendRevision,
//   syncNow, withdrawPreview, UnsavedDraft
class ChatRepository(
    private val database: MessageDatabase,
    private val draftStore: DraftStore,
    private val onSyncRequested: () -> Unit
) {
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val draftQueueLock = Mutex()
    private val unsavedDrafts = mutableMapOf<String, UnsavedDraft>()
    private val presentationLock = Object()
    val messages: StateFlow<List<Message>> = MutableStateFlow(emptyList())
    private val preparing = linkedMapOf<String, Message>()
    private val draft: StateFlow<String> = MutableStateFlow("")
    private val socialEnabled: StateFlow<Boolean> = MutableStateFlow(false)
    private val socialOperations: StateFlow<List<SocialOperation>> = MutableStateFlow(emptyList())
    private val _draftSaveError = MutableStateFlow<String?>(null)
    suspend fun retryMessage(message: Message) {
        // Only own messages are retried. Messages that failed local protection or are unverified
        // legacy are left untouched, with no error shown.
        if (!message.isOwn || message.localProtectionFailed || message.unverifiedLegacy) return
        val preview = synchronized(presentationLock) {
            // A preview in memory counts only if it is FAILED. Any other status falls through to
            // retrying the stored copy.
            preparing[message.clientId]?.takeIf { it.status == MessageStatus.FAILED }
        } ?: run {
            // No failed preview in memory: retry the stored message directly.
            try {
                withContext(ioDispatcher) {
                    database.prepareRetryRevision(message.conversationId, message.clientId)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of showing a retry
                // error.
                throw error
            } catch (_: Exception) {
                _draftSaveError.value = uiText(R.string.copy_7cd89429e968, "Не получилось повторить отправку. Проверь связь и попробуй ещё раз.")
                return
            }
            afterDurableMessageQueued(onSyncRequested) {
                loadCurrentHistory()
            }
            syncNow(true)
            return
        }
        // If the message belongs to an unsaved batch, the whole batch is retried together.
        val batch = synchronized(presentationLock) {
            unsavedDrafts.values.firstOrNull { draftBatch ->
                draftBatch.messages.any { it.clientId == message.clientId }
            }
        }
        val retriedMessages = if (batch != null) {
            // Batch members no longer in preparing are skipped.
            batch.messages.filter {
                synchronized(presentationLock) { preparing.containsKey(it.clientId) }
            }
        } else {
            listOf(preview)
        }
        retriedMessages.forEach { retried ->
            present(retried.copy(status = MessageStatus.PENDING))
        }
        try {
            // The rights check and the enqueue run under one lock, so another enqueue cannot slip
            // between them.
            val queued = draftQueueLock.withLock {
                withContext(ioDispatcher) {
                    val conversation = database.socialConversation(message.conversationId)
                    // With social enabled, sending needs canSend true and no pending rights
                    // change. A failure here takes the catch path, which restores the previews.
                    if (database.socialEnabled() &&
                        (conversation?.canSend != true ||
                            hasPendingRightsChange(
                                conversation,
                                database.socialOperations()
                            ))
                    ) error("Check failed.")
                    val currentMessages = retriedMessages.map {
                        it.copy(status = MessageStatus.PENDING, revision = sendRevision(conversation))
                    }
                    if (batch != null) {
                        enqueueSnapshot(draftStore, database, currentMessages, batch.snapshot)
                    } else if (database.insertIfAbsent(currentMessages.single()))
                        DraftQueueResult.INSERTED
                    else
                        DraftQueueResult.NOT_INSERTED
                }
            }
            if (queued == DraftQueueResult.NOT_INSERTED) error("Check failed.")
            else if (queued == DraftQueueResult.ALREADY_QUEUED) {
                // The message is already queued, so the duplicate previews are withdrawn.
                retriedMessages.forEach { withdrawPreview(it.clientId) }
            }
            synchronized(presentationLock) {
                // The batch is forgotten only after it was queued. Its key is the first message's
                // clientId.
                batch?.let { unsavedDrafts.remove(it.messages.first().clientId) }
            }
            afterDurableMessageQueued(onSyncRequested) {
                loadCurrentHistory()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Put the failed previews back so the user can retry again.
            synchronized(presentationLock) {
                // This restores the entries as they were before the retry, not the PENDING copies.
                retriedMessages.forEach { preparing[it.clientId] = it }
                publishHistory()
            }
            _draftSaveError.value = uiText(R.string.copy_7cd89429e968, "Не получилось повторить отправку. Проверь связь и попробуй ещё раз.")
        }
    }
}
