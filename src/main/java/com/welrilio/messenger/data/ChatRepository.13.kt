package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DirectEncryptionStatus
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ChatRepository(
    private val database: MessageDatabase,
    private val generalConversationId: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val onSyncRequested: () -> Unit = {}
) {
    @Volatile
    private var selection = 0L

    private val _messages = MutableStateFlow<List<Message>>(emptyList())

    @Volatile
    private var historyLimit = 80

    private val _currentConversationId = MutableStateFlow(generalConversationId)
    private val _loadingHistory = MutableStateFlow(true)
    private val _currentDirectConversation = MutableStateFlow<DirectConversation?>(null)
    private val _conversations = MutableStateFlow<List<DirectConversation>>(emptyList())

    private val _hasEarlierMessages = MutableStateFlow(false)

    private val _replySources = MutableStateFlow<Map<String, Message>>(emptyMap())
    private val historyLock = Mutex()
    private val historyReads = AtomicLong()
    private val presentationLock = Any()
    private var displayedHistory: List<Message> = emptyList()

    private val _draft = MutableStateFlow("")
    private val draftVersions = mutableMapOf<String, Long>()

    private val _socialEnabled = MutableStateFlow(false)
    private val _socialConversations = MutableStateFlow<List<SocialConversation>>(emptyList())

    private val _encryption = MutableStateFlow<Map<String, DirectEncryptionStatus>>(emptyMap())

    private val _draftSaveError = MutableStateFlow<String?>(null)

    private val _deletionOutbox = MutableStateFlow<List<Message>>(emptyList())
    private val reactionQueueLock = Mutex()

    fun beginConversation(conversationId: String): Boolean {
        // With social mode on, only listed social conversations may open; a refusal returns false
        // and leaves all state untouched.
        val isAllowed = !_socialEnabled.value ||
            _socialConversations.value.any { it.conversationId == conversationId }
        if (!isAllowed) return false
        // Each begin invalidates tokens captured by earlier loads, so their late results can be
        // told apart by comparing against selection.
        selection += 1
        historyReads.incrementAndGet()
        historyLimit = 80
        // Both are cleared under one lock so displayedHistory and the published messages never
        // disagree.
        synchronized(presentationLock) {
            displayedHistory = emptyList()
            _messages.value = emptyList()
        }
        _deletionOutbox.value = emptyList()
        _replySources.value = emptyMap()
        _hasEarlierMessages.value = false
        _loadingHistory.value = true
        _encryption.value = emptyMap()
        // The id changes only after the old state is cleared, so observers of the new id never see
        // the previous conversation's messages.
        _currentConversationId.value = conversationId
        // Take the matching direct conversation, or none, so the previous
        // conversation's peer is not carried over.
        _currentDirectConversation.value = _conversations.value.firstOrNull {
            it.conversationId == conversationId
        }
        _draft.value = ""
        return true
    }

    suspend fun selectConversation(conversationId: String) {
        if (!beginConversation(conversationId)) return
        finishConversationSelection(conversationId)
    }

    /**
     * Loads the draft, encryption state and messages of the selected conversation in
     * parallel; does nothing if another conversation is selected by now.
     */
    suspend fun finishConversationSelection(conversationId: String) {
        if (conversationId != _currentConversationId.value) return
        // The token and draft version are captured before launching, so each refresh can check
        // that the selection is still current.
        val token = selection
        val draftVersion = draftVersions[conversationId] ?: 0L
        // This waits for all three loads; if one throws, the scope cancels the others.
        coroutineScope {
            launch { refreshDraft(conversationId, token) }
            launch { refreshEncryption(token) }
            launch { refreshMessages(token, conversationId, draftVersion) }
        }
    }

    /**
     * Grows the loaded history window by one page of 80 messages and reloads it.
     */
    suspend fun loadEarlierMessages() {
        if (!_hasEarlierMessages.value) return
        // A call made while a page is loading returns at once instead of queueing a second page.
        if (!historyLock.tryLock()) return
        try {
            // For example, 80 becomes 160, then 240.
            historyLimit += 80
            _loadingHistory.value = true
            load()
        } finally {
            _loadingHistory.value = false
            historyLock.unlock()
        }
    }

    /**
     * Searches the messages of [chat] for [query], using [plain] to get the plain text
     * of a stored message.
     */
    internal fun searchMessages(
        chat: String,
        query: String,
        plain: suspend (String) -> String
    ): Flow<SearchResults> = searchConversation(database, chat, query, plain)

    /**
     * Widens the history window just enough to include the message [id], then reloads.
     */
    suspend fun revealMessage(id: String) {
        val conversationId = _currentConversationId.value
        val token = selection
        val count = withContext(ioDispatcher) { database.historySizeThrough(conversationId, id) }
        // The selection may have changed during the read. A limit already covering the message
        // needs no reload; otherwise a limit of 80 with count 130 becomes 130.
        if (token != selection || count <= historyLimit) return
        historyLimit = count
        load()
    }

    suspend fun toggleLike(original: Message, kind: ReactionKind = ReactionKind.HEART): Boolean =
        withContext(NonCancellable) {
            reactionQueueLock.withLock {
                val queued = try {
                    withContext(ioDispatcher) { insertReaction(original, kind) }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failure: Exception) {
                    _draftSaveError.value = uiText(
                        R.string.copy_4d07fca1e770,
                        "Не удалось сохранить реакцию. Попробуй ещё раз."
                    )
                    return@withLock false
                }
                if (queued) {
                    // A sync and reload happen only for a reaction that was actually queued.
                    afterDurableMessageQueued(onSyncRequested) { load() }
                }
                queued
            }
        }

    suspend fun openGeneralConversation() {
        selectConversation(generalConversationId)
    }

}
