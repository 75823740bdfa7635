package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeliveryTiming
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ChatRepository(
    private val draftStore: DraftStore,
    private val messageFactory: OutgoingMessageFactory,
    private val ioDispatcher: CoroutineDispatcher,
    private val onSyncRequested: () -> Unit,
    private val draftPersistence: DraftPersistence
) {

    private val presentationLock = Any()
    private val preparing = LinkedHashMap<String, Message>()
    private val unsavedDrafts = LinkedHashMap<String, UnsavedDraft>()

    private val _currentConversationId = MutableStateFlow("")
    private val draftQueueLock = Mutex()
    private val draftSnapshots = mutableMapOf<String, DraftSnapshot>()
    private val _draft = MutableStateFlow("")
    private val draftVersions = mutableMapOf<String, Long>()
    private val clearedDraftVersions = mutableMapOf<String, Long>()
    private val _socialEnabled = MutableStateFlow(false)
    private val _socialConversations = MutableStateFlow<List<SocialConversation>>(emptyList())

    private val _draftSaveError = MutableStateFlow<String?>(null)

    /** Queues the current draft as chat messages. */
    suspend fun enqueueDraft(
        replyToClientMessageId: String? = null,
        onPresented: () -> Unit = {},
        onRestored: () -> Unit = {}
    ) = withContext(NonCancellable) {
        val conversationId = _currentConversationId.value
        // Captured before the draft is cleared. Later steps compare it with the current version to
        // tell whether a newer draft replaced this one during the write.
        val generation = draftVersions[conversationId] ?: 0L
        val conversation = _socialConversations.value
            .firstOrNull { it.conversationId == conversationId }
        // In social mode, sending is refused when the conversation is missing, cannot send, or has
        // a pending rights change. The draft is left untouched and the result is false.
        if (
            _socialEnabled.value &&
            (conversation?.canSend != true || hasPendingRightsChange(conversation))
        ) {
            return@withContext false
        }
        val messages = try {
            messageFactory.createParts(
                text = _draft.value,
                replyToClientMessageId = replyToClientMessageId,
                conversationId = conversationId
            )
        } catch (_: IllegalArgumentException) {
            _draftSaveError.value = uiText(
                R.string.copy_f149bc160498,
                "Не удалось сохранить сообщение в очереди. Текст возвращён в черновик."
            )
            return@withContext false
        }
        if (messages.isEmpty()) return@withContext false
        val text = _draft.value
        val snapshot = requireNotNull(draftSnapshots[conversationId])
        check(snapshot.text == text) { "Composer draft identity changed" }
        // Previews are shown and the composer is emptied before the durable write. Every failure
        // path below must withdraw or keep these previews.
        messages.forEach(::present)
        clearedDraftVersions[conversationId] = generation
        _draft.value = ""
        onPresented()
        val result = try {
            draftQueueLock.withLock {
                val timingToken = DeliveryTiming.begin()
                val startedAt = if (DeliveryTiming.capturesLocally("queue_durable")) System.nanoTime() else null
                try {
                    withContext(ioDispatcher) {
                        queueDraftMessages(
                            conversationId = conversationId,
                            messages = messages,
                            snapshot = snapshot,
                            conversation = conversation
                        )
                    }
                } finally {
                    // The timing is closed in finally, so failed writes are timed too. The
                    // duration is in whole milliseconds: 2_500_000 ns gives 2.
                    DeliveryTiming.end("queue_durable", timingToken)
                    if (startedAt != null) {
                        DeliveryTiming.history("queue_durable", (System.nanoTime() - startedAt) / 1_000_000L)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            DraftQueueResult.NOT_INSERTED
        }
        val queued = result != DraftQueueResult.NOT_INSERTED
        // The marker is removed only if it still belongs to this call.
        if (clearedDraftVersions[conversationId] == generation) {
            clearedDraftVersions.remove(conversationId)
        }
        if (queued) {
            // These parts were queued before, so this call's previews are withdrawn.
            if (result == DraftQueueResult.ALREADY_QUEUED) {
                messages.forEach { withdrawPreview(it.clientId) }
            }
            // The version is advanced only if no newer draft arrived. For example, version 3
            // becomes 4 and the snapshot resets to empty.
            if ((draftVersions[conversationId] ?: 0L) == generation) {
                draftVersions[conversationId] = generation + 1
                draftSnapshots[conversationId] = draftStore.emptySnapshot(conversationId)
            }
            afterDurableMessageQueued(
                request = onSyncRequested,
                onAccepted = { acceptedQueue(snapshot, conversationId) },
                onScheduleFailure = { schedulingUnavailableAfterQueue() }
            )
        } else if ((draftVersions[conversationId] ?: 0L) == generation) {
            draftSnapshots[conversationId] = snapshot
            draftPersistence.submit(conversationId, snapshot)
            // The text is restored to the composer only while the same conversation is still open.
            // The snapshot is persisted either way.
            if (_currentConversationId.value == conversationId) {
                _draft.value = text
                onRestored()
            }
            messages.forEach { withdrawPreview(it.clientId) }
            _draftSaveError.value = uiText(
                R.string.copy_f149bc160498,
                "Не удалось сохранить сообщение в очереди. Текст возвращён в черновик."
            )
        } else {
            // Keep this unsaved review separate from a newer owned draft.
            synchronized(presentationLock) {
                val failedMessages = messages.map { it.copy(status = MessageStatus.FAILED) }
                unsavedDrafts[messages.first().clientId] = UnsavedDraft(failedMessages, snapshot)
                failedMessages.forEach { preparing[it.clientId] = it }
                publishHistory()
            }
            _draftSaveError.value = uiText(
                R.string.copy_c153bf436ffd,
                "Сообщение пока не сохранено. Повтори его отправку; новый черновик сохранён отдельно."
            )
        }
        queued
    }

    suspend fun deleteLocally(clientId: String) {
        // The deletion completes even if the caller is cancelled.
        withContext(NonCancellable) {
            deleteLocallyNow(clientId)
        }
    }

}
