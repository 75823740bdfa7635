package com.welrilio.messenger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoCrop
import com.welrilio.messenger.media.PhotoDraftBatch
import com.welrilio.messenger.media.PhotoStroke
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.stickers.Sticker
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(private val repository: ChatRepository) : ViewModel() {
    val currentConversationId: StateFlow<String> = repository.currentConversationId
    private val _replyTo = MutableStateFlow<com.welrilio.messenger.data.Message?>(null)
    val replyTo: StateFlow<com.welrilio.messenger.data.Message?> = _replyTo
    /**
     * Changes with the reply, so async sends can tell whether the reply they captured is still the
     * current one.
     */
    private var replyRevision = 0L

    // Ordered photo drafts staged for sending together.
    private val _photoBatch = MutableStateFlow(PhotoDraftBatch.Empty)
    private val _photoBusy = MutableStateFlow(false)
    private val _photoError = MutableStateFlow<String?>(null)


    val gestureBusy: StateFlow<Boolean> = repository.sendingGesture
    private val _gestureError = MutableStateFlow<String?>(null)
    val gestureError: StateFlow<String?> = _gestureError

    /**
     * Applies a freehand drawing over the selected photo draft. On failure the
     * original photo is kept and an error is shown.
     */
    fun drawPhoto(strokes: List<PhotoStroke>) {
        val message = _photoBatch.value.selected?.photo ?: return
        // Only one photo operation runs at a time. The flag is checked and set before launching,
        // so a second tap is ignored.
        if (_photoBusy.value) return
        _photoBusy.value = true
        viewModelScope.launch {
            try {
                val updated = repository.drawPhoto(message, strokes)
                // Edits by message id, so the draft that was edited is updated even if the
                // selection changed meanwhile.
                _photoBatch.value = _photoBatch.value.edit(message.messageId) {
                    it.copy(photo = updated)
                }
                photoDrawing.clear()
                _photoError.value = null
            } catch (cancellation: CancellationException) {
                // Rethrown so cancelling viewModelScope stops the coroutine instead of showing an
                // error.
                throw cancellation
            } catch (_: Exception) {
                _photoError.value = uiText(
                    R.string.copy_96e9febad35b,
                    "Не удалось применить рисунок. Исходное фото сохранено."
                )
            } finally {
                _photoBusy.value = false
            }
        }
    }

    /**
     * Crops the selected photo draft to [area]. When the crop yields a new photo,
     * the replaced one is discarded afterwards.
     */
    fun cropPhoto(area: PhotoCrop) {
        val message = _photoBatch.value.selected?.photo ?: return
        // A full-area crop would change nothing, so no work is started.
        if (_photoBusy.value || area == PhotoCrop.Full) return
        _photoBusy.value = true
        _photoError.value = null
        viewModelScope.launch {
            try {
                val updated = repository.cropPhoto(message, area)
                _photoBatch.value = _photoBatch.value.edit(message.messageId) {
                    it.copy(photo = updated)
                }
                photoDrawing.clear()
                // A different id means the crop produced a new photo. The old one is discarded
                // only after the batch points at the new one. With the same id there is nothing to
                // discard.
                if (updated.id != message.id) {
                    try {
                        repository.discardPhoto(message)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (_: Exception) {
                        // Cleanup is best effort and must not affect the public result.
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                _photoError.value = uiText(
                    R.string.copy_8f2b93618eb2,
                    "Не удалось обрезать фото. Исходное фото сохранено — попробуй ещё раз."
                )
            } finally {
                _photoBusy.value = false
            }
        }
    }

    /**
     * Sends every current photo draft. The pending reply is attached only if it
     * belongs to the same conversation as the photos.
     */
    internal fun sendPhotos() {
        if (_photoBusy.value) return
        // Snapshot of the drafts, so later edits don't change what is sent.
        val batch = _photoBatch.value.items.toList()
        if (batch.isEmpty()) return
        _photoBusy.value = true
        _photoError.value = null

        // All photos are sent to the first draft's conversation.
        val conversationId = batch.first().photo.conversationId
        val messageReply = _replyTo.value
            ?.takeIf { it.conversationId == conversationId }
            ?.clientId
        // Captured before launching so the coroutine can compare it against later reply changes.
        val generation = replyRevision
        viewModelScope.launch { sendPhotoBatch(batch, messageReply, generation) }
    }

    suspend fun appendSharedDraft(id: String, text: String) {
        repository.appendSharedDraft(id, text)
    }

    /**
     * Queues the sticker as a structured message in the current conversation,
     * then triggers a sync.
     */
    internal fun sendSticker(sticker: Sticker) {
        val conversationId = currentConversationId.value
        val messageReply = replyTo.value
            ?.takeIf { it.conversationId == conversationId }
            ?.clientId
        val generation = replyRevision
        val identity = DeviceIdentity(repository.applicationContext).id
        viewModelScope.launch {
            try {
                val queued = repository.enqueueStructured(
                    sticker.body(),
                    UUID.randomUUID().toString(),
                    conversationId,
                    identity,
                    messageReply
                )
                // When nothing was queued, the reply stays and no sync runs.
                if (!queued) return@launch
                // Clears the reply only if the user is still in the same conversation and has not
                // picked or cleared a reply since the send began, so a newer reply is kept.
                if (currentConversationId.value == conversationId && replyRevision == generation) {
                    cancelReply()
                }
                repository.syncNow(true)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                repository.reportSendError(
                    uiText(
                        R.string.copy_b32ea8f6a7bf,
                        "Не удалось сохранить стикер для отправки. Попробуй ещё раз."
                    )
                )
            }
        }
    }

    fun clearGestureError() {
        _gestureError.value = null
    }
}
