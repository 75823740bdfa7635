package com.welrilio.messenger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.network.SyncDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Screen-level orchestration: turns UI intents such as conversation selection, visibility
 * changes and sync retries into repository calls.
 */
class ChatViewModel(private val repository: ChatRepository) : ViewModel() {
    private val _replyTo = MutableStateFlow<Message?>(null)

    /**
     * Reselecting the current conversation only reloads local state. Otherwise the selection
     * begins synchronously and is finished in the background; returns false if it was refused.
     */
    fun selectConversation(conversationId: String, onSelected: () -> Unit): Boolean {
        if (repository.currentConversationId.value == conversationId) {
            viewModelScope.launch { reloadLocalState() }
            onSelected()
            return true
        }
        cancelEdit()
        _replyTo.value = null
        if (!repository.beginConversation(conversationId)) return false
        // Runs before finishConversationSelection, so the caller never waits for the background
        // part of the switch.
        onSelected()
        viewModelScope.launch {
            repository.finishConversationSelection(conversationId)
        }
        return true
    }
    fun openGeneralConversation(onOpened: () -> Unit = {}) {
        viewModelScope.launch {
            _replyTo.value = null
            repository.openGeneralConversation()
            onOpened()
        }
    }
    fun messagesDisplayed(chatId: String, ids: Set<String>) {
        viewModelScope.launch {
            repository.messagesDisplayed(chatId, ids)
        }
    }
    fun setConversationVisible(visible: Boolean) {
        viewModelScope.launch {
            repository.setConversationVisible(visible)
            if (visible) reloadLocalState()
        }
    }
    fun setAppVisible(visible: Boolean) {
        // Read before setAppVisible updates the flag, so a reload runs only on the
        // hidden-to-visible transition and not on repeated visible calls.
        val resumed = visible && !repository.isAppVisible()
        repository.setAppVisible(visible)
        if (resumed) viewModelScope.launch { reloadLocalState(includeChats = true) }
        if (!visible) viewModelScope.launch { repository.flushDrafts() }
    }
    /** Reloads the visible history, and the chat list too when asked for and the app is visible. */
    private suspend fun reloadLocalState(includeChats: Boolean = false) {
        try {
            repository.refreshVisibleHistory()
            // The chat list is skipped when the app is hidden. Visible history is refreshed either
            // way.
            if (!includeChats || !repository.isAppVisible()) return
            repository.load()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            SyncDiagnostics.record(repository.applicationContext, "ui_local_resume", exception)
        }
    }
    fun retrySync() {
        viewModelScope.launch { repository.syncNow() }
    }
    fun refreshContactsIfVisible() {
        viewModelScope.launch {
            if (repository.isAppVisible()) repository.syncNow()
        }
    }
    class Factory(private val repository: ChatRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Throws IllegalArgumentException for any class ChatViewModel cannot be assigned to,
            // which keeps the unchecked cast below sound.
            require(modelClass.isAssignableFrom(ChatViewModel::class.java))
            return ChatViewModel(repository) as T
        }
    }
}
