/*
 * Bridges the chat screen and ChatRepository. Most public flows are read straight from the
 * repository, while local MutableStateFlows track editing, replies, media drafts, gestures and
 * social commands. Actions launch in viewModelScope, call into the repository and, when something
 * was queued, usually follow with syncNow(true). Three counters let asynchronous work check that
 * the state it started from still holds before it writes results or clears a reply:
 * mediaGeneration for media picks, replyRevision for replies and textStyleComposerGeneration for
 * text-style drafts. Picked media enter pendingMedia through chooseMedia, and advanceMedia drains
 * the queue: runs of photos become one batch, and each video becomes a single draft.
 */
package com.welrilio.messenger

import android.app.Application
import android.net.Uri
import androidx.compose.ui.platform.ClipboardManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.data.DirectConversation
import com.welrilio.messenger.data.MentionText
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDeliveryRejected
import com.welrilio.messenger.data.ProfileMood
import com.welrilio.messenger.data.ReactionKind
import com.welrilio.messenger.data.ShumNumberProfile
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.SocialSnapshot
import com.welrilio.messenger.data.TextStyleDraftTarget
import com.welrilio.messenger.data.appendSharedTextToDraft
import com.welrilio.messenger.data.userMessage
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.location.PlaceMessage
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicSearchClient
import com.welrilio.messenger.media.MusicSearchSession
import com.welrilio.messenger.media.PhotoCrop
import com.welrilio.messenger.media.PhotoDraftBatch
import com.welrilio.messenger.media.PhotoDraftItem
import com.welrilio.messenger.media.PhotoStroke
import com.welrilio.messenger.media.originalPhotoError
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoImportException
import com.welrilio.messenger.media.VideoNoteRecorder
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.media.VoiceDraft
import com.welrilio.messenger.media.VoiceRecorder
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryptionStatus
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.StructuredContent
import com.welrilio.messenger.network.SyncDiagnostics
import com.welrilio.messenger.network.SyncProgress
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.network.TransportException
import com.welrilio.messenger.stickers.Sticker
import com.welrilio.messenger.ui.MessageSelectionCopy
import com.welrilio.messenger.ui.PhotoDrawingState
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlin.Lazy
import kotlin.Pair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

