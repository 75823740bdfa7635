package com.welrilio.messenger

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDeliveryRejected
import com.welrilio.messenger.data.userMessage
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.VideoNoteRecorder
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.network.DeviceIdentity
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(private val repository: ChatRepository) : ViewModel() {
    /**
     * Created on first use and tied to viewModelScope, so its work ends when the view model is
     * cleared.
     */
    internal val videoRecorder: VideoNoteRecorder by lazy {
        VideoNoteRecorder(repository.applicationContext, viewModelScope)
    }
    private var autoSendVideo = false
    private val _replyTo = MutableStateFlow<Message?>(null)
    val replyTo: StateFlow<Message?> = _replyTo

    fun discardAttachment(attachment: ProtectedAttachment) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.discardUnsentAttachment(attachment)
        }
    }

    suspend fun prepareMusic(uri: Uri, chat: String, listen: Boolean) =
        repository.prepareMusic(uri, chat, listen)

    suspend fun sendMusic(music: Music): Boolean {
        // Listen-together tracks and tracks for another conversation are never sent as replies.
        val reply = replyTo.value
            ?.takeIf { !music.listen && it.conversationId == music.conversationId }
            ?.clientId
        val sent = repository.enqueueStructured(
            music.body(),
            music.messageId,
            music.conversationId,
            music.sender,
            reply
        )
        if (sent) {
            // Clear the reply only if it is still the one just sent; another message may have been
            // chosen while the enqueue was suspended.
            if (reply != null && replyTo.value?.clientId == reply) {
                cancelReply()
            }
            // The sync is not awaited; the result returns as soon as the message is queued.
            viewModelScope.launch { repository.syncNow(true) }
        }
        return sent
    }

    internal suspend fun sendVkTrack(track: VkTrack, chat: String): Boolean {
        // The body must parse back to an equal track; otherwise this throws before anything is
        // queued.
        check(VkTrack.parse(track.body()) == track)
        val sender = DeviceIdentity(repository.applicationContext).id
        val reply = replyTo.value
            ?.takeIf { it.conversationId == chat }
            ?.clientId
        val sent = repository.enqueueStructured(
            track.body(),
            UUID.randomUUID().toString(),
            chat,
            sender,
            reply
        )
        if (sent) {
            // Same rule as for music: a reply chosen during the enqueue is kept.
            if (reply != null && replyTo.value?.clientId == reply) {
                cancelReply()
            }
            viewModelScope.launch { repository.syncNow(true) }
        }
        return sent
    }

    fun sendVoice() {
        val draft = voiceRecorder.state.value
        val voice = draft.voice
        if (voice == null || draft.busy) return
        voiceRecorder.sending()
        // The reply is taken at tap time, before the coroutine starts.
        val reply = replyTo.value
            ?.takeIf { it.conversationId == voice.conversationId }
            ?.clientId
        viewModelScope.launch {
            try {
                // A false result throws IllegalStateException, which the generic catch reports as
                // a retry message.
                check(
                    repository.enqueueStructured(
                        voice.body(),
                        voice.messageId,
                        voice.conversationId,
                        voice.sender,
                        reply
                    )
                )
                voiceRecorder.sent()
                // Cleared only when the reply is unchanged; a null reply also matches when none is
                // selected.
                if (replyTo.value?.clientId == reply) {
                    cancelReply()
                }
                repository.syncNow(true)
            } catch (e: CancellationException) {
                throw e
            } catch (rejected: MessageDeliveryRejected) {
                voiceRecorder.error(rejected.userMessage())
            } catch (e: Exception) {
                voiceRecorder.error(
                    uiText(
                        R.string.delivery_recording_retry,
                        "\u0417\u0430\u043f\u0438\u0441\u044c \u043e\u0441\u0442\u0430\u043b\u0430\u0441\u044c \u0437\u0434\u0435\u0441\u044c. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u0435\u0449\u0451 \u0440\u0430\u0437."
                    )
                )
            }
        }
    }

    fun startVideoNote(chat: String) {
        autoSendVideo = false
        videoRecorder.start(chat)
    }

    fun finishVideoNote() {
        // A tap too short to have produced anything is treated as a cancel.
        if (!videoRecorder.state.value.recording &&
            videoRecorder.state.value.duration < 300 &&
            videoRecorder.state.value.video == null
        ) {
            cancelVideoNote()
            return
        }
        // Raised before finish() and lowered only when the note is sent here at once; otherwise it
        // stays raised after this call returns.
        autoSendVideo = true
        videoRecorder.finish()
        if (videoRecorder.state.value.video != null && !videoRecorder.state.value.busy) {
            autoSendVideo = false
            sendVideoNote()
        }
    }

    fun cancelVideoNote() {
        autoSendVideo = false
        videoRecorder.cancel()
    }
}
