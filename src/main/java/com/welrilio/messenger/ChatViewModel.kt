package com.welrilio.messenger

import android.app.Application
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.data.ChatRepository
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.data.DirectConversation
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.SocialOperation
import com.welrilio.messenger.data.SocialSnapshot
import com.welrilio.messenger.media.MusicSearchSession
import com.welrilio.messenger.media.PhotoDraftBatch
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoNoteRecorder
import com.welrilio.messenger.media.VoiceRecorder
import com.welrilio.messenger.network.DirectEncryptionStatus
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.ui.PhotoDrawingState
import kotlin.collections.ArrayDeque
import kotlin.Lazy
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

// State held by the chat screen: message and conversation flows, social and
// encryption status, editing and reply state, and the media drafts and recorders.
class ChatViewModel(
    app: Application,
    internal val repository: ChatRepository,
) : ViewModel() {

    /**
     * These pass the repository flows through by reference. This class adds no buffering, so every
     * collector sees the repository's values.
     */
    val messages: StateFlow<List<Message>> = repository.messages
    val hasEarlierMessages: StateFlow<Boolean> = repository.hasEarlierMessages
    val loadingHistory: StateFlow<Boolean> = repository.loadingHistory
    val replySources: StateFlow<Map<String, Message>> = repository.replySources
    /**
     * This is the repository's own MutableStateFlow instance, so a write here updates the
     * repository's state directly.
     */
    val requestedPlace: MutableStateFlow<String> = repository.requestedPlace
    val draft: StateFlow<String> = repository.draft
    val connectionState: StateFlow<ConnectionState> = repository.connectionState
    val authenticationRequired: StateFlow<Boolean> = repository.authenticationRequired
    val accessRevoked: StateFlow<Boolean> = repository.accessRevoked
    val participantNames: StateFlow<Map<String, String>> = repository.participantNames
    val participants: StateFlow<List<Participant>> = repository.participants
    val conversations: StateFlow<List<DirectConversation>> = repository.conversations
    val currentConversationId: StateFlow<String> = repository.currentConversationId
    val currentDirectConversation: StateFlow<DirectConversation> = repository.currentDirectConversation
    /**
     * Read once when the ViewModel is built, not observed. A later change in
     * repository.networkEnabled is not seen here.
     */
    val networkEnabled: Boolean = repository.networkEnabled
    val socialEnabled: StateFlow<Boolean> = repository.socialEnabled
    val socialSnapshot: StateFlow<SocialSnapshot> = repository.socialSnapshot
    val socialConversations: StateFlow<List<SocialConversation>> = repository.socialConversations
    val socialChatList: StateFlow<List<SocialConversation>> = repository.socialChatList
    val socialOperations: StateFlow<List<SocialOperation>> = repository.socialOperations
    private val _socialCommandSubmitting = MutableStateFlow(false)
    /**
     * Submission state is kept here rather than in the repository, so only this ViewModel sets it.
     */
    val socialCommandSubmitting: StateFlow<Boolean> = _socialCommandSubmitting.asStateFlow()
    private val _socialCommandError = MutableStateFlow("")
    val socialCommandError: StateFlow<String> = _socialCommandError.asStateFlow()
    val groupMembers: StateFlow<Map<String, List<Participant>>> = repository.groupMembers
    val syncRevision: StateFlow<Long> = repository.syncRevision
    val encryption: StateFlow<Map<String, DirectEncryptionStatus>> = repository.encryption
    val draftSaveError: StateFlow<String> = repository.draftSaveError
    val deletionOutbox: StateFlow<List<Message>> = repository.deletionOutbox
    /**
     * The revision flow only signals a change. Each emission re-reads
     * repository.canDeleteLocalMessages. Eagerly keeps collecting for the life of viewModelScope,
     * so the value stays current with no UI collector. The initial value is read at construction,
     * so reads before the first emission are already correct.
     */
    val deletesAvailable: StateFlow<Boolean> = repository.messageDeletionAvailableRevision
        .map { repository.canDeleteLocalMessages }
        .stateIn(viewModelScope, SharingStarted.Eagerly, repository.canDeleteLocalMessages)
    /**
     * Same pattern as deletesAvailable. The revision emission is ignored and canEditLocalMessages
     * is re-read each time.
     */
    val editsAvailable: StateFlow<Boolean> = repository.messageEditingAvailableRevision
        .map { repository.canEditLocalMessages }
        .stateIn(viewModelScope, SharingStarted.Eagerly, repository.canEditLocalMessages)
    /**
     * Same pattern again, for canStartVideoCalls.
     */
    val callsAvailable: StateFlow<Boolean> = repository.callAvailabilityRevision
        .map { repository.canStartVideoCalls }
        .stateIn(viewModelScope, SharingStarted.Eagerly, repository.canStartVideoCalls)
    private val _editing = MutableStateFlow<Message?>(null)
    val editing = _editing.asStateFlow()
    private val _editText = MutableStateFlow("")
    val editText = _editText.asStateFlow()
    private val _encryptionBusy = MutableStateFlow(false)
    val encryptionBusy = _encryptionBusy.asStateFlow()
    private val _replyTo = MutableStateFlow<Message?>(null)
    val replyTo = _replyTo.asStateFlow()
    /**
     * Lazy, so no recorder exists until first use. The default lazy is synchronized, so concurrent
     * first access still builds one instance. It holds the Application, which outlives any single
     * activity, as a ViewModel's context must.
     */
    private val voiceRecorderDelegate: Lazy<VoiceRecorder> = lazy { VoiceRecorder(app) }
    /**
     * Built lazily for the same reasons as voiceRecorderDelegate.
     */
    private val videoRecorderDelegate: Lazy<VideoNoteRecorder> = lazy { VideoNoteRecorder(app) }
    internal val _photoBatch = MutableStateFlow(PhotoDraftBatch())
    val photoBatch = _photoBatch.asStateFlow()
    internal val _photoBusy = MutableStateFlow(false)
    val photoBusy = _photoBusy.asStateFlow()
    internal val _photoError = MutableStateFlow("")
    val photoError = _photoError.asStateFlow()
    val photoDrawing = PhotoDrawingState()
    private val _videoDraft = MutableStateFlow<VideoClip?>(null)
    val videoDraft = _videoDraft.asStateFlow()
    internal val _videoBusy = MutableStateFlow(false)
    val videoBusy = _videoBusy.asStateFlow()
    private val _videoSending = MutableStateFlow(false)
    val videoSending = _videoSending.asStateFlow()
    private val _videoStatus = MutableStateFlow("")
    val videoStatus = _videoStatus.asStateFlow()
    internal val _videoError = MutableStateFlow("")
    val videoError = _videoError.asStateFlow()
    internal var pendingMediaChat: String? = null
    internal var autoSendVideo = false
    internal var autoSendVoice = false
    private var videoJob: Job? = null
    internal val pendingMedia = ArrayDeque<Pair<Uri, Boolean>>()
    private var enqueuing = false
    private val _gestureBusy = MutableStateFlow(false)
    val gestureBusy = _gestureBusy.asStateFlow()
    private val _gestureError = MutableStateFlow("")
    val gestureError = _gestureError.asStateFlow()
    private var musicSearchOwner: String? = null
    private var musicSearchSession: MusicSearchSession? = null
    private var textStyleComposerGeneration = 0L
    private var textStyleClosed = false
    internal var mediaGeneration = 0L
    internal var replyRevision = 0L

}
