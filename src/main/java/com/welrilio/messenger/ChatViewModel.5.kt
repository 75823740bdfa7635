package com.welrilio.messenger

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.MessageDeliveryRejected
import com.welrilio.messenger.data.userMessage
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.MusicSearchSession
import com.welrilio.messenger.media.PhotoDraftBatch
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoImportException
import com.welrilio.messenger.media.VideoNoteRecorder
import com.welrilio.messenger.media.VoiceRecorder
import com.welrilio.messenger.ui.PhotoDrawingState
import kotlin.Lazy
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {
    private val repository: ChatRepository
    private var musicSearchSession: MusicSearchSession? = null
    private val voiceRecorderDelegate: Lazy<VoiceRecorder>
    private val videoRecorderDelegate: Lazy<VideoNoteRecorder>

    // Bumped on every new pick; work started for an older pick leaves the state alone.
    private var mediaGeneration = 0L
    private var pendingMediaChat: String? = null
    private val pendingMedia = ArrayDeque<Pair<Uri, Boolean>>()
    private var videoJob: Job? = null

    private val _photoBatch: MutableStateFlow<PhotoDraftBatch>
    internal val photoBatch: StateFlow<PhotoDraftBatch>
    private val _photoBusy = MutableStateFlow(false)
    val photoBusy: StateFlow<Boolean> = _photoBusy.asStateFlow()
    val photoError: StateFlow<String?>
    internal val photoDrawing: PhotoDrawingState

    private val _videoDraft = MutableStateFlow<VideoClip?>(null)
    internal val videoDraft: StateFlow<VideoClip?> = _videoDraft.asStateFlow()
    private val _videoBusy = MutableStateFlow(false)
    internal val videoBusy: StateFlow<Boolean> = _videoBusy.asStateFlow()
    internal val videoSending: StateFlow<Boolean>
    private val _videoStatus = MutableStateFlow<String?>(null)
    internal val videoStatus: StateFlow<String?> = _videoStatus.asStateFlow()
    private val _videoError = MutableStateFlow<String?>(null)
    internal val videoError: StateFlow<String?> = _videoError.asStateFlow()

    private var textStyleClosed = false

    override fun onCleared() {
        textStyleClosed = true
        musicSearchSession?.close()
        // The recorders are closed only if they were created, so clearing does not construct one
        // just to close it.
        if (voiceRecorderDelegate.isInitialized()) voiceRecorder.close()
        if (videoRecorderDelegate.isInitialized()) videoRecorder.close()
        super.onCleared()
    }

    fun sendVideoNote() {
        val video = videoRecorder.state.value.video ?: return
        if (videoRecorder.state.value.busy) return
        videoRecorder.sending()
        // A reply is attached only when it belongs to the same conversation as the recording.
        val reply = replyTo.value?.takeIf { it.conversationId == video.conversationId }?.clientId
        viewModelScope.launch {
            try {
                // A false result from the enqueue call becomes an exception here, so it shows the
                // retry message below.
                check(
                    repository.enqueueStructured(
                    video.body(),
                    video.messageId,
                    video.conversationId,
                    video.sender,
                    reply,
                    )
                )
                videoRecorder.sent()
                // The reply is cleared only if the user has not chosen a different one meanwhile.
                if (replyTo.value?.clientId == reply) cancelReply()
                repository.syncNow(true)
            } catch (rejected: MessageDeliveryRejected) {
                videoRecorder.error(rejected.userMessage())
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                videoRecorder.error(
                    uiText(
                        R.string.delivery_recording_retry,
                        "Запись осталась здесь. Попробуй отправить ещё раз.",
                    )
                )
            }
        }
    }

    internal fun chooseMedia(uris: List<Uri>, chat: String, shareType: String? = null): Boolean {
        // A pick starts only when no other media is in progress, with one to ten items.
        if (_photoBusy.value || _photoBatch.value.items.isNotEmpty() || _videoBusy.value ||
            _videoDraft.value != null || pendingMedia.isNotEmpty() || uris.isEmpty() || uris.size > 10
        ) return false
        // Bumping here invalidates every job from earlier picks before any new work starts.
        val generation = ++mediaGeneration
        _videoBusy.value = true
        _videoError.value = null
        _videoStatus.value = uiText(R.string.media_feedback_f9706fb5cc18, "Проверяем вложения…")
        videoJob = viewModelScope.launch {
            try {
                // Each entry pairs the URI with whether it is a video; the queue keeps the order
                // the items were picked in.
                val media = uris.map { uri -> uri to repository.isVideoMedia(uri, shareType) }
                // Results for a pick that a newer pick has replaced are dropped, so a slow lookup
                // cannot fill the queue for the wrong chat.
                if (generation != mediaGeneration) return@launch
                pendingMediaChat = chat
                pendingMedia.addAll(media)
                _videoBusy.value = false
                _videoStatus.value = null
                advanceMedia()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == mediaGeneration) {
                    _videoBusy.value = false
                    _videoStatus.value = null
                }
            }
        }
        // True means only that the pick was accepted; the media is checked and prepared
        // afterwards.
        return true
    }

    private fun advanceMedia() {
        val chat = pendingMediaChat ?: return
        // An empty queue ends the pick by clearing the chat it belonged to.
        val next = pendingMedia.firstOrNull() ?: run {
            pendingMediaChat = null
            return
        }
        // Consecutive photos go out together as one batch; videos are prepared one at a time.
        if (!next.second) {
            val photos = buildList {
                // Only the leading run of photos is taken, so [photo, photo, video, photo] becomes
                // a batch of two with the video and the last photo still queued.
                while (pendingMedia.firstOrNull()?.second == false) add(pendingMedia.removeFirst().first)
            }
            choosePhotos(photos, chat)
            return
        }
        val uri = pendingMedia.removeFirst().first
        _videoBusy.value = true
        _videoError.value = null
        val generation = mediaGeneration
        videoJob = viewModelScope.launch {
            try {
                val video = repository.prepareVideo(uri, chat) { status ->
                    if (generation == mediaGeneration) _videoStatus.value = status
                }
                // A video finished for a stale pick is discarded rather than shown, so its
                // attachment is not left behind.
                if (generation == mediaGeneration) _videoDraft.value = video
                else repository.discardUnsentAttachment(video)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == mediaGeneration) {
                    _videoError.value = (error as? VideoImportException)?.message
                        ?: uiText(
                        R.string.media_feedback_1da13af200f7,
                            "Не удалось подготовить видео. Выбери другой файл",
                        )
                }
            } finally {
                // A stale job must not clear the busy flag that a newer pick has set.
                if (generation == mediaGeneration) _videoBusy.value = false
            }
        }
    }

    internal fun editVideoCaption(text: String) {
        if (_videoBusy.value || text.length > 2000) return
        val current = _videoDraft.value ?: return
        // An edit is ignored when the captioned clip would no longer parse, which leaves the draft
        // as it was.
        val edited = current.copy(text = text).takeIf { VideoClip.parse(it.body()) != null } ?: return
        _videoDraft.value = edited
    }

}
