package com.welrilio.messenger.data

import android.content.Context
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.socialMembers
import com.welrilio.messenger.network.socialParticipants
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class ChatRepository(private val context: Context) {
    private val database = MessageDatabase.open(context)
    private val draftStore = DraftStore(context)
    private val draftPersistence = DraftPersistence(database, draftStore)
    private val historyRequests = AtomicLong()
    private val historyReads = AtomicLong()
    private val historyReadLock = Mutex()
    @Volatile
    private var appVisible = false
    @Volatile
    private var warmedHistorySelection = 0L
    @Volatile
    private var selection = 0L

    private val _currentConversationId = MutableStateFlow<String>(PUBLIC_CONVERSATION_ID)
    private val _conversations = MutableStateFlow<List<DirectConversation>>(emptyList())
    private val _currentDirectConversation = MutableStateFlow<DirectConversation?>(null)
    private val _draft = MutableStateFlow("")

    private suspend fun loadSnapshot(
        refreshHistory: Boolean = true,
        refreshProtection: Boolean = true,
    ) {
        val conversationId = _currentConversationId.value
        val selection = selection
        withContext(ioDispatcher) {
            _deletesAvailable.value = database.socialValue("deletes-supported") == "1"
            _editsAvailable.value = database.socialValue("edits-supported") == "1"
            _callsAvailable.value = database.socialValue("calls-supported") == "1"
            _socialEnabled.value = database.socialEnabled()
            _socialSnapshot.value = database.socialSnapshot()
            // When stored history is forgotten for the open conversation, its snapshot is reloaded
            // and the visible draft is cleared.
            _socialSnapshot.value?.conversations.orEmpty().filter { it.isGroup && it.deletedThrough > 0L && !database.directEncryptionRequired(it.conversationId) }
                .forEach { group ->
                    if (draftStore.forgetDeletedHistory(group.conversationId, group.deletedThrough) && group.conversationId == conversationId) {
                        draftSnapshots[conversationId] = draftStore.readSnapshot(conversationId)
                        _draft.value = ""
                    }
                }
            if (refreshHistory && conversationVisible) loadCurrentHistory(invalidatePrevious = false)
            _conversations.value = database.readDirectConversations()
            _socialConversations.value = database.socialConversations(_socialSnapshot.value, _conversations.value)
            if (refreshProtection) loadSelectedProtection(conversationId, selection)
            _socialConversations.value.forEach { conversation ->
                val scope = database.socialValue("e2ee-scope:" + conversation.conversationId)
                if (scope != null) {
                    // A failure on one conversation records the error and moves on to the rest.
                    try { draftStore.protect(conversation.conversationId, scope) }
                    catch (e: Exception) { _draftSaveError.value = uiText(R.string.copy_49e2792d46d9, "Не удалось защитить черновик. Ключи недоступны; отправка приостановлена.") }
                }
            }
            _socialOperations.value = database.socialOperations()
            // Sending stays off while a rights change is pending for the conversation.
            _socialConversations.value = _socialConversations.value.map { it.copy(canSend = it.canSend && !hasPendingRightsChange(it)) }
            _socialChatList.value = _socialConversations.value
            if (_socialEnabled.value) {
                storeParticipants(database.socialParticipants())
                _groupMembers.value = _socialConversations.value.filter { it.isGroup }.associate { it.conversationId to database.socialMembers(it.conversationId) }
            }
        }
        // Results are published only if the selection is unchanged since the start, so a slow load
        // can't overwrite a newer selection.
        if (selection == this@ChatRepository.selection) _currentDirectConversation.value = _conversations.value.firstOrNull { it.conversationId == conversationId }
        if (!appVisible || conversationVisible || selection == warmedHistorySelection) return
        // Warm the timelines of the first listed chats while no conversation is open.
        withContext(ioDispatcher) {
            // tryLock makes a second warm-up skip instead of queueing behind the first.
            if (!historyReadLock.tryLock()) return@withContext
            try {
                // Only the first six listed chats that are neither hidden nor locally deleted are
                // read, with twelve entries each.
                for (conversation in _socialConversations.value.filterNot { it.hidden || it.locallyDeleted }.take(6)) {
                    if (appVisible && !conversationVisible && selection == this@ChatRepository.selection) {
                        try {
                            // The lambda is checked during the read. A superseded read ends the
                            // whole warm-up without marking it done, so it runs again on a later
                            // load.
                            database.readVisibleTimeline(conversation.conversationId, limit = 12) { appVisible && !conversationVisible && selection == this@ChatRepository.selection }
                        } catch (e: HistoryReadSuperseded) { return@withContext }
                    }
                }
                // A selection is recorded as warmed only if it is still current, which stops the
                // same selection from being warmed twice.
                if (appVisible && !conversationVisible && selection == this@ChatRepository.selection) warmedHistorySelection = selection
            } finally { historyReadLock.unlock() }
        }
    }

    suspend fun refreshVisibleHistory() { if (appVisible && conversationVisible) loadCurrentHistory(invalidatePrevious = false) }

    private suspend fun loadCurrentHistory(invalidatePrevious: Boolean = true) {
        val conversationId = _currentConversationId.value
        val selection = selection
        val limit = historyLimit
        // Every call takes a new request number, but the read token only advances when
        // invalidatePrevious is true. With the token at 3, a refresh that doesn't invalidate keeps
        // 3, while an invalidating call moves it to 4 and stops the earlier read at its next
        // check.
        val request = historyRequests.incrementAndGet()
        if (invalidatePrevious) historyReads.incrementAndGet()
        val token = historyReads.get()
        withContext(ioDispatcher) {
            if (!appVisible || conversationVisible || request != historyRequests.get() || token != historyReads.get() || selection != this@ChatRepository.selection) return@withContext
            try {
                database.ensureSocialJoins()
                database.ensureTimerStarts()
                database.purgeExpired()
                database.readVisibleTimeline(conversationId, limit) { request == historyRequests.get() && appVisible && !conversationVisible && token == historyReads.get() && selection == this@ChatRepository.selection }
            } catch (e: HistoryReadSuperseded) {}
        }
    }
    private fun stageDraft(conversationId: String, text: String): DraftSnapshot {
        val snapshot = draftStore.newSnapshot(text, conversationId)
        // The in-memory snapshot is updated before persistence is submitted, so
        // captureTextStyleDraft sees the newest text.
        draftSnapshots[conversationId] = snapshot
        draftPersistence.submit(conversationId, snapshot)
        return snapshot
    }
    /**
     * An in-flight snapshot wins over the one recovered from storage.
     */
    private fun recoverDraftSnapshot(conversationId: String): DraftSnapshot = draftPersistence.latestSnapshot(conversationId) ?: draftStore.readRecoverableSnapshot(database, conversationId)
    /**
     * A conversation with no draft version yet starts at 1.
     */
    fun updateDraft(value: String) { val id = _currentConversationId.value; draftVersions[id] = (draftVersions[id] ?: 0L) + 1L; _draft.value = value; stageDraft(id, value) }
    private val textStyleIdentity: DeviceIdentity by lazy { DeviceIdentityStore(context).getOrCreate() }
    internal fun captureTextStyleDraft(composerGeneration: Long): TextStyleDraftTarget? {
        val conversationId = _currentConversationId.value
        val snapshot = draftSnapshots[conversationId] ?: return null
        // Returns null when there is no snapshot for the conversation or the draft is blank.
        return TextStyleDraftTarget(snapshot, selection, composerGeneration).takeIf { _draft.value.isNotBlank() && isTextStyleDraftCurrent(it) }
    }
}
