package com.welrilio.messenger.data

import android.content.Context
import com.welrilio.messenger.network.SyncEngine
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ChatRepository(
    context: Context,
    private val syncEngine: SyncEngine? = null,
    private val hasNetworkRoute: () -> Boolean = { false },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val canSynchronize: () -> Boolean = { true },
    private val changesLoader: (suspend (String) -> String?)? = null,
    private val onSyncRequested: () -> Unit = {}
) {
    private val appContext = context.applicationContext
    private val database = MessageDatabase(appContext)
    @Volatile
    private var appVisible = false
    @Volatile
    private var historyPaused = false
    private val historyReads = AtomicLong()
    @Volatile
    private var warmedHistorySelection = -1L
    @Volatile
    private var conversationVisible = false
    private val _visibility = MutableStateFlow(false)
    private val _connectionState = MutableStateFlow(ConnectionState.CONNECTING)
    private val _currentConversationId = MutableStateFlow("")
    private val _conversations = MutableStateFlow<List<DirectConversation>>(emptyList())
    private val _socialConversations = MutableStateFlow<List<SocialConversation>>(emptyList())
    private val _socialChatList = MutableStateFlow<List<SocialConversation>>(emptyList())
    fun setAppVisible(visible: Boolean) {
        historyPaused = !visible
        database.setPresentationVisible(visible)
        // Every hide bumps historyReads and resets warmedHistorySelection to -1.
        if (!visible) {
            historyReads.incrementAndGet()
            warmedHistorySelection = -1L
        }
        appVisible = visible
        _visibility.value = visible
    }
    fun isAppVisible(): Boolean = appVisible

    suspend fun messagesDisplayed(chatId: String, ids: Set<String>) {
        if (!appVisible || !conversationVisible || _currentConversationId.value != chatId) return
        var readChanged = false
        val markedRead = withContext(ioDispatcher) {
            // Checked again on the IO dispatcher because visibility or the open conversation may
            // change between the first check and this block running.
            if (!appVisible || !conversationVisible || _currentConversationId.value != chatId) {
                return@withContext false
            }
            readChanged = database.markVisibleMessagesRead(chatId, ids)
            val conversation = database.socialConversation(chatId) ?: return@withContext false
            val actorId = database.socialValue("identity") ?: return@withContext false
            // Local read state is already saved; a receipt is queued only when the conversation
            // can send and has no pending rights change.
            if (!conversation.canSend || hasPendingRightsChange(conversation)) return@withContext false
            database.queueReadReceipt(
                chatId, ids, actorId, sendRevision(conversation)
            )
        }
        // Refresh the cached conversation lists so unread counts reflect the new read state
        if (readChanged) {
            withContext(ioDispatcher) {
                _conversations.value = database.readDirectConversations()
                // canSend is masked with the same pending-rights test, so the lists match the
                // receipt rule above.
                _socialConversations.value = database.socialConversations(conversations = _conversations.value)
                    .map { it.copy(canSend = it.canSend && !hasPendingRightsChange(it)) }
                _socialChatList.value = _socialConversations.value
            }
        }
        // Sync is requested only when a receipt was queued, not for a local read-state change
        // alone.
        if (!markedRead) return
        onSyncRequested()
        syncNow(requireFresh = true)
    }

    suspend fun setConversationVisible(visible: Boolean) {
        conversationVisible = visible
    }

    suspend fun awaitChanges(cursor: String): String? {
        // Null when hidden, sync is disabled, there is no route or loader, or the loader returns
        // null.
        if (!appVisible || !canSynchronize() || !hasNetworkRoute()) return null
        val loader = changesLoader ?: return null
        val changed = loader(cursor) ?: return null
        // The connection counts as verified only after a non-null result.
        connectionVerified()
        return changed
    }

    fun networkChanged(available: Boolean) {
        // Without a sync engine, connection state never changes here.
        if (syncEngine == null) return
        if (!available) {
            _connectionState.value = ConnectionState.OFFLINE
            return
        }
        // Regaining the network only moves OFFLINE to CONNECTING and leaves any other state as is.
        if (_connectionState.value == ConnectionState.OFFLINE) {
            _connectionState.value = ConnectionState.CONNECTING
        }
    }

    private fun networkFailureState(): ConnectionState =
        if (hasNetworkRoute()) {
            ConnectionState.SERVER_UNREACHABLE
        } else {
            ConnectionState.OFFLINE
        }
}
