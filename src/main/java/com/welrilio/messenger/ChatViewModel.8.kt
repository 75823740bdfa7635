package com.welrilio.messenger

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.network.DeviceIdentity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file shows part 8 of 11 of the ChatViewModel class. This part holds the
// gesture, place, draft and send logic. It uses these members declared elsewhere in the class:
//
// fun cancelEdit()
// fun cancelReply()
class ChatViewModel(
    app: Application,
    private val repository: ChatRepository = ChatRepository.get(app),
) : ViewModel() {
    private val draft = repository.draft
    val currentConversationId = repository.currentConversationId
    private val _editing = MutableStateFlow<Message?>(null)
    private val _editText = MutableStateFlow<String?>(null)
    private val _replyTo = MutableStateFlow<Message?>(null)
    private val replyTo: StateFlow<Message?> = _replyTo
    private var replyRevision = 0L
    private var enqueuing = false
    private val _gestureBusy = MutableStateFlow(false)
    private val _gestureError = MutableStateFlow<String?>(null)

    private var textStyleComposerGeneration = 0L

    fun sendGesture(chat: String, action: GestureEvent, onQueued: () -> Unit) {
        // Only one gesture is in flight at a time. Taps made while busy are dropped, not queued.
        if (_gestureBusy.value) return
        _gestureBusy.value = true
        _gestureError.value = null
        val sender = DeviceIdentity(repository.applicationContext).id
        viewModelScope.launch {
            try {
                val queued = repository.enqueueGesture(chat, sender, action)
                if (queued) {
                    // The identity is read again, so onQueued runs only if the device identity is
                    // still the one the gesture was sent as.
                    if (DeviceIdentity(repository.applicationContext).id == sender) onQueued()
                    // Sync runs in its own coroutine, so the busy flag clears without waiting for
                    // it.
                    viewModelScope.launch { repository.syncNow(notify = true) }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not reported as a failed gesture.
                throw e
            } catch (_: Exception) {
                // The error is shown only while the user is still in the chat the gesture was
                // aimed at.
                if (currentConversationId.value == chat) {
                    _gestureError.value = uiText(
                        R.string.copy_e86c7299a743,
                        "Жест не отправлен. Проверь защиту чата и доступность приглашения.",
                    )
                }
            } finally {
                _gestureBusy.value = false
            }
        }
    }

    suspend fun sendPlace(
        chat: String,
        lat: Double,
        lon: Double,
        radius: Int,
        text: String,
        attachment: ProtectedAttachment? = null,
    ): Boolean {
        val sender = DeviceIdentity(repository.applicationContext).id
        // An attachment must come from this sender and chat and must not be view-once. Otherwise
        // this throws IllegalStateException.
        check(
            attachment == null ||
                (
                    attachment.sender == sender &&
                        attachment.conversationId == chat &&
                        !attachment.viewOnce
                    ),
        )
        // Reusing the attachment's message id gives the place and its attachment the same id.
        val placeId = attachment?.messageId ?: java.util.UUID.randomUUID().toString()
        val place = PlaceMessage(placeId, chat, sender, lat, lon, radius, text, attachment?.body())
        // The body must parse back into a place before it is queued.
        check(PlaceMessage.parse(place.body()) != null)
        // A reply target from another chat is ignored.
        val reply = replyTo.value?.takeIf { it.conversationId == chat }?.clientId
        val queued = repository.enqueueStructured(place.body(), place.id, chat, sender, reply)
        if (queued && currentConversationId.value == chat) {
            // The draft is cleared only if it still holds the text that was sent.
            if (MentionText.fromBody(draft.value).text == text) updateDraft("")
            cancelReply()
        }
        return queued
    }

    fun updateDraft(value: String) {
        repository.updateDraft(value)
    }

    fun send(onEnqueued: () -> Unit = {}) {
        if (enqueuing) return
        textStyleComposerGeneration += 1
        enqueuing = true
        viewModelScope.launch {
            var enqueued = false
            var shouldSync = false
            try {
                val chat = _editing.value
                val reply = _replyTo.value
                val replyId = reply?.clientId
                val conversationId = currentConversationId.value
                // This snapshot lets onFailure tell whether selectReply picked a new reply during
                // the send.
                var revision = replyRevision
                if (chat != null) {
                    val value = _editText.value
                    val queued = repository.enqueueEdit(chat, value)
                    if (queued) {
                        // The edit is closed only if the user has not changed its target or text
                        // meanwhile.
                        if (_editing.value == chat && _editText.value == value) cancelEdit()
                        onEnqueued()
                        shouldSync = true
                    }
                } else {
                    shouldSync = repository.enqueueDraft(
                        replyId,
                        onSent = {
                            cancelReply()
                            revision = replyRevision
                            enqueued = true
                            enqueuing = false
                            onEnqueued()
                        },
                        onFailure = {
                            // Restore the reply only if no other reply was picked meanwhile.
                            if (currentConversationId.value == conversationId && replyRevision == revision) {
                                _replyTo.value = reply
                            }
                        },
                    )
                }
            } finally {
                // This clears the guard on failure or exception. A successful send has already
                // cleared it in onSent.
                if (!enqueued) enqueuing = false
            }
            // Sync runs after the guard is released, so a new send is not blocked by it.
            if (shouldSync) repository.syncNow(notify = true)
        }
    }

    fun selectReply(message: Message) {
        if (message.systemEvent) return
        // Bumping the revision keeps a failed in-flight send from restoring its older reply over
        // this one.
        replyRevision += 1
        // Replying and editing cannot both be active.
        cancelEdit()
        _replyTo.value = message
    }
}
