package com.welrilio.messenger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.ProfileMood
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatViewModel(
    val repository: ChatRepository,
) : ViewModel() {
    internal var replyRevision = 0L

    private val socialOperations: StateFlow<List<SocialOperation>> = repository.socialOperations
    private val _socialCommandSubmitting = MutableStateFlow(false)
    private val _socialCommandError = MutableStateFlow<String?>(null)
    private val _replyTo = MutableStateFlow<Message?>(null)

        fun socialCommand(command: JSONObject) {
        // Ignored while a command is being submitted or an operation is still pending.
        if (_socialCommandSubmitting.value || socialOperations.value.any { it.error == null }) return
        // Set before launching so that a second call made before the coroutine starts is rejected
        // by the guard above.
        _socialCommandSubmitting.value = true
        _socialCommandError.value = null
        viewModelScope.launch {
            try {
                repository.socialCommand(command)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _socialCommandError.value = uiText(R.string.copy_e0b6e7276313, "Не удалось сохранить действие на устройстве. Попробуй ещё раз.")
            } finally {
                // Cleared on success, failure and cancellation alike, or later commands would stay
                // blocked.
                _socialCommandSubmitting.value = false
            }
        }
    }

        suspend fun saveContactNote(owner: String, peer: String, note: String) {
        repository.saveContactNote(owner, peer, note)
    }

        suspend fun cachedShumNumber(owner: String) = repository.cachedShumNumber(owner)

        suspend fun loadShumNumber(owner: String) = repository.loadShumNumber(owner)

        suspend fun findShumNumber(number: String) = repository.findShumNumber(number)

        suspend fun shumNumberBlocks() = repository.shumNumberBlocks()

        suspend fun enqueueShumNumberCommand(owner: String, command: JSONObject) {
        // Throws IllegalStateException while a social command is being submitted or any operation
        // is still pending, the same rule socialCommand applies silently.
        check(!_socialCommandSubmitting.value && socialOperations.value.none { it.error == null })
        _socialCommandSubmitting.value = true
        try {
            repository.enqueueShumNumberCommand(owner, command)
            // The sync is launched rather than awaited, so the submitting flag is cleared once the
            // command is queued, before the sync finishes.
            viewModelScope.launch { repository.syncNow(force = true) }
        } finally {
            _socialCommandSubmitting.value = false
        }
    }

        suspend fun saveOwnMood(owner: String, mood: ProfileMood) {
        repository.saveOwnMood(owner, mood)
    }

        fun dismissOperation(id: String) {
        viewModelScope.launch { repository.dismissOperation(id) }
    }

        fun setConversationArchived(id: String, archived: Boolean) {
        viewModelScope.launch {
            try {
                repository.setConversationArchived(id, archived)
                // A success clears an error left by an earlier action.
                _socialCommandError.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Prefers the repository's own message and uses the generic text only when it is
                // null.
                _socialCommandError.value = error.message ?: uiText(R.string.copy_704f9cd36278, "Не удалось обновить список чатов.")
            }
        }
    }

        fun deleteConversationLocally(id: String) {
        viewModelScope.launch {
            try {
                repository.deleteConversationLocally(id)
                _socialCommandError.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _socialCommandError.value = error.message ?: uiText(R.string.copy_065546f06075, "Не удалось удалить чат.")
            }
        }
    }

    fun retryMessage(message: Message) {
        viewModelScope.launch { repository.retryMessage(message) }
    }

    fun cancelReply() {
        // Bumping the revision lets holders of an older value see that the reply was cancelled.
        replyRevision += 1
        _replyTo.value = null
    }
}
