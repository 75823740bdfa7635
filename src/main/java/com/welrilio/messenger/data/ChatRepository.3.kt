package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.DirectEncryptionStatus
import com.welrilio.messenger.network.GroupEncryption
import com.welrilio.messenger.network.OutgoingSyncWake
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.RemoteDirectConversation
import com.welrilio.messenger.network.ShumNumberClient
import com.welrilio.messenger.network.SyncDiagnostics
import com.welrilio.messenger.network.SyncEngine
import com.welrilio.messenger.network.encryptionFailureTrace
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class ChatRepository(
    private val database: MessageDatabase,
    private val draftStore: DraftStore,
    private val messageFactory: OutgoingMessageFactory = OutgoingMessageFactory(),
    private val syncEngine: SyncEngine? = null,
    private val hasNetworkRoute: () -> Boolean = { true },
    onSyncRequested: () -> Unit = {},
    private val participantsLoader: (suspend () -> List<Participant>)? = null,
    private val directConversationOpener: (suspend (String) -> RemoteDirectConversation)? = null,
    private val generalConversationId: String = "11111111-1111-4111-8111-111111111111",
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val directEncryption: DirectEncryption? = null,
    private val groupEncryption: GroupEncryption? = null,
    private val canSynchronize: () -> Boolean = { true },
    private val changesLoader: (suspend (String) -> String)? = null,
    private val shumNumberClient: ShumNumberClient? = null
) {
    companion object {
        private const val DefaultHistoryPage = 80
    }
    // The call inside this lambda resolves to the constructor parameter of the same name, not to
    // this property, so there is no recursion. The outgoing sync and nearby queue are woken before
    // the caller's callback runs.
    private val onSyncRequested: () -> Unit = {
        OutgoingSyncWake.changed()
        NearbyChanges.queued()
        onSyncRequested()
    }
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()
    @Volatile private var historyPaused = false
    // The default of 80 messages is the limit before any earlier page is requested.
    @Volatile private var historyLimit = DefaultHistoryPage
    private val _hasEarlierMessages = MutableStateFlow(false)
    val hasEarlierMessages: StateFlow<Boolean> = _hasEarlierMessages.asStateFlow()
    // This starts true because no history has been read yet at construction.
    private val _loadingHistory = MutableStateFlow(true)
    val loadingHistory: StateFlow<Boolean> = _loadingHistory.asStateFlow()

    private val _replySources = MutableStateFlow<Map<String, Message>>(emptyMap())
    val replySources: StateFlow<Map<String, Message>> = _replySources.asStateFlow()
    private val historyLock = Mutex()
    private val loadLock = Mutex()
    private val loadRequests = AtomicLong()
    private val historyReads = AtomicLong()
    private val historyReadLock = Mutex()
    private val historyRequests = AtomicLong()
    private var completedHistoryRequest = 0L
    private var loadedRequest = 0L
    @Volatile private var selection = 0L
    private val presentationLock = Any()
    // Insertion order is kept for messages that are still being prepared.
    private val preparing = LinkedHashMap<String, Message>()
    private val draftQueueLock = Mutex()
    private val unsavedDrafts = mutableMapOf<String, UnsavedDraft>()
    private val deleting = mutableSetOf<String>()
    // This keeps insertion order for acknowledged ids.
    private val acknowledged = LinkedHashMap<String, Long>()
    private var displayedHistory: List<Message> = emptyList()
    // The general conversation is the initial selection, matching the draft loaded below.
    private val _currentConversationId = MutableStateFlow(generalConversationId)
    val currentConversationId: StateFlow<String> = _currentConversationId.asStateFlow()
    private val _currentDirectConversation = MutableStateFlow<DirectConversation?>(null)
    val currentDirectConversation: StateFlow<DirectConversation?> = _currentDirectConversation.asStateFlow()

    private val _conversations = MutableStateFlow<List<DirectConversation>>(emptyList())
    val conversations: StateFlow<List<DirectConversation>> = _conversations.asStateFlow()
    private val draftSnapshots = mutableMapOf<String, DraftSnapshot>()
    // This reads the general conversation's recoverable draft during construction and caches the
    // snapshot. draftSnapshots is declared above so it is already initialized here; moving it
    // below would fail at construction.
    private val _draft = MutableStateFlow(
        readRecoverableSnapshot(draftStore, database, generalConversationId).also {
            draftSnapshots[generalConversationId] = it
        }.text
    )
    val draft: StateFlow<String> = _draft.asStateFlow()
    private val draftVersions = mutableMapOf<String, Long>()
    private val clearedDraftVersions = mutableMapOf<String, Long>()
    // Without a sync engine the repository never leaves LOCAL_ONLY through this initial value.
    // With one, it starts as CONNECTING.
    private val _connectionState = MutableStateFlow(
        if (syncEngine == null) ConnectionState.LOCAL_ONLY else ConnectionState.CONNECTING
    )
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _authenticationRequired = MutableStateFlow(false)
    val authenticationRequired: StateFlow<Boolean> = _authenticationRequired.asStateFlow()
    private val _accessRevoked = MutableStateFlow(false)
    val accessRevoked: StateFlow<Boolean> = _accessRevoked.asStateFlow()
    private val networkEnabled = syncEngine != null

    // These lambdas read appVisible and conversationVisible, which are declared further down. They
    // hold their initial values only after construction finishes.
    init {
        syncEngine?.setOnPrepared(::prepareServerMessages)
        syncEngine?.setPreferredConversation {
            // Read at call time, so the engine always gets the current selection rather than the
            // one at construction.
            val id = _currentConversationId.value
            // No preferred conversation while the chat UI is off screen.
            if (!appVisible || !conversationVisible) null else id
        }
        syncEngine?.setOnFailure { stage, error ->
            SyncDiagnostics.record(database.applicationContext, stage, error)
        }
        // Each step is wrapped on its own, so a failure to store the trace does not stop the error
        // from reaching encryption.
        syncEngine?.setOnConversationFailure { recipient, error ->
            SyncDiagnostics.record(database.applicationContext, "chat-local", error)
            runCatching { putSocialValue(database, "sync-chat-error:$recipient", error.encryptionFailureTrace()) }
            runCatching {
                // The group check runs first, so a recipient that requires both kinds of
                // encryption is recorded only as a group error.
                when {
                    database.groupEncryptionRequired(recipient) ->
                        groupEncryption?.recordError(recipient, error)
                    database.directEncryptionRequired(recipient) ->
                        directEncryption?.recordError(recipient, error)
                }
            }
        }
    }
    private val _participantNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val participantNames: StateFlow<Map<String, String>> = _participantNames.asStateFlow()
    private val _participants = MutableStateFlow<List<Participant>>(emptyList())
    val participants: StateFlow<List<Participant>> = _participants.asStateFlow()
    private var participantsLoaded = false
    // This starts false, so the preferred conversation stays null until the app is marked visible,
    // even though conversationVisible starts true.
    @Volatile
    private var appVisible = false
    @Volatile
    private var conversationVisible = true
    // -1 differs from the initial selection of 0, so the first selection is never treated as
    // already warmed.
    @Volatile private var warmedHistorySelection = -1L
    private val _visibility = MutableStateFlow(false)
    val visibility: StateFlow<Boolean> = _visibility.asStateFlow()
    private val _socialEnabled = MutableStateFlow(false)
    val socialEnabled: StateFlow<Boolean> = _socialEnabled.asStateFlow()
    private val _socialSnapshot = MutableStateFlow<SocialSnapshot?>(null)
    val socialSnapshot: StateFlow<SocialSnapshot?> = _socialSnapshot.asStateFlow()
    private val _socialConversations = MutableStateFlow<List<SocialConversation>>(emptyList())
    val socialConversations: StateFlow<List<SocialConversation>> = _socialConversations.asStateFlow()

    private val _socialChatList = MutableStateFlow<List<SocialConversation>?>(null)
    val socialChatList: StateFlow<List<SocialConversation>?> = _socialChatList.asStateFlow()

    private val _socialOperations = MutableStateFlow<List<SocialOperation>>(emptyList())
    val socialOperations: StateFlow<List<SocialOperation>> = _socialOperations.asStateFlow()
    private val _groupMembers = MutableStateFlow<Map<String, List<Participant>>>(emptyMap())
    val groupMembers: StateFlow<Map<String, List<Participant>>> = _groupMembers.asStateFlow()
    private val _syncRevision = MutableStateFlow(0L)
    val syncRevision: StateFlow<Long> = _syncRevision.asStateFlow()
    private val _encryption = MutableStateFlow<Map<String, DirectEncryptionStatus>>(emptyMap())
    val encryption: StateFlow<Map<String, DirectEncryptionStatus>> = _encryption.asStateFlow()
    private val _draftSaveError = MutableStateFlow<String?>(null)
    val draftSaveError: StateFlow<String?> = _draftSaveError.asStateFlow()

    private val _editsAvailable = MutableStateFlow(false)
    val editsAvailable: StateFlow<Boolean> = _editsAvailable.asStateFlow()

    private val _callsAvailable = MutableStateFlow(false)
    val callsAvailable: StateFlow<Boolean> = _callsAvailable.asStateFlow()

    private val _deletionOutbox = MutableStateFlow<List<Message>>(emptyList())
    val deletionOutbox: StateFlow<List<Message>> = _deletionOutbox.asStateFlow()

    private val _deletesAvailable = MutableStateFlow(false)
    val deletesAvailable: StateFlow<Boolean> = _deletesAvailable.asStateFlow()

    // For conversations that require protection, protect runs before both write and writeSnapshot.
    // requireNotNull throws when the e2ee-scope value is missing, so that write is skipped. After
    // a snapshot commit, consumed drafts are pruned up to the store's confirmed revision.
    private val draftPersistence = DraftPersistence(
        scope = CoroutineScope(SupervisorJob() + ioDispatcher),
        protect = { id, text ->
            if (database.protectionRequired(id)) draftStore.protect(id, requireNotNull(database.socialValue("e2ee-scope:$id")))
            draftStore.write(text, id)
        },
        onSaveError = { id, error ->
            if (_currentConversationId.value == id) {
                // Errors are shown only for the conversation on screen, and a null error clears
                // the message.
                _draftSaveError.value = if (error == null) null else uiText(
                    R.string.copy_e8d07c9e2f8c,
                    "Черновик пока не сохранён. Проверь состояние защиты."
                )
            }
        },
        commit = { id, snapshot ->
            if (database.protectionRequired(id)) draftStore.protect(id, requireNotNull(database.socialValue("e2ee-scope:$id")))
            draftStore.writeSnapshot(snapshot, id)
            pruneConsumedDrafts(database, id, draftStore.confirmedRevision(id))
        }
    )
    private val protectionLock = Mutex()
    private val textStyleIdentity by lazy { DeviceIdentity(database.applicationContext) }
    private val reactionQueueLock = Mutex()

}
