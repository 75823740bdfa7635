package com.welrilio.messenger

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.appendSharedTextToDraft
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoDraftBatch
import com.welrilio.messenger.media.VideoClip
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(internal val repository: ChatRepository) : ViewModel() {
    private val messages: StateFlow<List<Message>> = repository.messages

    val currentConversationId = repository.currentConversationId

    private val _editing = MutableStateFlow<Message?>(null)
    val editing: StateFlow<Message?> = _editing

    private val _replyTo = MutableStateFlow<Message?>(null)
    val replyTo: StateFlow<Message?> = _replyTo

    private val _photoBatch = MutableStateFlow(PhotoDraftBatch())
    val photoBatch: StateFlow<PhotoDraftBatch> = _photoBatch

    private val _photoBusy = MutableStateFlow(false)
    val photoBusy: StateFlow<Boolean> = _photoBusy

    private val _videoDraft = MutableStateFlow<VideoClip?>(null)
    val videoDraft: StateFlow<VideoClip?> = _videoDraft

    private val _videoBusy = MutableStateFlow(false)
    val videoBusy: StateFlow<Boolean> = _videoBusy

    internal val pendingMedia = ArrayDeque<Pair<Uri, Boolean>>()

    fun deleteForEveryone(message: Message) {
        // Reply and edit state are cleared before the server call, so they stay cleared even if
        // the delete fails.
        if (_replyTo.value?.clientId == message.clientId) _replyTo.value = null
        cancelEdit()
        viewModelScope.launch {
            if (repository.deleteForEveryone(message)) {
                repository.syncNow(showErrors = true)
            }
        }
    }

    internal suspend fun currentSelection(messages: List<Message>) =
        repository.currentSelection(messages)

    // Returns the client ids that were actually removed.
    internal suspend fun deleteSelected(messages: List<Message>, everyone: Boolean): Set<String> {
        val removed = if (everyone) {
            // Deleting for everyone is all or nothing: either every given id counts as removed or
            // none does.
            if (repository.deleteForEveryone(messages)) messages.map(Message::clientId).toSet() else emptySet()
        } else {
            repository.deleteLocally(messages)
        }
        if (_replyTo.value?.clientId in removed) _replyTo.value = null
        if (_editing.value?.clientId in removed) cancelEdit()
        // Sync runs only after a successful delete for everyone; local deletes never trigger it.
        if (everyone && removed.isNotEmpty()) viewModelScope.launch { repository.syncNow(showErrors = true) }
        return removed
    }

    fun deleteLocally(message: Message) {
        if (_replyTo.value?.clientId == message.clientId) _replyTo.value = null
        viewModelScope.launch {
            repository.deleteLocally(message.clientId)
        }
    }

    fun refreshParticipants() {
        viewModelScope.launch {
            repository.refreshParticipants()
        }
    }

    fun openDirectConversation(peerDeviceId: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // The reply target is dropped before the conversation opens, whatever result onResult
            // receives.
            _replyTo.value = null
            onResult(repository.openDirectConversation(peerDeviceId))
        }
    }

    internal suspend fun acceptSharedText(conversationId: String, text: String) {
        if (_editing.value != null) {
            throw IllegalStateException(uiText(R.string.video565_finish_edit, "Сначала заверши редактирование сообщения"))
        }
        // Shared text is refused while any photo or video is busy, drafted or still queued in
        // pendingMedia.
        if (_photoBusy.value || _photoBatch.value.items.isNotEmpty() || _videoBusy.value ||
            _videoDraft.value != null || pendingMedia.isNotEmpty()
        ) {
            throw IllegalStateException(uiText(R.string.media_feedback_f76beb6c04c8, "Сначала отправь или закрой предыдущие вложения"))
        }
        cancelEdit()
        // A reply target is kept only when the shared text goes into the conversation that is
        // already open.
        if (repository.currentConversationId.value != conversationId) {
            _replyTo.value = null
        }
        repository.selectConversation(conversationId)
        // selectConversation can leave another conversation selected or report a draft save error,
        // so both are checked again before the draft is read or written.
        if (repository.currentConversationId.value != conversationId || repository.draftSaveError.value != null) {
            throw IllegalStateException(uiText(R.string.video565_draft_unavailable, "Не удалось открыть черновик. Повтори выбор чата"))
        }
        // appendSharedTextToDraft signals a draft that would grow too long with
        // IllegalArgumentException; it is rethrown with a user-facing message and the draft is
        // left unchanged.
        val nextDraft = try {
            appendSharedTextToDraft(repository.draft.value, text)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException(uiText(R.string.video565_draft_full, "Вместе с черновиком получается больше 4000 символов. Сократи черновик или выбери другой чат"))
        }
        repository.updateDraft(nextDraft)
    }
}
