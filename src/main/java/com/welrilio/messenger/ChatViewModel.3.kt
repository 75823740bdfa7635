package com.welrilio.messenger

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.ReactionKind
import com.welrilio.messenger.data.TextStyleDraftTarget
import com.welrilio.messenger.media.MusicSearchClient
import com.welrilio.messenger.media.MusicSearchSession
import com.welrilio.messenger.media.VoiceDraft
import com.welrilio.messenger.media.VoiceRecorder
import com.welrilio.messenger.network.StructuredContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Exposes repository state and runs chat actions in the view model scope.
 */
class ChatViewModel(
) : ViewModel() {
    private val repository = AppServices.repository

    val messages = repository.messages
    val hasEarlierMessages = repository.hasEarlierMessages
    val loadingHistory = repository.loadingHistory
    val replySources = repository.replySources
    val requestedPlace = repository.requestedPlace
    val draft = repository.draft
    val connectionState = repository.connectionState
    val authenticationRequired = repository.authenticationRequired
    val accessRevoked = repository.accessRevoked
    val participantNames = repository.participantNames
    val participants = repository.participants
    val conversations = repository.conversations
    val currentConversationId = repository.currentConversationId
    val currentDirectConversation = repository.currentDirectConversation
    val networkEnabled = repository.networkEnabled
    val socialEnabled = repository.socialEnabled
    val socialSnapshot = repository.socialSnapshot
    val socialConversations = repository.socialConversations
    val socialChatList = repository.socialChatList
    val socialOperations = repository.socialOperations
    val socialCommandSubmitting = repository.socialCommandSubmitting
    val socialCommandError = repository.socialCommandError
    val groupMembers = repository.groupMembers
    val syncRevision = repository.syncRevision
    val encryption = repository.encryption
    val draftSaveError = repository.draftSaveError
    val deletionOutbox = repository.deletionOutbox
    val deletesAvailable = repository.deletesAvailable
    val editsAvailable = repository.editsAvailable
    val callsAvailable = repository.callsAvailable
    private val _editing = MutableStateFlow<Message?>(null)
    val editing = _editing.asStateFlow()
    private val _editText = MutableStateFlow("")
    val editText = _editText.asStateFlow()
    private val _encryptionBusy = MutableStateFlow(false)
    val encryptionBusy = _encryptionBusy.asStateFlow()
    private val _replyTo = MutableStateFlow<Message?>(null)
    val replyTo = _replyTo.asStateFlow()
    // A different owner closes the previous search session and starts a new one.
    private var musicSearchOwner: String? = null
    private var musicSearchSession: MusicSearchSession? = null

    internal fun shumotekaSearchFor(
        owner: String,
        currentAccount: () -> Boolean,
    ): MusicSearchSession {
        // The session is reused while the owner stays the same. A new owner closes the old session
        // before its replacement is created.
        if (musicSearchOwner != owner || musicSearchSession == null) {
            musicSearchSession?.close()
            val client = MusicSearchClient()
            musicSearchSession = MusicSearchSession(viewModelScope, client::search, currentAccount)
            musicSearchOwner = owner
        }
        // The branch above leaves a session assigned, so this error is not reached by a single
        // caller.
        return musicSearchSession
            ?: error("Required value was null.")
    }

    internal suspend fun forwardMessage(message: Message, chat: String) = repository.forwardMessage(message, chat)
    internal suspend fun shareCassette(key: String, chat: String) = repository.shareCassette(key, chat)
    internal suspend fun sharePlaylist(id: String, chat: String) = repository.sharePlaylist(id, chat)
    suspend fun revealMessage(id: String) { repository.revealMessage(id) }

    internal fun searchMessages(
        chat: String,
        query: String,
        plain: suspend (String) -> String,
    ) = repository.searchMessages(chat, query, plain)

    fun loadEarlierMessages() {
        viewModelScope.launch { repository.loadEarlierMessages() }
    }

    /**
     * Toggles a reaction on the message and syncs right away when it changed.
     */
    fun toggleLike(message: Message, kind: ReactionKind = ReactionKind.HEART) {
        viewModelScope.launch {
            val changed = repository.toggleLike(message, kind)
            // Syncs only when the toggle actually changed the reaction.
            if (changed) repository.syncNow(true)
        }
    }

    fun selectEdit(message: Message) {
        // Only own messages that the server has ordered or the device has authenticated can be edited.
        val authoritativelyOrdered = message.serverSequence != null ||
            message.deviceAuthenticated
        if (message.isOwn && authoritativelyOrdered && !message.systemEvent &&
            !message.localProtectionFailed &&
            StructuredContent.isEditableText(message.body)
        ) {
            // Bumping the generation makes every text-style target captured before edit mode
            // stale, because isTextStyleDraftCurrent compares composerGeneration.
            textStyleComposerGeneration += 1L
            // Entering edit mode drops any pending reply.
            _replyTo.value = null
            _editing.value = message
            _editText.value = message.body
        }
    }

    fun updateEdit(value: String) { _editText.value = value }
    fun cancelEdit() {
        // Leaving edit mode also invalidates targets captured during it, so they cannot be applied
        // to the restored composer.
        textStyleComposerGeneration += 1L
        _editing.value = null
        _editText.value = ""
    }
    private var textStyleClosed = false
    private var textStyleComposerGeneration = 0L
    private var enqueuing = false
    /**
     * While editing, closed or enqueuing, no draft target is captured and null is returned.
     */
    internal fun captureTextStyleDraft(): TextStyleDraftTarget? =
        if (!textStyleClosed &&
            _editing.value == null &&
            !enqueuing
        ) {
            repository.captureTextStyleDraft(textStyleComposerGeneration)
        } else {
            null
        }

    internal fun isTextStyleDraftCurrent(target: TextStyleDraftTarget): Boolean =
        !textStyleClosed &&
            _editing.value == null &&
            !enqueuing &&
            target.composerGeneration == textStyleComposerGeneration &&
            repository.isTextStyleDraftCurrent(target)

    internal fun applyTextStyleDraft(
        target: TextStyleDraftTarget,
        restoredBody: String,
    ): TextStyleDraftTarget? =
        if (isTextStyleDraftCurrent(target)) {
            repository.replaceTextStyleDraft(target, restoredBody)
        } else {
            null
        }

    /** Restores the original body only when both targets describe the same draft and selection. */
    internal fun undoTextStyleDraft(
        applied: TextStyleDraftTarget,
        original: TextStyleDraftTarget,
    ): TextStyleDraftTarget? {
        // An undo only applies when the applied and original targets share owner, conversation,
        // selection and composer generation. Any mismatch returns null and the draft is left
        // untouched.
        if (applied.owner != original.owner ||
            applied.conversationId != original.conversationId ||
            applied.selection != original.selection ||
            applied.composerGeneration != original.composerGeneration
        ) {
            return null
        }
        // This still goes through isTextStyleDraftCurrent, so the undo fails if the composer
        // changed after the style was applied.
        return applyTextStyleDraft(applied, original.originalBody)
    }
    fun configureEncryption(
        id: String,
        displayedCode: String? = null,
        restartToken: String? = null,
        retry: Boolean = false,
    ) {
        // The busy flag is set synchronously before launching, so a second call made before the
        // first finishes returns at once. The finally block clears it even when the repository
        // call throws or is cancelled.
        if (_encryptionBusy.value) return
        _encryptionBusy.value = true
        viewModelScope.launch {
            try {
                repository.configureEncryption(id, displayedCode, restartToken, retry)
            } finally {
                _encryptionBusy.value = false
            }
        }
    }

    // Voice note state and lifecycle.
    private val voiceRecorderDelegate = lazy { VoiceRecorder(viewModelScope) }
    private val voiceRecorder by voiceRecorderDelegate
    internal val voiceState: StateFlow<VoiceDraft> get() = voiceRecorder.state
    internal var autoSendVoice = false
    fun startVoice(chat: String) {
        // Clears a leftover auto-send flag from an earlier finishVoice so the new recording is not
        // sent on its own.
        autoSendVoice = false
        voiceRecorder.start(chat)
    }
    /**
     * Skips building a recorder only to stop it when no recording was ever started.
     */
    fun stopVoice() { if (voiceRecorderDelegate.isInitialized()) voiceRecorder.stop() }
    /** Stops a held voice note and sends it at once when it is ready, otherwise marks it for automatic sending. */
    fun finishVoice() {
        // A release that is no longer recording, stayed under 300 of the recorder's duration units
        // and produced no voice note is discarded instead of sent.
        if (!voiceRecorder.state.value.recording &&
            voiceRecorder.state.value.duration < 300 &&
            voiceRecorder.state.value.voice == null) {
            cancelVoice()
            return
        }
        autoSendVoice = true
        voiceRecorder.stop()
        // If stopping already produced a ready voice note, it is sent here and the flag is
        // cleared. Otherwise autoSendVoice stays true so the note is marked for sending once it is
        // ready.
        if (voiceRecorder.state.value.voice != null && !voiceRecorder.state.value.busy) {
            autoSendVoice = false
            sendVoice()
        }
    }
    fun cancelVoice() {
        autoSendVoice = false
        voiceRecorder.cancel()
    }

}