// State held by the chat screen: message and conversation flows, social and
// encryption status, editing and reply state, and the media drafts and recorders.
class ChatViewModel(
    app: Application,
) : AndroidViewModel(app) {
    /**
     * Most public flows below are this repository's own flows, exposed under the view model's
     * names rather than copied into local state.
     */
    internal val repository: ChatRepository = ChatRepository.get(app)

    val messages: StateFlow<List<Message>> = repository.messages
    val hasEarlierMessages: StateFlow<Boolean> = repository.hasEarlierMessages
    val loadingHistory: StateFlow<Boolean> = repository.loadingHistory
    val replySources: StateFlow<Map<String, Message>> = repository.replySources
    val requestedPlace = MutableStateFlow<String?>(null)
    val draft: StateFlow<String> = repository.draft
    val connectionState: StateFlow<ConnectionState> = repository.connectionState
    val authenticationRequired: StateFlow<Boolean> = repository.authenticationRequired
    val accessRevoked: StateFlow<Boolean> = repository.accessRevoked
    val participantNames: StateFlow<Map<String, String>> = repository.participantNames
    val participants: StateFlow<List<Participant>> = repository.participants
    val conversations: StateFlow<List<DirectConversation>> = repository.conversations
    val currentConversationId: StateFlow<String> = repository.currentConversationId
    val currentDirectConversation: StateFlow<DirectConversation?> = repository.currentDirectConversation
    /**
     * Read once when the view model is built, unlike the flows around it, so a later change in the
     * repository is not seen here.
     */
    val networkEnabled: Boolean = repository.networkEnabled
    val socialEnabled: StateFlow<Boolean> = repository.socialEnabled
    val socialSnapshot: StateFlow<SocialSnapshot?> = repository.socialSnapshot
    val socialConversations: StateFlow<List<SocialConversation>> = repository.socialConversations
    val socialChatList: StateFlow<List<SocialConversation>?> = repository.socialChatList
    val socialOperations: StateFlow<List<SocialOperation>> = repository.socialOperations
    /**
     * Set while a social command is being submitted. Both socialCommand and
     * enqueueShumNumberCommand refuse to start while it is true.
     */
    private val _socialCommandSubmitting = MutableStateFlow(false)
    val socialCommandSubmitting: StateFlow<Boolean> = _socialCommandSubmitting.asStateFlow()
    /**
     * Written by socialCommand, setConversationArchived and deleteConversationLocally when they
     * fail; the latter two also reset it to null when they succeed.
     */
    private val _socialCommandError = MutableStateFlow<String?>(null)
    val socialCommandError = _socialCommandError.asStateFlow()
    val groupMembers: StateFlow<Map<String, List<Participant>>> = repository.groupMembers
    val syncRevision: StateFlow<Long> = repository.syncRevision
    val encryption: StateFlow<Map<String, DirectEncryptionStatus>> = repository.encryption
    val draftSaveError: StateFlow<String?> = repository.draftSaveError
    val deletionOutbox: StateFlow<List<Message>> = repository.deletionOutbox
    val deletesAvailable = repository.deletesAvailable
    val editsAvailable = repository.editsAvailable
    val callsAvailable = repository.callsAvailable
    /**
     * The message under edit. While it is set, captureTextStyleDraft returns null and send queues
     * an edit instead of the composer draft.
     */
    private val _editing = MutableStateFlow<Message?>(null)
    val editing = _editing.asStateFlow()
    /**
     * Seeded from the message body in selectEdit, changed by updateEdit and reset to an empty
     * string by cancelEdit.
     */
    private val _editText = MutableStateFlow("")
    val editText = _editText.asStateFlow()
    /**
     * Set before the launch in configureEncryption, so a second call made while one is running
     * returns at once.
     */
    private val _encryptionBusy = MutableStateFlow(false)
    val encryptionBusy = _encryptionBusy.asStateFlow()
    /**
     * The message being replied to. cancelReply and selectReply bump replyRevision when they
     * change it, but the direct null assignments in the delete, open-conversation and selection
     * paths do not.
     */
    private val _replyTo = MutableStateFlow<Message?>(null)
    val replyTo = _replyTo.asStateFlow()
    /**
     * The recorder is built on first access, and at that point collectVoiceDrafts starts for it in
     * viewModelScope. Until then no recorder or collector exists.
     */
    private val voiceRecorderDelegate: Lazy<VoiceRecorder> = lazy {
        VoiceRecorder(app, viewModelScope).also { recorder ->
            viewModelScope.launch { collectVoiceDrafts(recorder) }
        }
    }
    /**
     * Any read of this property creates the recorder, so paths that must not create it (stopVoice,
     * onCleared) check isInitialized first.
     */
    private val voiceRecorder: VoiceRecorder get() = voiceRecorderDelegate.value
    /**
     * Same lazy pattern as the voice recorder: the first access builds the video note recorder and
     * starts collectVideoDrafts for it.
     */
    private val videoRecorderDelegate: Lazy<VideoNoteRecorder> = lazy {
        VideoNoteRecorder(app, viewModelScope).also { recorder ->
            viewModelScope.launch { collectVideoDrafts(recorder) }
        }
    }
    internal val videoRecorder: VideoNoteRecorder get() = videoRecorderDelegate.value
    /**
     * The batch of prepared photo drafts plus the selected id. A non-empty batch blocks
     * chooseMedia, choosePhotos and acceptSharedText.
     */
    internal val _photoBatch = MutableStateFlow(PhotoDraftBatch())
    val photoBatch = _photoBatch.asStateFlow()
    /**
     * True while photos are loading, being drawn on, cropped or sent. Select, caption, view-once,
     * remove and cancel calls all return early while it is set.
     */
    internal val _photoBusy = MutableStateFlow(false)
    val photoBusy = _photoBusy.asStateFlow()
    internal val _photoError = MutableStateFlow<String?>(null)
    val photoError = _photoError.asStateFlow()
    /**
     * Strokes for the selected photo. Cleared whenever the selection changes or a photo is
     * removed, cancelled, drawn or cropped, so strokes never carry over to another photo.
     */
    val photoDrawing = PhotoDrawingState()
    /**
     * The single prepared video waiting for a caption and a send.
     */
    private val _videoDraft = MutableStateFlow<VideoClip?>(null)
    val videoDraft = _videoDraft.asStateFlow()
    /**
     * True while a pick is being checked, a video is being prepared or a video draft is being
     * queued. It makes new picks, caption edits and repeated sends return early.
     */
    internal val _videoBusy = MutableStateFlow(false)
    val videoBusy = _videoBusy.asStateFlow()
    /**
     * True only inside sendVideoDraft. cancelVideoDraft refuses while it is set, so a draft is not
     * discarded in the middle of being queued.
     */
    private val _videoSending = MutableStateFlow(false)
    val videoSending = _videoSending.asStateFlow()
    private val _videoStatus = MutableStateFlow<String?>(null)
    val videoStatus = _videoStatus.asStateFlow()
    internal val _videoError = MutableStateFlow<String?>(null)
    val videoError = _videoError.asStateFlow()
    /**
     * The conversation that the remaining pendingMedia items go to. advanceMedia does nothing
     * while it is null and sets it to null once the queue is empty.
     */
    internal var pendingMediaChat: String? = null
    /**
     * Set by finishVideoNote when the clip was not ready to send at once. startVideoNote,
     * cancelVideoNote and an immediate send reset it.
     */
    internal var autoSendVideo = false
    /**
     * The voice counterpart of autoSendVideo, kept by startVoice, finishVoice and cancelVoice in
     * the same way.
     */
    internal var autoSendVoice = false
    /**
     * The latest media job launched by chooseMedia, advanceMedia or sendVideoDraft.
     * cancelVideoDraft cancels whichever one is stored.
     */
    private var videoJob: Job? = null
    // Picked media URIs waiting to be processed.
    internal val pendingMedia = ArrayDeque<Pair<Uri, Boolean>>()
    /**
     * True from the moment send starts until the draft is presented or the send ends. It blocks a
     * second send and any text-style capture or apply.
     */
    private var enqueuing = false
    /**
     * Lets only one gesture be queued at a time.
     */
    private val _gestureBusy = MutableStateFlow(false)
    val gestureBusy = _gestureBusy.asStateFlow()
    private val _gestureError = MutableStateFlow<String?>(null)
    val gestureError = _gestureError.asStateFlow()
    // A different owner closes the previous search session and starts a new one.
    private var musicSearchOwner: String? = null
    /**
     * The live session for musicSearchOwner. It is closed when the owner changes and in onCleared.
     */
    private var musicSearchSession: MusicSearchSession? = null
    /**
     * Bumped by selectEdit, cancelEdit and send. A TextStyleDraftTarget captured at value 3 stops
     * being current once a send moves the value to 4, and applying it then returns null.
     */
    private var textStyleComposerGeneration = 0L
    /**
     * Set only in onCleared. After that, every text-style capture, check and apply returns null or
     * false.
     */
    private var textStyleClosed = false
    // Bumped on every new pick; work started for an older pick leaves the state alone.
    internal var mediaGeneration = 0L
    // Captured when a send starts and compared afterwards, so only the reply still in place is cancelled.
    internal var replyRevision = 0L

    init {
        // load runs in its own coroutine so it is not held up by the long-running collectors
        // launched below.
        viewModelScope.launch { repository.load() }
        viewModelScope.launch {
            if (!repository.networkEnabled) return@launch
            // collectLatest cancels the previous block when visibility changes, so if the app is
            // hidden again within the 900 ms wait, the pending refresh is dropped.
            repository.visibility.collectLatest { visible ->
                repository.keepMessagingAppOnTop(visible)
                if (visible) {
                    delay(900)
                    // In social mode only the social state is refreshed; otherwise only the
                    // visible peer state is.
                    if (socialEnabled.value) repository.refreshSocialStateUnlessBound()
                    else repository.refreshVisiblePeerState()
                }
            }
        }
        // These collectors are installed only when the network is enabled. Without it, none of the
        // SyncProgress or SyncScheduler streams is observed.
        if (repository.networkEnabled) {
            viewModelScope.launch {
                // Each acknowledgement carries a message id and its server sequence.
                SyncProgress.acknowledged.collect(AckCollector(this@ChatViewModel))
            }
            viewModelScope.launch {
                // Every sync change reloads the visible state.
                SyncProgress.changes.collect(VisibilityLoadCollector(this@ChatViewModel))
            }
            // Forwards network availability changes to the repository.
            viewModelScope.launch {
                // filterNotNull skips null values, and each remaining availability value is handed
                // to repository.networkChanged.
                SyncScheduler.networkAvailable.filterNotNull().collect(repository::networkChanged)
            }
            viewModelScope.launch {
                // Each foreground sync request goes to a ForegroundSyncCollector that holds this
                // view model.
                SyncScheduler.foregroundRequests.collect(ForegroundSyncCollector(this@ChatViewModel))
            }
        }
    }

    /**
     * textStyleClosed is set first so later text-style calls return nothing. The recorders are
     * closed only if they were created, so clearing never builds one just to close it.
     */
    override fun onCleared() {
        textStyleClosed = true
        musicSearchSession?.close()
        if (voiceRecorderDelegate.isInitialized()) voiceRecorder.close()
        if (videoRecorderDelegate.isInitialized()) videoRecorder.close()
        super.onCleared()
    }

    /**
     * Returns the cached session while the owner stays the same. A new owner closes the old
     * session and builds a new one around a fresh MusicSearchClient. currentAccount is used only
     * when a session is created: a second call for owner "a" keeps the first lambda, and a call
     * for "b" closes "a"'s session.
     */
    internal fun shumotekaSearchFor(
        owner: String,
        currentAccount: () -> Boolean,
    ): MusicSearchSession {
        if (musicSearchOwner != owner || musicSearchSession == null) {
            musicSearchSession?.close()
            val client = MusicSearchClient()
            musicSearchSession = MusicSearchSession(viewModelScope, client::search, currentAccount)
            musicSearchOwner = owner
        }
        // The branch above assigns a session whenever the field was null, so this fallback does
        // not run in the normal flow.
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

    /**
     * Fire-and-forget. Progress shows through loadingHistory and hasEarlierMessages.
     */
    fun loadEarlierMessages() {
        viewModelScope.launch { repository.loadEarlierMessages() }
    }

    /**
     * Toggles a reaction on the message and syncs right away when it changed.
     */
    fun toggleLike(message: Message, kind: ReactionKind = ReactionKind.HEART) {
        // A sync is forced only when the repository reports a change, so a toggle that changes
        // nothing causes no sync.
        viewModelScope.launch {
            val changed = repository.toggleLike(message, kind)
            if (changed) repository.syncNow(true)
        }
    }

    /**
     * A message that fails any of the checks below is ignored without feedback.
     */
    fun selectEdit(message: Message) {
        // Only own messages that the server has ordered or the device has authenticated can be edited.
        val authoritativelyOrdered = message.serverSequence != null ||
            message.deviceAuthenticated
        if (message.isOwn && authoritativelyOrdered && !message.systemEvent &&
            !message.localProtectionFailed &&
            StructuredContent.isEditableText(message.body)
        ) {
            // Bumping the generation makes any text-style target captured from the composer stale.
            // The reply is cancelled because editing and replying exclude each other; selectReply
            // likewise ends an edit.
            textStyleComposerGeneration += 1L
            cancelReply()
            _editing.value = message
            _editText.value = message.body
        }
    }

    fun updateEdit(value: String) { _editText.value = value }
    fun cancelEdit() {
        // Bumped here as well, so a target captured before the edit ended does not match
        // afterwards.
        textStyleComposerGeneration += 1L
        _editing.value = null
        _editText.value = ""
    }
    /**
     * Returns null after onCleared, during an edit or while a send is enqueuing. Otherwise the
     * repository captures the draft tagged with the current composer generation.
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

    /**
     * Applies the same three guards as capture, then requires a matching generation and lets the
     * repository confirm that the draft and selection still match.
     */
    internal fun isTextStyleDraftCurrent(target: TextStyleDraftTarget): Boolean =
        !textStyleClosed &&
            _editing.value == null &&
            !enqueuing &&
            target.composerGeneration == textStyleComposerGeneration &&
            repository.isTextStyleDraftCurrent(target)

    /**
     * Writes restoredBody only while the target is current and returns the repository's new
     * target, or null when nothing was written.
     */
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
        if (applied.owner != original.owner ||
            applied.conversationId != original.conversationId ||
            applied.selection != original.selection ||
            applied.composerGeneration != original.composerGeneration
        ) {
            return null
        }
        // applyTextStyleDraft rechecks that the applied target is current, so an undo after a send
        // or a new edit returns null.
        return applyTextStyleDraft(applied, original.originalBody)
    }
    /**
     * Only one encryption configuration runs at a time. Exceptions from the repository are not
     * caught here, but the busy flag is reset in finally either way.
     */
    fun configureEncryption(
        id: String,
        displayedCode: String? = null,
        restartToken: String? = null,
        retry: Boolean = false,
    ) {
        // A call made while one is running is dropped, not queued.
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
    internal val voiceState: StateFlow<VoiceDraft> get() = voiceRecorder.state
    /**
     * Clearing the flag keeps an earlier finish request from auto-sending the new recording. The
     * first call also creates the recorder.
     */
    fun startVoice(chat: String) {
        autoSendVoice = false
        voiceRecorder.start(chat)
    }
    /**
     * Does nothing if no recorder has been created yet.
     */
    fun stopVoice() { if (voiceRecorderDelegate.isInitialized()) voiceRecorder.stop() }
    /** Stops a held voice note and sends it at once when it is ready, otherwise marks it for automatic sending. */
    fun finishVoice() {
        // Not recording, a duration under 300 and no prepared voice are handled as a cancel.
        // Reading the state here creates the recorder if needed.
        if (!voiceRecorder.state.value.recording &&
            voiceRecorder.state.value.duration < 300 &&
            voiceRecorder.state.value.voice == null) {
            cancelVoice()
            return
        }
        // The flag is set before stop so it is already in place if stop leaves the note still
        // being prepared. If a voice is ready and idle right after stop, it is sent now and the
        // flag is cleared.
        autoSendVoice = true
        voiceRecorder.stop()
        if (voiceRecorder.state.value.voice != null && !voiceRecorder.state.value.busy) {
            autoSendVoice = false
            sendVoice()
        }
    }
    fun cancelVoice() {
        autoSendVoice = false
        voiceRecorder.cancel()
    }

    /**
     * Runs on Dispatchers.IO and is not awaited; failures are not reported here.
     */
    fun discardAttachment(attachment: ProtectedAttachment) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.discardUnsentAttachment(attachment)
        }
    }

    suspend fun prepareMusic(uri: Uri, chat: String, listen: Boolean) =
        repository.prepareMusic(uri, chat, listen)

    /**
     * Queues the track, drops the reply only if it is still the one that was attached, and starts
     * a sync without waiting. A false result leaves the reply and everything else untouched.
     */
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
            // Comparing client ids keeps a reply the user picked while the enqueue was suspended.
            if (reply != null && replyTo.value?.clientId == reply) {
                cancelReply()
            }
            viewModelScope.launch { repository.syncNow(true) }
        }
        return sent
    }

    /**
     * Same flow as sendMusic for a VkTrack. Listen-together does not apply here, so only the
     * conversation decides whether the reply is attached.
     */
    internal suspend fun sendVkTrack(track: VkTrack, chat: String): Boolean {
        // The body must parse back to the same track; otherwise an IllegalStateException is thrown
        // before anything is queued.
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
            if (reply != null && replyTo.value?.clientId == reply) {
                cancelReply()
            }
            viewModelScope.launch { repository.syncNow(true) }
        }
        return sent
    }

    /**
     * Marks the recorder as sending before the launch; together with the busy check this stops a
     * double send of the same note.
     */
    fun sendVoice() {
        val draft = voiceRecorder.state.value
        val voice = draft.voice
        if (voice == null || draft.busy) return
        voiceRecorder.sending()
        val reply = replyTo.value
            ?.takeIf { it.conversationId == voice.conversationId }
            ?.clientId
        viewModelScope.launch {
            try {
                // check turns a false enqueue result into an IllegalStateException, which the
                // generic branch below reports as a retryable failure.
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
                // If no reply was attached and none is set now, null equals null and cancelReply
                // only bumps replyRevision.
                if (replyTo.value?.clientId == reply) {
                    cancelReply()
                }
                repository.syncNow(true)
            } catch (e: CancellationException) {
                throw e
            } catch (rejected: MessageDeliveryRejected) {
                // A delivery rejection shows the rejection's own user message; any other failure
                // keeps the recording and shows the retry text.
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

    /**
     * Like startVoice: clears the auto-send flag and creates the recorder on first use.
     */
    fun startVideoNote(chat: String) {
        autoSendVideo = false
        videoRecorder.start(chat)
    }

    /**
     * Mirrors finishVoice, but calls the recorder's finish rather than stop.
     */
    fun finishVideoNote() {
        // A tap too short to have produced anything is treated as a cancel.
        if (!videoRecorder.state.value.recording &&
            videoRecorder.state.value.duration < 300 &&
            videoRecorder.state.value.video == null
        ) {
            cancelVideoNote()
            return
        }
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

    /**
     * Returns without effect when no clip is ready or the recorder is busy. Otherwise it follows
     * the same enqueue, clear-reply and sync steps as sendVoice.
     */
    fun sendVideoNote() {
        val video = videoRecorder.state.value.video ?: return
        if (videoRecorder.state.value.busy) return
        videoRecorder.sending()
        val reply = replyTo.value?.takeIf { it.conversationId == video.conversationId }?.clientId
        viewModelScope.launch {
            try {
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

    /**
     * Returns false without side effects when refused; true means a MediaPickJob was started for
     * these URIs.
     */
    internal fun chooseMedia(uris: List<Uri>, chat: String, shareType: String? = null): Boolean {
        // A pick starts only when no other media is in progress, with one to ten items.
        if (_photoBusy.value || _photoBatch.value.items.isNotEmpty() || _videoBusy.value ||
            _videoDraft.value != null || pendingMedia.isNotEmpty() || uris.isEmpty() || uris.size > 10
        ) return false
        // Pre-increment, so generation holds the new value. Any job started for an earlier pick
        // sees a mismatch and leaves the state alone.
        val generation = ++mediaGeneration
        // Set before the launch, so another chooseMedia or acceptSharedText made in the meantime
        // is refused.
        _videoBusy.value = true
        _videoError.value = null
        _videoStatus.value = uiText(R.string.media_feedback_f9706fb5cc18, "Проверяем вложения…")
        videoJob = viewModelScope.launch {
            MediaPickJob(generation, this@ChatViewModel, chat, uris, shareType.orEmpty()).run()
            // The checking status is cleared only if no cancel or new pick has moved the
            // generation on. After cancelVideoDraft raises it from 1 to 2, a finishing job for
            // pick 1 leaves the status alone.
            if (generation == mediaGeneration) _videoStatus.value = null
        }
        return true
    }

    /**
     * Takes the next item from pendingMedia. A false second value marks a photo and a true one a
     * video. For [p1, p2, v1, p3], the first call hands p1 and p2 to choosePhotos; once that batch
     * is done, the next call prepares v1, and after that p3.
     */
    internal fun advanceMedia() {
        val chat = pendingMediaChat ?: return
        val next = pendingMedia.firstOrNull() ?: run {
            pendingMediaChat = null
            return
        }
        // Consecutive photos go out together as one batch; videos are prepared one at a time.
        if (!next.second) {
            val photos = buildList {
                // Stops at the first video entry or when the queue runs out.
                while (pendingMedia.firstOrNull()?.second == false) add(pendingMedia.removeFirst().first)
            }
            choosePhotos(photos, chat)
            return
        }
        val uri = pendingMedia.removeFirst().first
        _videoBusy.value = true
        _videoError.value = null
        // Read without incrementing, because this video still belongs to the current pick.
        // cancelVideoDraft bumps the value and makes the result stale.
        val generation = mediaGeneration
        videoJob = viewModelScope.launch {
            try {
                val video = repository.prepareVideo(uri, chat) { status ->
                    if (generation == mediaGeneration) _videoStatus.value = status
                }
                // A stale result is discarded rather than shown, so its stored attachment does not
                // linger.
                if (generation == mediaGeneration) _videoDraft.value = video
                else repository.discardUnsentAttachment(video)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == mediaGeneration) {
                    // A VideoImportException's message is shown as it stands; any other failure
                    // gets the generic text.
                    _videoError.value = (error as? VideoImportException)?.message
                        ?: uiText(
                        R.string.media_feedback_1da13af200f7,
                            "Не удалось подготовить видео. Выбери другой файл",
                        )
                }
            } finally {
                // Only the current generation clears the busy flag; for a stale job,
                // cancelVideoDraft has already reset it.
                if (generation == mediaGeneration) _videoBusy.value = false
            }
        }
    }

    /**
     * Rejects captions over 2000 characters, edits while busy or with no draft, and captions whose
     * body does not parse back. In each of these cases the draft stays as it was.
     */
    internal fun editVideoCaption(text: String) {
        if (_videoBusy.value || text.length > 2000) return
        val current = _videoDraft.value ?: return
        val edited = current.copy(caption = text).takeIf { VideoClip.parse(it.body()) != null } ?: return
        _videoDraft.value = edited
    }

    /**
     * Refused while sending. Bumping the generation first means any running job sees itself as
     * stale before the job is cancelled and the queue is cleared.
     */
    internal fun cancelVideoDraft() {
        if (_videoSending.value) return
        mediaGeneration += 1
        videoJob?.cancel()
        pendingMedia.clear()
        pendingMediaChat = null
        val discarded = _videoDraft.value
        _videoDraft.value = null; _videoBusy.value = false
        _videoError.value = null; _videoStatus.value = null
        // The draft's stored attachment is discarded after the state is cleared, in its own
        // coroutine.
        if (discarded != null) viewModelScope.launch {
            repository.discardUnsentAttachment(discarded)
        }
    }

    /**
     * Returns silently if there is no draft or the view model is busy. The reply is attached only
     * if it belongs to the draft's conversation.
     */
    internal fun sendVideoDraft() {
        val draft = _videoDraft.value ?: return
        if (_videoBusy.value) return
        val replyToId = replyTo.value
            ?.takeIf { it.conversationId == draft.conversationId }?.clientId
        // The reply is cleared after queuing only if nothing touched replyTo in the meantime; any
        // selectReply or cancelReply bumps the revision.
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
                    id = draft.messageId,
                    chatId = draft.conversationId,
                    sender = draft.sender,
                    reply = replyToId,
                )
                // A false result becomes an exception here, so the draft stays and the retry text
                // is shown.
                check(sent)
                // Set only after a successful enqueue, so a failure never advances the queue.
                queued = true
                _videoDraft.value = null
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
                // The busy flags are reset before advanceMedia runs, so the next queued item
                // starts from a cleared state.
                _videoBusy.value = false; _videoSending.value = false
            }
            // Kept outside the try, so the error texts above describe only the enqueue.
            if (queued) {
                advanceMedia()
                repository.syncNow(true)
            }
        }
    }

    /**
     * Refused while busy, while a batch is open, or for an empty list. The busy flag is set before
     * the launch so the check holds against a quick second call.
     */
    fun choosePhotos(uris: List<Uri>, chat: String) {
        if (_photoBusy.value || _photoBatch.value.items.isNotEmpty() || uris.isEmpty()) return
        _photoBusy.value = true
        _photoError.value = null; viewModelScope.launch {
            loadChosenPhotos(uris, this, chat)
        }
    }

    // Prepares each picked photo for the chat; the batch opens with the first one selected. A
    // failure discards the photos already prepared and shows the error instead.
    private suspend fun loadChosenPhotos(uris: List<Uri>, scope: CoroutineScope, chat: String) {
        // Read, not incremented; only chooseMedia and cancelVideoDraft move mediaGeneration, and
        // either one makes these photos stale. Photos are prepared one by one, so a failure on the
        // third discards the first two.
        val generation = mediaGeneration
        val prepared = mutableListOf<PhotoDraftItem>()
        try {
            for (uri in uris) prepared += PhotoDraftItem(repository.preparePhoto(uri, chat), "", false)
            if (generation == mediaGeneration) {
                // The list cannot be empty here because choosePhotos refuses an empty list, so
                // first() has an item to read.
                _photoBatch.value = PhotoDraftBatch(prepared, prepared.first().photo.messageId)
            } else {
                discardPhotoItems(prepared)
            }
        } catch (cancellation: CancellationException) {
            // NonCancellable replaces the job in the context, so the discard is not tied to the
            // cancelled coroutine and still runs.
            scope.launch(kotlinx.coroutines.NonCancellable) { discardPhotoItems(prepared) }
            throw cancellation
        } catch (error: Exception) {
            discardPhotoItems(prepared)
            // The original-photo error is preferred, then the exception's message. Only the
            // current generation shows it, but the busy flag is reset in every case.
            if (generation == mediaGeneration) _photoError.value = originalPhotoError(error) ?: error.message
        } finally {
            _photoBusy.value = false
        }
    }

    /**
     * Ignores unknown ids and calls made while busy. The drawing is cleared because its strokes
     * belonged to the previously selected photo.
     */
    internal fun selectPhoto(id: String) { if (!_photoBusy.value && _photoBatch.value.items.any { it.photo.messageId == id }) { photoDrawing.clear(); _photoBatch.value = _photoBatch.value.copy(selectedId = id) } }
    /**
     * The 2000-character caption limit matches the video draft. The edit applies only to the
     * selected photo.
     */
    internal fun editPhotoCaption(caption: String) { if (_photoBusy.value || caption.length > 2000) return; _photoBatch.value.selected?.photo?.messageId?.let { id -> _photoBatch.value = _photoBatch.value.edit(id) { it.copy(caption = caption) } } }
    internal fun editPhotoViewOnce(once: Boolean) { if (_photoBusy.value) return; _photoBatch.value.selected?.photo?.messageId?.let { id -> _photoBatch.value = _photoBatch.value.edit(id) { it.copy(viewOnce = once) } } }
    /**
     * Removes the photo from the batch, discards its stored file in the background, and moves on
     * to the next queued item when the batch is left empty.
     */
    internal fun removePhoto(id: String) { if (_photoBusy.value) return; val discarded = _photoBatch.value.items.firstOrNull { it.photo.messageId == id } ?: return; _photoBatch.value = _photoBatch.value.remove(id); _photoError.value = null; photoDrawing.clear(); viewModelScope.launch { repository.discardUnsentAttachment(discarded.photo) }; if (_photoBatch.value.items.isEmpty()) advanceMedia() }
    /**
     * Also clears pendingMedia and pendingMediaChat, so any remaining picked items are dropped,
     * not prepared. mediaGeneration is not bumped.
     */
    fun cancelPhoto() { if (_photoBusy.value) return; _photoError.value = null; photoDrawing.clear(); pendingMedia.clear(); pendingMediaChat = null; val dead = _photoBatch.value.items; _photoBatch.value = PhotoDraftBatch(); viewModelScope.launch { discardPhotoItems(dead) } }

    /**
     * The discard is done by a PhotoCancelJob that receives these items and this view model.
     */
    private suspend fun discardPhotoItems(items: List<PhotoDraftItem>) = PhotoCancelJob(items, this).run()

    fun clearPhotoError() {
        _photoError.value = null
    }

    /**
     * Applies a freehand drawing over the selected photo draft. On failure the
     * original photo is kept and an error is shown.
     */
    fun drawPhoto(strokes: List<PhotoStroke>) {
        // Because removal, selection, caption edits and cancel all return while busy, the selected
        // photo cannot change before the drawn result is written back.
        val message = _photoBatch.value.selected?.photo ?: return
        if (_photoBusy.value) return
        _photoBusy.value = true
        viewModelScope.launch {
            try {
                val updated = repository.drawPhoto(message, strokes)
                _photoBatch.value = _photoBatch.value.edit(message.messageId) {
                    it.copy(photo = updated)
                }
                photoDrawing.clear()
                _photoError.value = null
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                _photoError.value = uiText(
                    R.string.copy_96e9febad35b,
                    "Не удалось применить рисунок. Исходное фото сохранено."
                )
            } finally {
                _photoBusy.value = false
            }
        }
    }

    /**
     * Crops the selected photo draft to [area]. When the crop yields a new photo,
     * the replaced one is discarded afterwards.
     */
    fun cropPhoto(area: PhotoCrop) {
        val message = _photoBatch.value.selected?.photo ?: return
        // PhotoCrop.Full is treated as no change and ignored.
        if (_photoBusy.value || area == PhotoCrop.Full) return
        _photoBusy.value = true
        _photoError.value = null
        viewModelScope.launch {
            try {
                val updated = repository.cropPhoto(message, area)
                _photoBatch.value = _photoBatch.value.edit(message.messageId) {
                    it.copy(photo = updated)
                }
                photoDrawing.clear()
                // A different id means the repository wrote a new photo, so the replaced one is
                // discarded. The same id means there is nothing else to remove.
                if (updated.id != message.id) {
                    try {
                        repository.discardPhoto(message)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (_: Exception) {
                        // Cleanup is best effort and must not affect the public result.
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                _photoError.value = uiText(
                    R.string.copy_8f2b93618eb2,
                    "Не удалось обрезать фото. Исходное фото сохранено — попробуй ещё раз."
                )
            } finally {
                _photoBusy.value = false
            }
        }
    }

    /**
     * Sends every current photo draft. The pending reply is attached only if it
     * belongs to the same conversation as the photos.
     */
    internal fun sendPhotos() {
        // The busy flag is set here and not reset in this method; resetting it is left to
        // sendPhotosBatch.
        if (_photoBusy.value) return
        val batch = _photoBatch.value.items.toList()
        if (batch.isEmpty()) return
        _photoBusy.value = true
        _photoError.value = null

        // The whole batch is taken to share the first item's conversation when deciding whether
        // the reply goes along.
        val conversationId = batch.first().photo.conversationId
        val messageReply = _replyTo.value
            ?.takeIf { it.conversationId == conversationId }
            ?.clientId
        val generation = replyRevision
        sendPhotosBatch(batch, messageReply, generation)
    }

    suspend fun appendSharedDraft(id: String, text: String) {
        repository.appendSharedDraft(id, text)
    }

    /**
     * Queues the sticker as a structured message in the current conversation,
     * then triggers a sync.
     */
    internal fun sendSticker(sticker: Sticker) {
        // The conversation is captured at call time, so switching chats before the coroutine runs
        // does not redirect the sticker.
        val conversationId = currentConversationId.value
        val messageReply = replyTo.value
            ?.takeIf { it.conversationId == conversationId }
            ?.clientId
        val generation = replyRevision
        val identity = DeviceIdentity(repository.applicationContext).id
        viewModelScope.launch {
            try {
                val queued = repository.enqueueStructured(
                    sticker.body(),
                    UUID.randomUUID().toString(),
                    conversationId,
                    identity,
                    messageReply
                )
                // A false result returns without an error message and without a sync.
                if (!queued) return@launch
                // The reply is dropped only if the user is still in that conversation and no reply
                // change happened since the call.
                if (currentConversationId.value == conversationId && replyRevision == generation) {
                    cancelReply()
                }
                repository.syncNow(true)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Failures go to the repository's send-error report rather than to a view model
                // flow.
                repository.reportSendError(
                    uiText(
                        R.string.copy_b32ea8f6a7bf,
                        "Не удалось сохранить стикер для отправки. Попробуй ещё раз."
                    )
                )
            }
        }
    }

    fun clearGestureError() {
        _gestureError.value = null
    }

    /**
     * Runs one gesture at a time. onQueued runs only if the device identity read after queuing
     * matches the one the gesture was sent with.
     */
    fun sendGesture(chat: String, action: GestureEvent, onQueued: () -> Unit) {
        if (_gestureBusy.value) return
        _gestureBusy.value = true
        _gestureError.value = null
        val sender = DeviceIdentity(repository.applicationContext).id
        viewModelScope.launch {
            try {
                val queued = repository.enqueueGesture(chat, sender, action)
                if (queued) {
                    if (DeviceIdentity(repository.applicationContext).id == sender) onQueued()
                    syncAfterGesture()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The error is shown only if the user is still viewing the chat the gesture was
                // aimed at.
                if (currentConversationId.value == chat) {
                    _gestureError.value = uiText(
                        R.string.copy_e86c7299a743,
                        "Жест не отправлен. Проверь защиту чата и доступность приглашения.",
                    )
                }
            } finally {
                _gestureBusy.value = false
            }
        }
    }

    /**
     * Queues a place message directly and returns whether it was queued; this method starts no
     * sync.
     */
    suspend fun sendPlace(
        chat: String,
        lat: Double,
        lon: Double,
        radius: Int,
        text: String,
        attachment: ProtectedAttachment? = null,
    ): Boolean {
        val sender = DeviceIdentity(repository.applicationContext).id
        // An attached file must come from this device, belong to this chat and not be view-once.
        // Otherwise an IllegalStateException is thrown before anything is queued.
        check(
            attachment == null ||
                (
                    attachment.sender == sender &&
                        attachment.conversationId == chat &&
                        !attachment.viewOnce
                    ),
        )
        // The place reuses the attachment's message id when there is one, so the place and its
        // attachment share an id; otherwise a random id is used.
        val placeId = attachment?.messageId ?: java.util.UUID.randomUUID().toString()
        val place = PlaceMessage(placeId, chat, sender, lat, lon, radius, text, attachment?.body())
        check(PlaceMessage.parse(place.body()) != null)
        val reply = replyTo.value?.takeIf { it.conversationId == chat }?.clientId
        val replyRevisionAtSubmit = replyRevision
        val queued = repository.enqueueStructured(place.body(), place.id, chat, sender, reply)
        if (queued && currentConversationId.value == chat) {
            // The draft is cleared only when its mention-parsed text still equals the text sent
            // with the place.
            if (MentionText.fromBody(draft.value).text == text) updateDraft("")
            if (replyRevision == replyRevisionAtSubmit) cancelReply()
        }
        return queued
    }

    fun updateDraft(value: String) {
        repository.updateDraft(value)
    }

    /**
     * Sends either the pending edit or the composer draft. The guard and the generation bump
     * happen before the launch, so a quick second tap is ignored and captured style targets go
     * stale.
     */
    fun send(onEnqueued: () -> Unit = {}) {
        if (enqueuing) return
        textStyleComposerGeneration += 1
        enqueuing = true
        viewModelScope.launch {
            var enqueued = false
            var shouldSync = false
            try {
                // Despite its name, this holds the message under edit.
                val chat = _editing.value
                val reply = _replyTo.value
                val replyId = reply?.clientId
                val conversationId = currentConversationId.value
                var revision = replyRevision
                if (chat != null) {
                    val value = _editText.value
                    val queued = repository.enqueueEdit(chat, value)
                    if (queued) {
                        // The edit is closed only if the user has neither switched target nor kept
                        // typing since this send read the values.
                        if (_editing.value == chat && _editText.value == value) cancelEdit()
                        onEnqueued()
                        shouldSync = true
                    }
                } else {
                    // The repository presents the draft and calls back. onPresented releases the
                    // enqueuing guard early, so the next message can be sent while this one
                    // finishes.
                    shouldSync = repository.enqueueDraft(
                        replyId,
                        onPresented = {
                            cancelReply()
                            revision = replyRevision
                            enqueued = true
                            enqueuing = false
                            onEnqueued()
                        },
                        onRestored = {
                            // Restore the reply only if no other reply was picked meanwhile.
                            if (currentConversationId.value == conversationId && replyRevision == revision) {
                                _replyTo.value = reply
                            }
                        },
                    )
                }
            } finally {
                // Releases the guard if onPresented never ran: on the edit path, a failure, or a
                // draft that was not presented.
                if (!enqueued) enqueuing = false
            }
            // The sync runs after the finally, so the guard is already released by then.
            if (shouldSync) repository.syncNow(requireFresh = true)
        }
    }

    /**
     * System events cannot be replied to. Selecting a reply bumps the revision, which makes any
     * pending send's snapshot stale, and ends an edit.
     */
    fun selectReply(message: Message) {
        if (message.systemEvent) return
        replyRevision += 1
        cancelEdit()
        _replyTo.value = message
    }

    fun socialCommand(command: JSONObject) {
        // Ignored while a command is being submitted or an operation is still pending.
        if (_socialCommandSubmitting.value || socialOperations.value.any { it.error == null }) return
        _socialCommandSubmitting.value = true
        _socialCommandError.value = null
        // Only exceptions set the error text; the progress of a successful command shows through
        // socialOperations.
        viewModelScope.launch {
            try {
                repository.socialCommand(command)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _socialCommandError.value = uiText(R.string.copy_e0b6e7276313, "Не удалось сохранить действие на устройстве. Попробуй ещё раз.")
            } finally {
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

    /**
     * check throws IllegalStateException when another command is being submitted or an operation
     * is still pending. Repository errors reach the caller after the flag is reset in finally.
     */
    suspend fun enqueueShumNumberCommand(owner: String, command: JSONObject) {
        check(!_socialCommandSubmitting.value && socialOperations.value.none { it.error == null })
        _socialCommandSubmitting.value = true
        try {
            repository.enqueueShumNumberCommand(owner, command)
            // The sync is launched, not awaited, so this returns once the command is queued.
            viewModelScope.launch { repository.syncNow(requireFresh = true) }
        } finally {
            _socialCommandSubmitting.value = false
        }
    }

    suspend fun saveOwnMood(owner: String, mood: ProfileMood?) {
        repository.saveOwnMood(owner, mood)
    }

    fun dismissOperation(id: String) {
        viewModelScope.launch { repository.dismissOperation(id) }
    }

    /**
     * A successful change clears any earlier social command error. On failure the exception's
     * message is preferred over the generic text.
     */
    fun setConversationArchived(id: String, archived: Boolean) {
        viewModelScope.launch {
            try {
                repository.setConversationArchived(id, archived)
                _socialCommandError.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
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

    /**
     * Bumps the revision even when no reply is set, which makes every replyRevision snapshot held
     * by a pending send stale.
     */
    fun cancelReply() {
        replyRevision += 1
        _replyTo.value = null
    }

    // Finds a profile by shum-number: a found profile goes to onProfile; a number nobody has
    // (null) or a failed search goes to onResult.
    suspend fun searchShumNumber(
        query: String,
        onProfile: (ShumNumberProfile) -> Unit,
        onResult: (Result<ShumNumberProfile?>) -> Unit,
    ) {
        val result = try {
            Result.success(findShumNumber(query))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: TransportException) {
            // Only the error code "shum_number_not_found" counts as a number nobody has; every
            // other transport error is a failure.
            if (error.errorCode == "shum_number_not_found") Result.success(null) else Result.failure(error)
        } catch (error: Exception) {
            Result.failure(error)
        }
        // A non-null profile goes only to onProfile, so onResult receives either success(null) or
        // a failure, never a found profile.
        result.getOrNull()?.let(onProfile) ?: onResult(result)
    }

    // Queues a social command and waits until its operation has left the queue; a failed operation
    // throws its error text.
    suspend fun socialCommandAwait(command: JSONObject, timeoutMs: Long, actionType: String) {
        // The ids present before the command identify the new operation. If none appears right
        // after the call, the method returns without waiting.
        val before = socialOperations.value.map(SocialOperation::id).toSet()
        repository.socialCommand(command)
        val queued = socialOperations.value.firstOrNull { it.id !in before } ?: return
        // withTimeout throws a TimeoutCancellationException if the operation is neither gone nor
        // failed within timeoutMs.
        val finished = withTimeout(timeoutMs) {
            socialOperations.first { list -> list.none { it.id == queued.id && it.error == null } }
        }
        // A failed operation throws IllegalStateException with the action prefixed: actionType
        // "block" and error "denied" give "block: denied".
        finished.firstOrNull { it.id == queued.id }?.error?.let { error("$actionType: $it") }
    }

    // A private reference a probe carries; "own_shumnumber" is the own shum-number, cached or loaded.
    suspend fun loadPrivateReference(kind: String, timeoutMs: Long): JSONObject = withTimeout(timeoutMs) {
        // require throws IllegalArgumentException for any other kind. The cached number is used
        // first and loadShumNumber only when it is missing, all within the timeout.
        require(kind == "own_shumnumber")
        val owner = DeviceIdentity(repository.applicationContext).id
        JSONObject().put("reference", (cachedShumNumber(owner) ?: loadShumNumber(owner)).number)
    }

    // After a probe: what the synced snapshot holds of the peer, its contact revision and whether it can be reached.
    suspend fun awaitShumProbeOutcomeForUi(peerId: String, timeoutMs: Long): ShumProbeOutcome {
        // Waits for the first non-null snapshot within the timeout. The state is "unavailable"
        // only when the contact exists and is marked inactive; a missing contact counts as
        // available with revision 0.
        val snapshot = withTimeout(timeoutMs) { socialSnapshot.filterNotNull().first() }
        val contact = snapshot.contacts.firstOrNull { it.participant.deviceId == peerId }
        val state = if (contact?.participant?.active == false) "unavailable" else "available"
        // The contact revision fills both baseRevision and revision.
        return ShumProbeOutcome(state, peerId, snapshot.own.deviceId, contact?.revision ?: 0L, contact?.revision ?: 0L)
    }

    internal suspend fun currentSelection(messages: List<Message>) =
        repository.currentSelection(messages)

    internal suspend fun copyMessages(selected: List<Message>, clipboard: ClipboardManager): Set<String> =
        MessageSelectionCopy(this, selected, clipboard)

    internal suspend fun deleteMessages(selected: List<Message>): Set<String> = deleteSelected(selected, false)

    internal suspend fun recallMessages(selected: List<Message>): Set<String> = deleteSelected(selected, true)

    /**
     * A reply to this message is cleared directly, without bumping replyRevision, and any edit is
     * closed whatever message it targets. A sync follows only if the repository reports success.
     */
    fun deleteForEveryone(message: Message) {
        if (_replyTo.value?.clientId == message.clientId) _replyTo.value = null
        cancelEdit()
        viewModelScope.launch {
            if (repository.deleteForEveryone(message)) {
                repository.syncNow(requireFresh = true)
            }
        }
    }

    // Returns the client ids that were actually removed.
    internal suspend fun deleteSelected(messages: List<Message>, everyone: Boolean): Set<String> {
        val removed = if (everyone) {
            if (repository.deleteForEveryone(messages)) messages.map(Message::clientId).toSet() else emptySet()
        } else {
            repository.deleteLocally(messages)
        }
        // The reply and the edit are dropped only when their message is among those actually
        // removed.
        if (_replyTo.value?.clientId in removed) _replyTo.value = null
        if (_editing.value?.clientId in removed) cancelEdit()
        if (everyone && removed.isNotEmpty()) viewModelScope.launch { repository.syncNow(requireFresh = true) }
        return removed
    }

    /**
     * Only a reply to this message is cleared; an edit of it is left open.
     */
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

    /**
     * The reply is cleared inside the coroutine before the repository call; onResult receives the
     * repository's result.
     */
    fun openDirectConversation(peerDeviceId: String, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            _replyTo.value = null
            onResult(repository.openDirectConversation(peerDeviceId))
        }
    }

    /**
     * Refuses while an edit is open or media is pending, then switches to the target chat and
     * appends the text to its draft. Each refusal throws with user-facing text.
     */
    internal suspend fun acceptSharedText(conversationId: String, text: String) {
        if (_editing.value != null) {
            throw IllegalStateException(uiText(R.string.video565_finish_edit, "Сначала заверши редактирование сообщения"))
        }
        if (_photoBusy.value || _photoBatch.value.items.isNotEmpty() || _videoBusy.value ||
            _videoDraft.value != null || pendingMedia.isNotEmpty()
        ) {
            throw IllegalStateException(uiText(R.string.media_feedback_f76beb6c04c8, "Сначала отправь или закрой предыдущие вложения"))
        }
        // No edit can be open at this point, so this mainly bumps the text-style generation and
        // makes captured targets stale.
        cancelEdit()
        // The reply is kept only when staying in the same conversation.
        if (repository.currentConversationId.value != conversationId) {
            _replyTo.value = null
        }
        repository.selectConversation(conversationId)
        // Fails if the switch did not stick or the draft store reports a save error, so no text
        // goes into a draft that cannot be saved.
        if (repository.currentConversationId.value != conversationId || repository.draftSaveError.value != null) {
            throw IllegalStateException(uiText(R.string.video565_draft_unavailable, "Не удалось открыть черновик. Повтори выбор чата"))
        }
        val nextDraft = try {
            appendSharedTextToDraft(repository.draft.value, text)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException(uiText(R.string.video565_draft_full, "Вместе с черновиком получается больше 4000 символов. Сократи черновик или выбери другой чат"))
        }
        repository.updateDraft(nextDraft)
    }

    /**
     * Reselecting the current conversation only reloads local state. Otherwise the selection
     * begins synchronously and is finished in the background; returns false if it was refused.
     */
    fun selectConversation(conversationId: String, onSelected: () -> Unit = {}): Boolean {
        if (repository.currentConversationId.value == conversationId) {
            viewModelScope.launch { reloadLocalState() }
            onSelected()
            return true
        }
        // The edit and the reply are cleared before beginConversation, so they are gone even when
        // it refuses the switch.
        cancelEdit()
        _replyTo.value = null
        if (!repository.beginConversation(conversationId)) return false
        onSelected()
        viewModelScope.launch {
            repository.finishConversationSelection(conversationId)
        }
        return true
    }
    /**
     * onOpened runs only after the repository has finished opening the general conversation.
     */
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
    /**
     * Local state is reloaded only when the conversation becomes visible, and only after the
     * repository has recorded that.
     */
    fun setConversationVisible(visible: Boolean) {
        viewModelScope.launch {
            repository.setConversationVisible(visible)
            if (visible) reloadLocalState()
        }
    }
    fun setAppVisible(visible: Boolean) {
        // Computed before setAppVisible, since isAppVisible would already report true afterwards.
        // Going from hidden to visible reloads history and the chat list; hiding the app flushes
        // drafts.
        val resumed = visible && !repository.isAppVisible()
        repository.setAppVisible(visible)
        if (resumed) viewModelScope.launch { reloadLocalState(includeChats = true) }
        if (!visible) viewModelScope.launch { repository.flushDrafts() }
    }
    /** Reloads the visible history, and the chat list too when asked for and the app is visible. */
    private suspend fun reloadLocalState(includeChats: Boolean = false) {
        try {
            repository.refreshVisibleHistory()
            // A reload with includeChats also loads the chat list, but only while the app is still
            // visible when this line runs.
            if (!includeChats || !repository.isAppVisible()) return
            repository.load()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            // Failures are recorded under "ui_local_resume" and are not shown to the user.
            SyncDiagnostics.record(repository.applicationContext, "ui_local_resume", exception)
        }
    }
    fun retrySync() {
        viewModelScope.launch { repository.syncNow() }
    }
    /**
     * Checks visibility inside the coroutine, so the sync is skipped if the app is hidden by the
     * time it runs.
     */
    fun refreshContactsIfVisible() {
        viewModelScope.launch {
            if (repository.isAppVisible()) repository.syncNow()
        }
    }
}

/** What a shum-number probe found of the peer, as [ChatViewModel.awaitShumProbeOutcomeForUi] reads it. */
data class ShumProbeOutcome(val state: String, val peerDeviceId: String, val localDeviceId: String, val baseRevision: Long, val revision: Long)
