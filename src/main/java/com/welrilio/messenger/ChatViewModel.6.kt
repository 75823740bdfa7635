package com.welrilio.messenger

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDeliveryRejected
import com.welrilio.messenger.data.userMessage
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoDraftBatch
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.ui.PhotoDrawingState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.collections.ArrayDeque

class ChatViewModel(
    application: Application,
) : ViewModel() {
    private val app = application
    private val repository: ChatRepository =
        ChatServices.get(application).repository

    private val _replyTo = MutableStateFlow<Message?>(null)
    val replyTo: StateFlow<Message?> = _replyTo

    private val _photoBatch = MutableStateFlow(PhotoDraftBatch())
    private val _photoBusy = MutableStateFlow(false)
    private val _photoError = MutableStateFlow<String?>(null)

    private val photoDrawing = PhotoDrawingState(app)

    private val _videoDraft = MutableStateFlow<VideoClip?>(null)
    private val _videoBusy = MutableStateFlow(false)
    private val _videoSending = MutableStateFlow(false)
    private val _videoStatus = MutableStateFlow<String?>(null)
    private val _videoError = MutableStateFlow<String?>(null)

    private var videoJob: Job? = null
    private val pendingMedia = ArrayDeque<Pair<Uri, Boolean>>()
    private var pendingMediaChat: String? = null

    private var mediaGeneration = 0L

    // Captured when a send starts and compared afterwards, so only the reply still in place is cancelled.
    private var replyRevision = 0L

    internal fun cancelVideoDraft() {
        // A send in flight cannot be cancelled, so its draft is never discarded while it is still
        // being enqueued.
        if (_videoSending.value) return
        mediaGeneration += 1
        videoJob?.cancel()
        pendingMedia.clear()
        pendingMediaChat = null
        // Captured before the state is reset so its unsent attachment can still be discarded.
        val discarded = _videoDraft.value
        _videoDraft.value = null; _videoBusy.value = false
        _videoError.value = null; _videoStatus.value = null
        if (discarded != null) viewModelScope.launch {
            repository.discardUnsentAttachment(discarded)
        }
    }

    internal fun sendVideoDraft() {
        val draft = _videoDraft.value ?: return
        if (_videoBusy.value) return
        val replyToId = replyTo.value
            ?.takeIf { it.conversationId == draft.conversationId }?.clientId
        val replyRevisionAtSubmit = replyRevision
        _videoBusy.value = true
        _videoSending.value = true
        _videoError.value = null
        _videoStatus.value = uiText(
            R.string.media_feedback_5d8e7fa45047,
            "Сохраняем в очередь…",
        )
        videoJob = viewModelScope.launch {
            var queued = false
            try {
                val sent = repository.enqueueStructured(
                    body = draft.body(),
                    messageId = draft.messageId,
                    conversationId = draft.conversationId,
                    sender = draft.sender,
                    replyToId = replyToId,
                )
                // A false result becomes an IllegalStateException, which falls to the generic
                // catch below, so the draft stays and the retry text is shown.
                check(sent)
                queued = true
                _videoDraft.value = null
                // The reply is left alone if it changed during the send.
                if (replyRevision == replyRevisionAtSubmit) cancelReply()
            } catch (e: CancellationException) {
                throw e
            } catch (e: MessageDeliveryRejected) {
                _videoError.value = e.userMessage()
            } catch (e: Exception) {
                _videoError.value = uiText(
                    R.string.media_feedback_7568fcaa1d3f,
                    "Видео осталось здесь. Повтори отправку",
                )
            } finally {
                _videoBusy.value = false; _videoSending.value = false
            }
            // These run outside the try, so their failures never set the video error, and they run
            // only after a successful enqueue.
            if (queued) {
                advanceMedia()
                repository.syncNow(true)
            }
        }
    }

    fun choosePhotos(uris: List<Uri>, chat: String) {
        // New picks are ignored while photos load, while a batch is open, or when the list is
        // empty.
        if (_photoBusy.value || _photoBatch.value.items.isNotEmpty() || uris.isEmpty()) return
        _photoBusy.value = true
        _photoError.value = null; viewModelScope.launch {
            loadChosenPhotos(uris, this, chat)
        }
    }

    internal fun selectPhoto(id: String) { if (!_photoBusy.value && _photoBatch.value.items.any { it.photo.messageId == id }) { photoDrawing.clear(); _photoBatch.value = _photoBatch.value.copy(selected = id) } }
    /**
     * Captions over 2000 characters are rejected whole, not truncated.
     */
    internal fun editPhotoCaption(caption: String) { if (_photoBusy.value || caption.length > 2000) return; _photoBatch.value.selected?.photo?.messageId?.let { id -> _photoBatch.value = _photoBatch.value.edit(id) { it.copy(caption = caption) } } }
    internal fun editPhotoViewOnce(once: Boolean) { if (_photoBusy.value) return; _photoBatch.value.selected?.photo?.messageId?.let { id -> _photoBatch.value = _photoBatch.value.edit(id) { it.copy(viewOnce = once) } } }
    /**
     * Removing the last photo moves on to the next queued media.
     */
    internal fun removePhoto(id: String) { if (_photoBusy.value) return; val discarded = _photoBatch.value.items.firstOrNull { it.photo.messageId == id } ?: return; _photoBatch.value = _photoBatch.value.remove(id); _photoError.value = null; photoDrawing.clear(); viewModelScope.launch { repository.discardUnsentAttachment(discarded.photo) }; if (_photoBatch.value.items.isEmpty()) advanceMedia() }
    fun cancelPhoto() { if (_photoBusy.value) return; _photoError.value = null; photoDrawing.clear(); pendingMedia.clear(); pendingMediaChat = null; val dead = _photoBatch.value.items; _photoBatch.value = PhotoDraftBatch(); viewModelScope.launch { discardPhotoItems(dead) } }

}
