/*
 * Serves as the chat UI's single gateway to the local message database, draft storage, the sync
 * engine and the direct and group encryption helpers. The UI observes its StateFlows (messages,
 * draft, conversations, connection and protection state). Its suspend methods check send rights
 * and protection, store outgoing messages in a database transaction, show an optimistic preview,
 * then request a sync and reload history. History reads carry the selection, historyReads,
 * historyRequests and historyLimit values they started with, so a read begun for an older
 * selection, window or visibility never publishes over a newer one. Previews, acknowledgements and
 * in-flight deletions are merged with stored rows under presentationLock in publishHistory. Drafts
 * pass through DraftPersistence, so that a queued message consumes exactly the draft snapshot it
 * was built from.
 */
package com.welrilio.messenger.data

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.R
import com.welrilio.messenger.chatAwaitChanges
import com.welrilio.messenger.chatOpenDirectConversation
import com.welrilio.messenger.chatParticipants
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Music
import com.welrilio.messenger.media.MusicFiles
import com.welrilio.messenger.media.MusicImportException
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoCrop
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoStroke
import com.welrilio.messenger.media.PlaylistFiles
import com.welrilio.messenger.media.PlaylistManifest
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaOffline
import com.welrilio.messenger.media.VideoClip
import com.welrilio.messenger.media.VideoImport
import com.welrilio.messenger.media.VideoImportException
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.network.DeliveryTiming
import com.welrilio.messenger.network.DeviceCredentialStore
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.network.DirectEncryptionStatus
import com.welrilio.messenger.network.GroupEncryption
import com.welrilio.messenger.network.HttpMessageTransport
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.OutgoingSyncWake
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.ProcessSyncCoordinator
import com.welrilio.messenger.network.RemoteDirectConversation
import com.welrilio.messenger.network.ShumNumberClient
import com.welrilio.messenger.network.SocialMessageTransport
import com.welrilio.messenger.network.StructuredContent
import com.welrilio.messenger.network.SyncDiagnostics
import com.welrilio.messenger.network.encryptionFailureTrace
import com.welrilio.messenger.network.SyncEngine
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.network.TransferDiagnostics
import com.welrilio.messenger.network.TransportException
import com.welrilio.messenger.network.encryptionFailureTrace
import com.welrilio.messenger.network.hasInternetRoute
import com.welrilio.messenger.network.socialMembers
import com.welrilio.messenger.network.socialParticipants
import com.welrilio.messenger.notifications.BackgroundNotifications
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Collaborators arrive as nullable helpers and lambdas, so the class can be built from just a
 * database and a draft store. A null syncEngine means local-only mode: connectionState starts as
 * LOCAL_ONLY and syncNow returns false. The onSyncRequested parameter is not kept directly. It is
 * wrapped by the private property of the same name, which also signals the wake and nearby hooks.
 */
class ChatRepository(
    internal val database: MessageDatabase,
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
    // Holds one cached repository per process, keyed by the device identity it was built for.
    companion object {
        /**
         * Size of one history page. The window starts at 80 rows, each loadEarlierMessages call
         * adds 80 more (80 → 160 → 240), and beginConversation resets it to 80.
         */
        private const val DefaultHistoryPage = 80
        /**
         * Owner id paired with its repository. It is volatile so that the unlocked fast path in
         * get sees a fully published pair.
         */
        @Volatile private var shared: Pair<String, ChatRepository>? = null

        /** The process-wide repository of the current device identity, built on first use. */
        fun get(context: Context): ChatRepository {
            val app = context.applicationContext
            val owner = DeviceIdentity(app).id
            // Fast path with no lock. If the current device identity differs from the cached
            // owner, the cached instance is ignored and falls through to the locked path, which
            // builds one for the new identity.
            shared?.takeIf { it.first == owner }?.let { return it.second }
            // Rechecks inside the lock, so two threads racing on first use create only one
            // repository for the same owner; a different owner replaces the stored pair.
            return synchronized(this) {
                shared?.takeIf { it.first == owner }?.second ?: create(app, owner).also { shared = owner to it }
            }
        }

        /**
         * Wires the production collaborators for one owner: the database and draft store scoped to
         * that owner, the HTTP and social transports, and the sync scheduling hooks.
         */
        private fun create(app: Context, owner: String): ChatRepository {
            val config = NetworkConfig.fromBuild()
            val database = MessageDatabase(app, owner)
            val credentials = DeviceCredentialStore(app)
            // The header lambda runs for each request. It uses the stored credential for this
            // owner when one exists, otherwise a bearer header built from the configured api
            // token.
            val http = HttpMessageTransport(config) {
                credentials.load(owner)?.authorizationHeader ?: "Bearer ${config.apiToken}"
            }
            // The transport gets a lambda that reads the device identity each time it is called,
            // rather than the owner captured here. The nearby-internet and browser message
            // channels are attached before the repository is built.
            val transport = SocialMessageTransport(http, database, owner, config.encryptionServerId) { DeviceIdentity(app).id }
                .apply { attachNearbyInternet(app); attachBrowserMessages(app, config) }
            // A sync engine exists only when the build config enables networking. canSynchronize
            // also requires activation and that the current identity still equals this owner, so a
            // repository built for an earlier identity stops syncing after the identity changes.
            return ChatRepository(
                database,
                DraftStore(app, owner),
                syncEngine = if (config.isEnabled) SyncEngine(store = database, transport = transport, accountId = owner) else null,
                hasNetworkRoute = { app.hasInternetRoute() },
                onSyncRequested = { SyncScheduler.request(app) },
                participantsLoader = { chatParticipants(transport) },
                directConversationOpener = { chatOpenDirectConversation(transport, it) },
                directEncryption = transport.encryption,
                groupEncryption = transport.groupEncryption,
                canSynchronize = { ActivationStore(app).isActivated && DeviceIdentity(app).id == owner },
                changesLoader = { chatAwaitChanges(transport, it) },
                shumNumberClient = ShumNumberClient(http::request),
            )
        }
    }
    // Every sync request made inside the class goes through this wrapper. It signals
    // OutgoingSyncWake and NearbyChanges before calling the injected scheduler callback.
    private val onSyncRequested: () -> Unit = {
        OutgoingSyncWake.changed()
        NearbyChanges.queued()
        onSyncRequested()
    }
    // Written only by publishHistory and cleared by beginConversation. It holds stored history
    // plus local previews for the open conversation.
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()
    // True while the app is hidden. isHistorySelected then returns false, so every history read in
    // progress stops publishing.
    @Volatile private var historyPaused = false
    // Current history window size. Every read compares the limit it started with against this
    // value, so changing it abandons reads still running for the old window.
    @Volatile private var historyLimit = DefaultHistoryPage
    private val _hasEarlierMessages = MutableStateFlow(false)
    val hasEarlierMessages: StateFlow<Boolean> = _hasEarlierMessages.asStateFlow()
    // Starts true and is cleared once the first rows (or an empty result) for the selected
    // conversation have been published.
    private val _loadingHistory = MutableStateFlow(true)
    val loadingHistory: StateFlow<Boolean> = _loadingHistory.asStateFlow()

    // Messages quoted by replies in the window but not themselves in the window, keyed by clientId
    // and without deleted-for-everyone sources.
    private val _replySources = MutableStateFlow<Map<String, Message>>(emptyMap())
    val replySources: StateFlow<Map<String, Message>> = _replySources.asStateFlow()
    // Used only through tryLock in loadEarlierMessages, so repeated "load earlier" requests while
    // one is running are dropped rather than queued.
    private val historyLock = Mutex()
    // Serializes load's snapshot refresh with the snapshot step of finishSelectionHistory.
    private val loadLock = Mutex()
    // Ticket counter for load calls. A waiting caller skips its own refresh if a snapshot that
    // began after its ticket has already run.
    private val loadRequests = AtomicLong()
    // Read generation. Incrementing it (selection change, app hidden, deleted presentation, or an
    // invalidating loadCurrentHistory) makes every read started under the old value fail its
    // stillCurrent checks.
    private val historyReads = AtomicLong()
    // Allows one database history read at a time. The list warm-up only tries to take it and never
    // waits.
    private val historyReadLock = Mutex()
    // Each loadCurrentHistory call takes the next number. A call whose number is no longer the
    // newest returns before reading.
    private val historyRequests = AtomicLong()
    // Highest historyRequests value seen by a history read that ran to the end. Requests numbered
    // at or below it return immediately, because that read already covered them.
    private var completedHistoryRequest = 0L
    // The loadRequests value that the last finished snapshot covers.
    private var loadedRequest = 0L
    // Conversation selection token, incremented by beginConversation. Asynchronous steps capture
    // it and drop their results once it has moved on.
    @Volatile private var selection = 0L
    // Guards preparing, acknowledged, deleting, displayedHistory and unsavedDrafts, which
    // publishHistory reads together.
    private val presentationLock = Any()
    // Local previews keyed by clientId, in insertion order. They are shown after stored history
    // until a history read returns the same clientId, or until they are withdrawn.
    private val preparing = LinkedHashMap<String, Message>()
    private val draftQueueLock = Mutex()
    // Failed draft batches that could not be restored into the composer, keyed by the clientId of
    // their first part. Each keeps the snapshot it was built from for a later retry.
    private val unsavedDrafts = mutableMapOf<String, UnsavedDraft>()
    // Client ids hidden from the published list while a local or for-everyone deletion is in
    // progress.
    private val deleting = mutableSetOf<String>()
    // Server sequences for pending messages the server has confirmed before a reload shows them.
    // Insertion order lets the oldest entries be evicted first.
    private val acknowledged = LinkedHashMap<String, Long>()
    // Stored rows last accepted by showHistory for the current conversation.
    private var displayedHistory: List<Message> = emptyList()
    private val _currentConversationId = MutableStateFlow(generalConversationId)
    val currentConversationId: StateFlow<String> = _currentConversationId.asStateFlow()
    private val _currentDirectConversation = MutableStateFlow<DirectConversation?>(null)
    val currentDirectConversation: StateFlow<DirectConversation?> = _currentDirectConversation.asStateFlow()

    private val _conversations = MutableStateFlow<List<DirectConversation>>(emptyList())
    val conversations: StateFlow<List<DirectConversation>> = _conversations.asStateFlow()
    // The draft snapshot each conversation's composer text was last staged from or restored to.
    // enqueueDraft requires the current one to match the composer text.
    private val draftSnapshots = mutableMapOf<String, DraftSnapshot>()
    // The general conversation's draft is read synchronously during construction, so the composer
    // has its text before any selection has finished.
    private val _draft = MutableStateFlow(
        draftStore.readRecoverableSnapshot(database, generalConversationId).also {
            draftSnapshots[generalConversationId] = it
        }.text
    )
    val draft: StateFlow<String> = _draft.asStateFlow()
    // Per-conversation edit counter, bumped on every user edit or programmatic replacement.
    // Asynchronous draft work captures a value and applies its result only if the counter has not
    // moved.
    private val draftVersions = mutableMapOf<String, Long>()
    // The draft version at which the composer was cleared for sending. While an entry exists, text
    // style edits are refused, and a recovered draft for that same version is shown as empty.
    private val clearedDraftVersions = mutableMapOf<String, Long>()
    // Without a sync engine the state stays LOCAL_ONLY. Otherwise it starts as CONNECTING until a
    // sync or change poll settles it.
    private val _connectionState = MutableStateFlow(
        if (syncEngine == null) ConnectionState.LOCAL_ONLY else ConnectionState.CONNECTING
    )
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _authenticationRequired = MutableStateFlow(false)
    val authenticationRequired: StateFlow<Boolean> = _authenticationRequired.asStateFlow()
    private val _accessRevoked = MutableStateFlow(false)
    val accessRevoked: StateFlow<Boolean> = _accessRevoked.asStateFlow()
    val networkEnabled = syncEngine != null

    init {
        // After the engine has prepared server data, a full load publishes it to the flows.
        syncEngine?.setOnPrepared(::prepareServerMessages)
        // The engine gets the open conversation id only while both the app and the conversation
        // are on screen; otherwise it gets null.
        syncEngine?.setPreferredConversation {
            val id = _currentConversationId.value
            // No preferred conversation while the chat UI is off screen.
            if (!appVisible || !conversationVisible) null else id
        }
        syncEngine?.setOnFailure { stage, error ->
            SyncDiagnostics.record(database.applicationContext, stage, error)
        }
        // Per-conversation sync failures are logged, stored as a trace under
        // "sync-chat-error:<recipient>", and passed to the group helper when group encryption is
        // required, otherwise to the direct helper when direct encryption is required. Group is
        // checked first. Both steps run inside runCatching, so errors raised while recording never
        // reach the engine.
        syncEngine?.setOnConversationFailure { recipient, error ->
            SyncDiagnostics.record(database.applicationContext, "chat-local", error)
            runCatching { putSocialValue(database, "sync-chat-error:$recipient", encryptionFailureTrace(error)) }
            runCatching {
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
    // Set by storeParticipants. syncNow fetches participants after a sync only while this is false
    // and social mode is off, which makes that fetch one-time.
    private var participantsLoaded = false
    @Volatile
    private var appVisible = false
    @Volatile
    private var conversationVisible = true
    // Selection token whose chat list has already been warmed; -1 means none. setAppVisible(false)
    // resets it.
    @Volatile private var warmedHistorySelection = -1L
    private val _visibility = MutableStateFlow(false)
    val visibility: StateFlow<Boolean> = _visibility.asStateFlow()
    private val _socialEnabled = MutableStateFlow(false)
    val socialEnabled: StateFlow<Boolean> = _socialEnabled.asStateFlow()
    private val _socialSnapshot = MutableStateFlow<SocialSnapshot?>(null)
    val socialSnapshot: StateFlow<SocialSnapshot?> = _socialSnapshot.asStateFlow()
    private val _socialConversations = MutableStateFlow<List<SocialConversation>>(emptyList())
    val socialConversations: StateFlow<List<SocialConversation>> = _socialConversations.asStateFlow()

    // Null until the first snapshot load, which lets the UI tell "not loaded yet" apart from an
    // empty chat list.
    private val _socialChatList = MutableStateFlow<List<SocialConversation>?>(null)
    val socialChatList: StateFlow<List<SocialConversation>?> = _socialChatList.asStateFlow()

    private val _socialOperations = MutableStateFlow<List<SocialOperation>>(emptyList())
    val socialOperations: StateFlow<List<SocialOperation>> = _socialOperations.asStateFlow()
    private val _groupMembers = MutableStateFlow<Map<String, List<Participant>>>(emptyMap())
    val groupMembers: StateFlow<Map<String, List<Participant>>> = _groupMembers.asStateFlow()
    // Incremented after every sync run that returns normally, so observers can refresh derived
    // data.
    private val _syncRevision = MutableStateFlow(0L)
    val syncRevision: StateFlow<Long> = _syncRevision.asStateFlow()
    // Holds at most one entry: the protection status of the selected conversation. It is emptied
    // when the selection changes.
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

    // Draft writes run on their own SupervisorJob scope, so one failed write does not cancel the
    // others. For a conversation that requires protection, the draft store is first protected with
    // its "e2ee-scope:" value. requireNotNull makes the write fail if that scope is missing, and
    // the failure reaches the result callback.
    private val draftPersistence = DraftPersistence(
        scope = CoroutineScope(SupervisorJob() + ioDispatcher),
        write = { id, text ->
            if (database.protectionRequired(id)) draftStore.protect(id, requireNotNull(database.socialValue("e2ee-scope:$id")))
            draftStore.write(text, id)
        },
        result = { id, error ->
            if (_currentConversationId.value == id) {
                // Only the conversation on screen shows save errors. A successful write (error
                // null) clears any earlier message.
                _draftSaveError.value = if (error == null) null else uiText(
                    R.string.copy_e8d07c9e2f8c,
                    "Черновик пока не сохранён. Проверь состояние защиты."
                )
            }
        },
        writeSnapshot = { id, snapshot ->
            if (database.protectionRequired(id)) draftStore.protect(id, requireNotNull(database.socialValue("e2ee-scope:$id")))
            draftStore.writeSnapshot(snapshot, id)
            database.pruneConsumedDrafts(id, draftStore.confirmedRevision(id))
        }
    )
    // Serializes loadSelectedProtection, so two status lookups cannot publish out of order.
    private val protectionLock = Mutex()
    private val textStyleIdentity by lazy { DeviceIdentity(database.applicationContext) }
    // Serializes toggleLike, so the transactions for two quick taps on reactions do not overlap.
    private val reactionQueueLock = Mutex()

    // A draft batch whose durable enqueue failed after the user had already typed a newer draft.
    // It keeps its failed parts and the source snapshot for retryMessage.
    private data class UnsavedDraft(
        val messages: List<Message>,
        val snapshot: DraftSnapshot,
    )

    // Must run under presentationLock. For example, with displayedHistory [a, b], preparing {b,
    // c}, deleting {a} and acknowledged {c → 42} with c pending, the result is [b, c], where c
    // becomes SENT with serverSequence 42 and is no longer marked as preparing.
    private fun publishHistory() {
        val currentId = _currentConversationId.value
        val shown = displayedHistory.mapTo(HashSet()) { it.clientId }
        // Previews of the open conversation that are not yet part of the stored history go after it.
        val previews = preparing.values.filter { it.conversationId == currentId && it.clientId !in shown }
        _messages.value = (displayedHistory + previews)
            .filter { it.clientId !in deleting }
            .map { message ->
                acknowledged[message.clientId]
                    ?.takeIf { message.status == MessageStatus.PENDING }
                    ?.let { sequence ->
                        message.copy(status = MessageStatus.SENT, serverSequence = sequence, locallyPreparing = false)
                    }
                    ?: message
            }
    }

    // Marks the copy locallyPreparing and publishes at once, before any database work, so the user
    // sees the message immediately.
    private fun present(message: Message) {
        synchronized(presentationLock) {
            preparing[message.clientId] = message.copy(locallyPreparing = true)
            publishHistory()
        }
    }

    // Ignores ids that are neither shown nor previewed. Beyond 256 entries, each new entry evicts
    // the oldest; the 257th insertion drops the first.
    fun messageAcknowledged(id: String, sequence: Long) {
        synchronized(presentationLock) {
            if (displayedHistory.any { it.clientId == id } || id in preparing) {
                acknowledged[id] = sequence
                // Keep only the most recent acknowledgements.
                while (acknowledged.size > 256) {
                    acknowledged.remove(acknowledged.keys.first())
                }
                publishHistory()
            }
        }
    }

    // Rejects rows from a read whose conversation or read generation is stale. Previews whose ids
    // appear in the stored rows are dropped, because the stored copy now represents them.
    private fun showHistory(id: String, rows: List<Message>, read: Long) {
        synchronized(presentationLock) {
            if (id == _currentConversationId.value && read == historyReads.get()) {
                rows.forEach { row -> preparing.remove(row.clientId) }
                displayedHistory = rows
                publishHistory()
            }
        }
    }

    // Removes a preview that will not become a stored message, or that is already stored under the
    // same id.
    private fun withdrawPreview(id: String) {
        synchronized(presentationLock) {
            preparing.remove(id)
            publishHistory()
        }
    }

    // Does nothing when syncing is not allowed for this identity. Otherwise it picks ONLINE or
    // OFFLINE from the current route and clears both authentication flags.
    internal fun connectionVerified() {
        if (!canSynchronize()) return
        _connectionState.value = if (hasNetworkRoute()) ConnectionState.ONLINE else ConnectionState.OFFLINE
        _authenticationRequired.value = false
        _accessRevoked.value = false
    }

    // Asks the scheduler's change-feed health tracker whether the feed is healthy at the current
    // elapsed-realtime clock.
    fun realtimeHealthy(): Boolean =
        SyncScheduler.changeFeedHealth.healthy(SystemClock.elapsedRealtime())

    internal fun reportSendError(text: String) {
        _draftSaveError.value = text
    }

    // Waits for queued draft writes on the I/O dispatcher.
    suspend fun flushDrafts() {
        withContext(ioDispatcher) { draftPersistence.flush() }
    }

    // Coalesces concurrent calls. Example: call A takes ticket 1 and refreshes. Calls B (2) and C
    // (3) wait. B sees 2 > 1, records latest = 3, refreshes and sets loadedRequest = 3. C then
    // sees 3 ≤ 3 and returns, because B's refresh began after C asked.
    suspend fun load() {
        val token = DeliveryTiming.begin()
        val started = if (DeliveryTiming.capturesLocally("ui_load")) System.nanoTime() else null
        try {
            val request = loadRequests.incrementAndGet()
            loadLock.withLock {
                // A snapshot taken after this request was made already covers it.
                if (request > loadedRequest) {
                    // Read before the snapshot starts, so every ticket up to this value was issued
                    // before the data was read.
                    val latest = loadRequests.get()
                    loadSnapshot()
                    loadedRequest = latest
                }
            }
        } finally {
            // The timing span ends even when the snapshot throws.
            DeliveryTiming.end("ui_load", token)
            if (started != null) {
                DeliveryTiming.history("ui_load", (System.nanoTime() - started) / 1_000_000L)
            }
        }
    }

    // Looks up the encryption status of the selected conversation and publishes it,
    // unless the selection changed in the meantime.
    suspend fun loadSelectedProtection(conversationId: String, request: Long): Unit = withContext(ioDispatcher) {
        // Skips the lookup when the request is already stale, and checks again before publishing.
        // A selection made during the lookup therefore never receives another conversation's
        // status.
        protectionLock.withLock {
            if (request != selection) return@withLock
            val startedAt = DeliveryTiming.begin()
            val localStart = if (DeliveryTiming.capturesLocally("ui_protection_status")) System.nanoTime() else null
            val status = try {
                val conversation = database.socialSnapshot()?.conversations?.find {
                    it.conversationId == conversationId
                }
                // A conversation missing from the social snapshot, or a missing helper, yields an
                // empty map rather than a stale status.
                val protection = when {
                    conversation == null -> null
                    conversation.isGroup -> groupEncryption?.status(conversationId)
                    else -> directEncryption?.status(conversationId)
                }
                protection?.let { mapOf(conversationId to it) }.orEmpty()
            } finally {
                DeliveryTiming.end("ui_protection_status", startedAt)
                if (localStart != null) {
                    DeliveryTiming.history("ui_protection_status", (System.nanoTime() - localStart) / 1_000_000L)
                }
            }
            if (request == selection) _encryption.value = status
        }
    }

    // Refreshes every observable except history, which is refreshed only when asked and visible.
    // The conversation id and selection token are captured first, so results that apply to one
    // selection are dropped if it changes.
    private suspend fun loadSnapshot(
        refreshHistory: Boolean = true,
        refreshProtection: Boolean = true,
    ) {
        val conversationId = _currentConversationId.value
        val selection = selection
        var forgottenDraft: DraftSnapshot? = null
        withContext(ioDispatcher) {
            // Each server capability counts as available only when its stored value is exactly
            // "1".
            _deletesAvailable.value = database.socialValue("deletes-supported") == "1"
            _editsAvailable.value = database.socialValue("edits-supported") == "1"
            _callsAvailable.value = database.socialValue("calls-supported") == "1"
            _socialEnabled.value = database.socialEnabled()
            _socialSnapshot.value = database.socialSnapshot()
            // For groups with a deletion point that are not directly encrypted, the draft store
            // forgets history through that point. If that happened for the conversation being
            // loaded, its draft is re-read and applied after the I/O block.
            _socialSnapshot.value?.conversations.orEmpty().filter { it.isGroup && it.deletedThrough > 0L && !database.directEncryptionRequired(it.conversationId) }
                .forEach { group ->
                    if (draftStore.forgetDeletedHistory(group.conversationId, group.deletedThrough) && group.conversationId == conversationId) {
                        forgottenDraft = draftStore.readSnapshot(conversationId)
                    }
                }
            // invalidatePrevious = false: a background refresh must not cancel a history read that
            // is already running.
            if (refreshHistory && conversationVisible) loadCurrentHistory(invalidatePrevious = false)
            _conversations.value = database.readDirectConversations()
            _socialConversations.value = database.socialConversations(_socialSnapshot.value, _conversations.value)
            // Runs with the captured token, so the status is dropped if the user switched
            // conversations during the snapshot.
            if (refreshProtection) loadSelectedProtection(conversationId, selection)
            // Every conversation with an encryption scope gets its draft storage protected. A
            // failure only sets an error message, so the rest of the snapshot still loads.
            _socialConversations.value.forEach { conversation ->
                val scope = database.socialValue("e2ee-scope:" + conversation.conversationId)
                if (scope != null) {
                    try { draftStore.protect(conversation.conversationId, scope) }
                    catch (e: Exception) { _draftSaveError.value = uiText(R.string.copy_49e2792d46d9, "Не удалось защитить черновик. Ключи недоступны; отправка приостановлена.") }
                }
            }
            _socialOperations.value = database.socialOperations()
            // A conversation cannot send while an unfailed rights-changing operation for it is
            // queued. The operation list was refreshed just above, so this check uses current
            // data.
            _socialConversations.value = _socialConversations.value.map { it.copy(canSend = it.canSend && !hasPendingRightsChange(it)) }
            _socialChatList.value = _socialConversations.value
            // Participants and group member lists come from the database only in social mode.
            // Outside it, they come from participantsLoader in refreshParticipants or syncNow.
            if (_socialEnabled.value) {
                storeParticipants(database.socialParticipants())
                _groupMembers.value = _socialConversations.value.filter { it.isGroup }.associate { it.conversationId to database.socialMembers(it.conversationId) }
            }
        }
        // Bumping the version makes an in-flight draft recovery for the older version leave the
        // composer alone. The composer is emptied only if that conversation is still selected.
        forgottenDraft?.let { snapshot ->
            draftVersions[conversationId] = (draftVersions[conversationId] ?: 0L) + 1L
            draftSnapshots[conversationId] = snapshot
            if (_currentConversationId.value == conversationId) _draft.value = ""
        }
        // Publishes the direct conversation only if no new selection happened, so a slower
        // snapshot cannot replace the peer of the conversation now open.
        if (selection == this@ChatRepository.selection) _currentDirectConversation.value = _conversations.value.firstOrNull { it.conversationId == conversationId }
        // Warm-up runs only when the app is on screen with no conversation open, and only once per
        // selection token.
        if (!appVisible || conversationVisible || selection == warmedHistorySelection) return
        // Warm the timelines of the first listed chats while no conversation is open.
        withContext(ioDispatcher) {
            // Skips warm-up entirely if a real history read holds the lock, so warming never
            // delays the timeline the user is waiting for.
            if (!historyReadLock.tryLock()) return@withContext
            try {
                // Reads at most 12 rows of each of the first 6 visible, not locally deleted chats.
                // The rows are not used; only the reads matter.
                for (conversation in _socialConversations.value.filterNot { it.hidden || it.locallyDeleted }.take(6)) {
                    if (appVisible && !conversationVisible && selection == this@ChatRepository.selection) {
                        try {
                            // The callback keeps the read going only while the same
                            // off-conversation state holds. A superseded read ends the whole
                            // warm-up.
                            database.readVisibleTimeline(conversation.conversationId, limit = 12) { appVisible && !conversationVisible && selection == this@ChatRepository.selection }
                        } catch (e: HistoryReadSuperseded) { return@withContext }
                    }
                }
                // Marks the selection as warmed only if nothing changed during the loop, so an
                // interrupted warm-up is retried on the next load.
                if (appVisible && !conversationVisible && selection == this@ChatRepository.selection) warmedHistorySelection = selection
            } finally { historyReadLock.unlock() }
        }
    }

    // Refreshes the open timeline without invalidating a read already in progress; it does nothing
    // while hidden.
    suspend fun refreshVisibleHistory() { if (appVisible && conversationVisible) loadCurrentHistory(invalidatePrevious = false) }

    // Captures the conversation, token and limit, and takes a new request number. With
    // invalidatePrevious, it also bumps historyReads so that older reads stop at their next check.
    // It then rechecks on the I/O dispatcher and returns if anything has moved on. A superseded
    // read ends quietly.
    private suspend fun loadCurrentHistory(invalidatePrevious: Boolean = true) {
        val conversationId = _currentConversationId.value
        val selection = selection
        val limit = historyLimit
        val request = historyRequests.incrementAndGet()
        if (invalidatePrevious) historyReads.incrementAndGet()
        val token = historyReads.get()
        withContext(ioDispatcher) {
            if (!appVisible || !conversationVisible || request != historyRequests.get() || token != historyReads.get() || selection != this@ChatRepository.selection) return@withContext
            try {
                loadCurrentHistory(request, conversationId, limit, token, selection)
            } catch (e: HistoryReadSuperseded) {}
        }
    }
    // Records the snapshot as the composer's source and queues it for writing. The write happens
    // asynchronously in DraftPersistence.
    private fun stageDraft(conversationId: String, text: String): DraftSnapshot {
        val snapshot = draftStore.newSnapshot(text, conversationId)
        draftSnapshots[conversationId] = snapshot
        draftPersistence.submit(conversationId, snapshot)
        return snapshot
    }
    // Prefers a snapshot still waiting to be written over the stored one, so unflushed typing is
    // not lost.
    private fun recoverDraftSnapshot(conversationId: String): DraftSnapshot = draftPersistence.latestSnapshot(conversationId) ?: draftStore.readRecoverableSnapshot(database, conversationId)
    // Bumps the version before publishing and staging, so asynchronous draft work started earlier
    // sees the edit and does not overwrite it.
    fun updateDraft(value: String) { val id = _currentConversationId.value; draftVersions[id] = (draftVersions[id] ?: 0L) + 1L; _draft.value = value; stageDraft(id, value) }
    // Returns null when the conversation has no staged snapshot, the composer is blank, or the
    // target would not pass isTextStyleDraftCurrent.
    internal fun captureTextStyleDraft(composerGeneration: Long): TextStyleDraftTarget? {
        val conversationId = _currentConversationId.value
        val snapshot = draftSnapshots[conversationId] ?: return null
        return TextStyleDraftTarget(snapshot, selection, composerGeneration).takeIf { _draft.value.isNotBlank() && isTextStyleDraftCurrent(it) }
    }

    // All must hold: the same conversation is selected, no send has cleared it, the target matches
    // the current snapshot, selection and text, and the draft store still sees the target's
    // snapshot as latest under the target owner's identity. Any exception from that identity check
    // counts as "not current".
    internal fun isTextStyleDraftCurrent(target: TextStyleDraftTarget): Boolean {
        val conversationId = target.conversationId
        val currentSnapshot = draftSnapshots[conversationId]
        return _currentConversationId.value == conversationId &&
                conversationId !in clearedDraftVersions &&
                target.matches(currentSnapshot, selection, _draft.value) &&
                try {
                    textStyleIdentity.withCurrent(target.owner) {
                        draftStore.isLatestSnapshot(target.snapshot)
                    }
                } catch (_: Throwable) {
                    false
                }
    }

    // Compare-and-replace: returns null if the stored snapshot changed since the target was
    // captured. On success, it bumps the version, stages the new snapshot and returns a fresh
    // target, so consecutive style edits can chain.
    internal fun replaceTextStyleDraft(target: TextStyleDraftTarget, body: String): TextStyleDraftTarget? {
        if (!isTextStyleDraftCurrent(target)) return null
        return try {
            textStyleIdentity.withCurrent(target.owner) {
                val snapshot = draftStore.compareAndReplaceSnapshot(target.snapshot, body)
                    ?: return@withCurrent null
                val conversationId = target.conversationId
                draftVersions[conversationId] = (draftVersions[conversationId] ?: 0L) + 1
                draftSnapshots[conversationId] = snapshot
                _draft.value = body
                draftPersistence.submit(conversationId, snapshot)
                TextStyleDraftTarget(snapshot, selection, target.composerGeneration)
            }
        } catch (_: Throwable) {
            null
        }
    }

    // Throws IllegalStateException unless the conversation is listed and can send. The version is
    // captured before the flush so that typing done during the flush wins over the persisted text.
    suspend fun appendSharedDraft(id: String, text: String) {
        val conversationForShare = _socialConversations.value.firstOrNull { it.conversationId == id && it.canSend }
        check(conversationForShare != null)
        val expectedShareVersion = draftVersions[id] ?: 0L
        val persistedShareBody = withContext(ioDispatcher) {
            draftPersistence.flush()
            recoverDraftSnapshot(id).text
        }
        val currentBodyForShare = if (_currentConversationId.value == id) {
            // For the open conversation, the composer's in-memory text is used if it changed
            // during the flush; otherwise the freshly persisted body is used.
            if ((draftVersions[id] ?: 0L) == expectedShareVersion) persistedShareBody else _draft.value
        } else {
            persistedShareBody
        }
        val currentTextForShare = MentionText.fromBody(currentBodyForShare)
        // Blank parts are dropped and the rest joined by an empty line. Example: "Hi" and "link"
        // give "Hi\n\nlink"; an empty draft with "link" gives "link". Mention data from the
        // existing body is kept through copy.
        val visibleTextForShare = listOf(currentTextForShare.text, text)
            .filter(String::isNotBlank)
            .joinToString("\n\n")
        val updatedBodyForShare = currentTextForShare.copy(
            text = visibleTextForShare
        ).body()
        draftVersions[id] = (draftVersions[id] ?: 0L) + 1
        if (_currentConversationId.value == id) _draft.value = updatedBodyForShare
        stageDraft(id, updatedBodyForShare)
        withContext(ioDispatcher) { draftPersistence.flush() }
        // A write still pending after the flush throws with a user message. The new text remains
        // staged in memory and in the composer.
        if (draftPersistence.latest(id) != null) {
            error(uiText(R.string.copy_35e217f4bdd0, "Черновик сохранён в памяти. Не закрывай приложение и повтори позже."))
        }
    }
    // Encrypted groups report the negated key generation instead of the conversation's revision.
    fun sendRevision(chat: SocialConversation?): Long? = if (chat != null && chat.isGroup && groupEncryptionRequired(database, chat.conversationId)) {
        // Example: a stored group state with generation 7 gives -7. A non-group chat returns its
        // own sendRevision, and a null chat returns null.
        socialValue(database, "g-e2ee:${chat.conversationId}")?.let { -JSONObject(it).getLong("generation") }
    } else chat?.sendRevision


    suspend fun preparePhoto(uri: Uri, conversationId: String): Photo {
        val identity = withContext(ioDispatcher) {
            // Requires server media support, a sendable conversation, required protection and an
            // encryption scope, in that order, before reading this device's identity for file
            // ownership.
            if (socialValue(database, "media-supported") != "1") error(uiText(R.string.copy_fc191f7adac4, "Для фото нужно обновить сервер"))
            val conversation = socialConversation(database, conversationId)
            if (conversation == null || !conversation.canSend || !protectionRequired(database, conversationId) || socialValue(database, "e2ee-scope:$conversationId") == null) {
                error(uiText(R.string.copy_390fb0fd2840, "Сначала дождись настройки защиты чата"))
            }
            requireNotNull(socialValue(database, "identity"))
        }
        // Runs on the caller's dispatcher, outside the I/O block above.
        return PhotoFiles(database.applicationContext, identity).prepare(uri, conversationId)
    }

    val applicationContext: Context
        get() = database.applicationContext

    internal suspend fun prepareVideo(uri: Uri, chatId: String, status: (String) -> Unit): VideoClip {
        val owner = withContext(ioDispatcher) {
            val conversation = database.socialConversation(chatId)
            // Stricter than photos: self conversations and conversations with a pending rights
            // change are also refused. Every refusal shows the same message, as a
            // VideoImportException.
            if (database.socialValue("media-supported") != "1" || conversation == null || !conversation.canSend ||
                conversation.isSelf || hasPendingRightsChange(conversation) ||
                !database.protectionRequired(chatId) ||
                database.socialValue("e2ee-scope:$chatId") == null
            ) {
                throw VideoImportException(
                    uiText(
                        R.string.media_feedback_eff7ecb8b68e,
                        "Дождись настройки защиты чата. Видео пока доступно в переписках с собеседниками."
                    )
                )
            }
            requireNotNull(database.socialValue("identity"))
        }
        return VideoImport.prepare(
            applicationContext,
            uri,
            chatId,
            owner,
            status
        )
    }

    suspend fun prepareMusic(uri: Uri, chatId: String, listen: Boolean): Music =
        withContext(ioDispatcher) {
            // The checks run in a fixed order, so each cause has its own message: no server
            // support, missing conversation, protection not ready, then self conversation.
            if (database.socialValue("media-supported") != "1") {
                throw MusicImportException(uiText(R.string.copy_3c32173429e6, "Сервер пока не принимает аудиофайлы"))
            }
            val conversation = database.socialConversation(chatId)
                ?: throw MusicImportException(uiText(R.string.copy_683475e0032f, "Переписка больше недоступна"))
            if (
                !conversation.canSend ||
                hasPendingRightsChange(conversation) ||
                !database.protectionRequired(chatId) ||
                database.socialValue("e2ee-scope:$chatId") == null
            ) {
                throw MusicImportException(uiText(R.string.copy_0a9ce9da150d, "Дождись настройки защиты чата"))
            }
            if (conversation.isSelf) {
                throw MusicImportException(
                    uiText(
                        R.string.copy_7ef6db433445,
                        "Музыку пока можно отправлять в переписку с собеседником"
                    )
                )
            }
            MusicFiles.prepare(
                applicationContext,
                uri,
                chatId,
                requireNotNull(database.socialValue("identity")),
                listen
            )
        }

    suspend fun discardPhoto(photo: Photo): Unit = withContext(ioDispatcher) {
        PhotoFiles(database.applicationContext, photo.sender).remove(photo)
    }

    // Removes only our own attachment files that are neither being prepared nor stored as a message.
    suspend fun discardUnsentAttachment(attachment: ProtectedAttachment): Unit =
        withContext(ioDispatcher) {
            // The sender check keeps another identity's files in place even when asked.
            if (database.socialValue("identity") != attachment.sender) return@withContext
            // Checked under presentationLock, because enqueue paths add to and remove from
            // preparing there.
            val activePreparation = synchronized(presentationLock) {
                preparing.containsKey(attachment.messageId)
            }
            if (activePreparation || database.storedMessage(
                    attachment.messageId,
                    attachment.conversationId
                ) != null
            ) {
                return@withContext
            }
            PhotoFiles(database.applicationContext, attachment.sender).remove(attachment)
        }

    // The drawn result is a new photo; the input's files are removed after drawing succeeds.
    suspend fun drawPhoto(photo: Photo, strokes: List<PhotoStroke>): Photo =
        PhotoFiles(database.applicationContext, photo.sender).draw(photo, strokes).also {
            discardPhoto(photo)
        }

    // Unlike drawPhoto, the input photo is left in place.
    suspend fun cropPhoto(photo: Photo, area: PhotoCrop): Photo =
        PhotoFiles(database.applicationContext, photo.sender).crop(photo, area)

    // NonCancellable: once queuing starts, preview cleanup and stored state finish even if the
    // caller is cancelled.
    suspend fun enqueuePhoto(
        photo: Photo,
        caption: String,
        reply: String?,
        viewOnce: Boolean = false
    ): Boolean = withContext(NonCancellable) {
        enqueuePhotoTask(photo, caption, viewOnce, reply)
    }

    // The pre-checks here can still be cancelled and store nothing. If the target's protection or
    // scope is not ready yet, its encryption is refreshed inside
    // ProcessSyncCoordinator.changeEncryption before the durable step.
    suspend fun forwardMessage(message: Message, target: String): Boolean {
        withContext(ioDispatcher) {
            check(canSynchronize())
            val sqliteDatabase = database; val conversation = socialConversation(sqliteDatabase, target)
            check(conversation?.canSend == true && !conversation.hidden && !conversation.closed && !conversation.locallyDeleted && !hasPendingRightsChange(conversation))
            val current = sqliteDatabase.readSelectedMessages(message.conversationId, setOf(message.clientId)).singleOrNull()
            check(current != null && current.body == message.body && ForwardedContent.canForward(current))
            MessageDeliveryPolicy.requireSendable(message.body, conversation.isSelf)
            if (!protectionRequired(sqliteDatabase, target) || socialValue(sqliteDatabase, "e2ee-scope:$target") == null) {
                ProcessSyncCoordinator.changeEncryption { refreshForwardEncryption(conversation, target) }
            }
        }
        return withContext(NonCancellable) {
            // forwardQueued repeats the checks inside a transaction, because the state may change
            // between the pre-check and the insert.
            val queued = withContext(ioDispatcher) { forwardQueued(message, target) }
            if (queued) {
                afterDurableMessageQueued(onSyncRequested) { reloadHistory() }
            }
            queued
        }
    }
    internal suspend fun sharePlaylist(id: String, target: String): Boolean {
        // The playlist snapshot taken here travels with the identity into sharePlaylistQueued,
        // which refuses to queue if the playlist has changed since.
        val prepared = withContext(ioDispatcher) {
            check(canSynchronize())
            val identity = requireNotNull(socialValue(database, "identity"))
            val shumoteka = Shumoteka.forOwner(applicationContext, identity)
            val manifest = shumoteka.playlistSnapshot(id)
            val conversation = socialConversation(database, target)
            check(conversation?.canSend == true && !conversation.isSelf && !conversation.hidden && !conversation.closed && !conversation.locallyDeleted && !hasPendingRightsChange(conversation))
            check(socialValue(database, "media-supported") == "1")
            if (!protectionRequired(database, target) || socialValue(database, "e2ee-scope:$target") == null) {
                ProcessSyncCoordinator.changeEncryption { refreshSharePlaylistSource(conversation, target) }
            }
            identity to manifest
        }
        return withContext(NonCancellable) {
            val queued = withContext(ioDispatcher) { sharePlaylistQueued(prepared, id, target) }
            if (queued) {
                afterDurableMessageQueued(onSyncRequested) { reloadHistory() }
            }
            queued
        }
    }

    internal suspend fun shareCassette(key: String, target: String): Boolean {
        // Throws unless the stored record exists. The sendability check uses the local music body
        // when present, otherwise the vk body; requireNotNull fails if neither is set.
        val selection = withContext(ioDispatcher) {
            check(canSynchronize())
            val owner = requireNotNull(socialValue(database, "identity"))
            val record = Shumoteka.forOwner(applicationContext, owner).record(key)
            requireNotNull(record)
            val music = record.entry.selection
            val conversation = socialConversation(database, target)
            check(
                conversation != null &&
                    conversation.canSend &&
                    !conversation.hidden &&
                    !conversation.closed &&
                    !conversation.locallyDeleted &&
                    !hasPendingRightsChange(conversation),
            )
            MessageDeliveryPolicy.requireSendable(music.music?.body() ?: requireNotNull(music.vk).body(), conversation.isSelf)
            if (
                !protectionRequired(database, target) ||
                socialValue(database, "e2ee-scope:$target") == null
            ) {
                ProcessSyncCoordinator.changeEncryption {
                    refreshEncryption(conversation, target)
                }
            }
            music
        }
        return withContext(NonCancellable) {
            val queued = withContext(ioDispatcher) {
                // The record key is passed on, so the durable step can verify the record still
                // points at this selection.
                shareCassetteQueued(selection, target, key)
            }
            if (queued) {
                afterDurableMessageQueued(onSyncRequested) { reloadHistory() }
            }
            queued
        }
    }

    // Stores the gesture through gestureResult on the I/O dispatcher; a success requests sync and
    // reloads history.
    suspend fun enqueueGesture(chatId: String, sender: String, action: GestureEvent): Boolean {
        return withContext(NonCancellable) {
            val queued = withContext(ioDispatcher) {
                gestureResult(sender, chatId, action)
            }
            if (queued) {
                afterDurableMessageQueued(onSyncRequested) { reloadHistory() }
            }
            queued
        }
    }

    suspend fun enqueueStructured(
        body: String,
        id: String,
        chatId: String,
        sender: String,
        reply: String?,
    ): Boolean = withContext(NonCancellable) {
        // Runs under NonCancellable so the preview cleanup in enqueueStructuredMessage always
        // completes.
        enqueueStructuredMessage(id, body, sender, reply, chatId)
    }

    /** Queues the current draft as chat messages. */
    suspend fun enqueueDraft(
        replyToClientMessageId: String? = null,
        onPresented: () -> Unit = {},
        onRestored: () -> Unit = {}
    ) = withContext(NonCancellable) {
        // The conversation and draft version are captured first, so later typing, or a selection
        // change during the durable step, can be told apart from this send.
        val conversationId = _currentConversationId.value
        val generation = draftVersions[conversationId] ?: 0L
        val conversation = _socialConversations.value
            .firstOrNull { it.conversationId == conversationId }
        // In social mode, sending needs send rights and no pending rights change. Outside social
        // mode there is no such check.
        if (
            _socialEnabled.value &&
            (conversation?.canSend != true || hasPendingRightsChange(conversation))
        ) {
            return@withContext false
        }
        // The factory may split the draft into several parts. An IllegalArgumentException shows an
        // error and returns false, leaving the draft untouched.
        val messages = try {
            messageFactory.createParts(
                rawBody = _draft.value,
                replyToClientMessageId = replyToClientMessageId,
                conversationId = conversationId
            )
        } catch (_: IllegalArgumentException) {
            _draftSaveError.value = uiText(
                R.string.copy_f149bc160498,
                "Не удалось сохранить сообщение в очереди. Текст возвращён в черновик."
            )
            return@withContext false
        }
        if (messages.isEmpty()) return@withContext false
        val text = _draft.value
        // The staged snapshot must exist and hold the exact composer text; otherwise check throws.
        // This ensures the queued parts consume the snapshot they were built from.
        val snapshot = requireNotNull(draftSnapshots[conversationId])
        check(snapshot.text == text) { "Composer draft identity changed" }
        // Previews appear and the composer clears before the slow durable write. The cleared
        // version is recorded, so a draft recovery running now shows empty text instead of the
        // sent text.
        messages.forEach(::present)
        clearedDraftVersions[conversationId] = generation
        _draft.value = ""
        onPresented()
        val result = try {
            // Shares draftQueueLock with retryMessage, so a draft send and a batch retry never
            // enqueue snapshots concurrently.
            draftQueueLock.withLock {
                val timingToken = DeliveryTiming.begin()
                val startedAt = if (DeliveryTiming.capturesLocally("queue_durable")) System.nanoTime() else null
                try {
                    withContext(ioDispatcher) {
                        enqueueQueuedParts(
                            conversationId = conversationId,
                            parts = messages,
                            sourceDraft = snapshot,
                            social = conversation
                        )
                    }
                } finally {
                    DeliveryTiming.end("queue_durable", timingToken)
                    if (startedAt != null) {
                        DeliveryTiming.history("queue_durable", (System.nanoTime() - startedAt) / 1_000_000L)
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            DraftQueueResult.NOT_INSERTED
        }
        val queued = result != DraftQueueResult.NOT_INSERTED
        // Removes the cleared marker only if no later send replaced it.
        if (clearedDraftVersions[conversationId] == generation) {
            clearedDraftVersions.remove(conversationId)
        }
        if (queued) {
            // ALREADY_QUEUED means the stored rows exist under these ids, so the previews are
            // withdrawn and history shows the stored copies.
            if (result == DraftQueueResult.ALREADY_QUEUED) {
                messages.forEach { withdrawPreview(it.clientId) }
            }
            // Resets the source snapshot to empty only if the user has not typed since. Newer text
            // keeps its own snapshot.
            if ((draftVersions[conversationId] ?: 0L) == generation) {
                draftVersions[conversationId] = generation + 1
                draftSnapshots[conversationId] = draftStore.emptySnapshot(conversationId)
            }
            // The sync request comes first. After it, onAccepted flushes drafts and prunes the
            // consumed snapshot. If scheduling threw, an immediate fresh sync is run instead.
            afterDurableMessageQueued(
                request = onSyncRequested,
                onAccepted = { flushAndPrune(snapshot, conversationId) },
                onScheduleFailure = { schedulingUnavailableAfterQueue() }
            )
        } else if ((draftVersions[conversationId] ?: 0L) == generation) {
            draftSnapshots[conversationId] = snapshot
            draftPersistence.submit(conversationId, snapshot)
            if (_currentConversationId.value == conversationId) {
                _draft.value = text
                onRestored()
            }
            messages.forEach { withdrawPreview(it.clientId) }
            _draftSaveError.value = uiText(
                R.string.copy_f149bc160498,
                "Не удалось сохранить сообщение в очереди. Текст возвращён в черновик."
            )
        } else {
            // Keep this unsaved review separate from a newer owned draft.
            synchronized(presentationLock) {
                // Failure after newer typing: the parts stay visible as FAILED previews and are
                // remembered as an UnsavedDraft, so retryMessage can enqueue them against their
                // own snapshot without touching the newer draft.
                val failedMessages = messages.map { it.copy(status = MessageStatus.FAILED) }
                unsavedDrafts[messages.first().clientId] = UnsavedDraft(failedMessages, snapshot)
                failedMessages.forEach { preparing[it.clientId] = it }
                publishHistory()
            }
            _draftSaveError.value = uiText(
                R.string.copy_c153bf436ffd,
                "Сообщение пока не сохранено. Повтори его отправку; новый черновик сохранён отдельно."
            )
        }
        queued
    }

    suspend fun deleteLocally(clientId: String) {
        withContext(NonCancellable) {
            // NonCancellable, so the local delete inside the encryption change is not interrupted
            // halfway.
            deleteLocallyNow(clientId)
        }
    }

    suspend fun enqueueEdit(original: Message, text: String): Boolean = withContext(NonCancellable) {
        // Runs the edit under NonCancellable, so a stored edit always gets its sync request and
        // reload.
        enqueueEditBody(text, original)
    }

    suspend fun deleteForEveryone(original: Message): Boolean = deleteForEveryone(listOf(original))

    internal suspend fun deleteLocally(selected: List<Message>): Set<String> = withContext(NonCancellable) {
        // Returns only the ids actually deleted; the rest stay in the conversation.
        deleteLocallyAndReload(selected)
    }

    private fun forgetDeletedPresentation(id: String) {
        synchronized(presentationLock) {
            // Bumping historyReads stops any read in progress that might still contain the deleted
            // message and republish it.
            historyReads.incrementAndGet()
            displayedHistory = displayedHistory.filterNot { it.clientId == id }
            preparing.remove(id)
            publishHistory()
        }
    }

    // In social mode, participants arrive with a full sync. Otherwise the loader is called
    // directly, and it returns false when there is no loader, no route, or the loader fails.
    suspend fun refreshParticipants(): Boolean {
        if (_socialEnabled.value) return syncNow()
        val loader = participantsLoader ?: return false
        if (!hasNetworkRoute()) return false
        return try {
            storeParticipants(loader())
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    // Tries, in order: an existing social conversation with that peer, an existing stored direct
    // conversation, and finally asking the server to open one, which needs a network route.
    suspend fun openDirectConversation(peerDeviceId: String): Boolean {
        if (_socialEnabled.value) {
            val conversation = _socialConversations.value.firstOrNull { it.peer?.deviceId == peerDeviceId } ?: return false
            selectConversation(conversation.conversationId)
            return true
        }
        val existing = withContext(ioDispatcher) {
            database.readDirectConversations().firstOrNull { it.peerDeviceId == peerDeviceId }
        }
        if (existing != null) {
            selectConversation(existing.conversationId)
            return true
        }
        val opener = directConversationOpener ?: return false
        if (!hasNetworkRoute()) {
            _connectionState.value = ConnectionState.OFFLINE
            onSyncRequested()
            return false
        }
        return try {
            val conversation = opener(peerDeviceId)
            withContext(ioDispatcher) {
                database.upsertDirectConversations(listOf(conversation))
            }
            selectConversation(conversation.conversationId)
            true
        } catch (auth: TransportException) {
            // A revoked device needs no new sign-in, only the revoked state.
            val revoked = auth.errorCode == "device_revoked"
            // The flags map the server response: device_revoked sets accessRevoked, and other
            // authentication errors set authenticationRequired. The connection counts as server
            // unreachable and a sync is requested.
            _authenticationRequired.value = auth.authenticationRequired && !revoked
            _accessRevoked.value = revoked
            _connectionState.value = ConnectionState.SERVER_UNREACHABLE
            onSyncRequested()
            false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            _connectionState.value = ConnectionState.SERVER_UNREACHABLE
            onSyncRequested()
            false
        }
    }

    // Resets all selection-bound state synchronously and returns false for a conversation unknown
    // in social mode. Bumping selection and historyReads makes every earlier asynchronous step
    // drop its result. The window returns to 80, and the draft shows empty until
    // finishConversationSelection restores it.
    fun beginConversation(conversationId: String): Boolean {
        val isAllowed = !_socialEnabled.value ||
            _socialConversations.value.any { it.conversationId == conversationId }
        if (!isAllowed) return false
        selection += 1
        historyReads.incrementAndGet()
        historyLimit = DefaultHistoryPage
        synchronized(presentationLock) {
            displayedHistory = emptyList()
            _messages.value = emptyList()
        }
        _deletionOutbox.value = emptyList()
        _replySources.value = emptyMap()
        _hasEarlierMessages.value = false
        _loadingHistory.value = true
        _encryption.value = emptyMap()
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
        // beginConversation does the synchronous reset; the slow loading happens in
        // finishConversationSelection.
        if (!beginConversation(conversationId)) return
        finishConversationSelection(conversationId)
    }

    /**
     * Loads the draft, encryption state and messages of the selected conversation in
     * parallel; does nothing if another conversation is selected by now.
     */
    suspend fun finishConversationSelection(conversationId: String) {
        // Stops if another conversation has been selected since beginConversation.
        if (conversationId != _currentConversationId.value) return
        val token = selection
        // The captured version lets applyDraftSnapshot skip restoring if the user typed while it
        // ran.
        val draftVersion = draftVersions[conversationId] ?: 0L
        // coroutineScope waits for all three jobs. An exception escaping one child cancels the
        // others and is rethrown here.
        coroutineScope {
            launch { applyDraftSnapshot(conversationId, token, draftVersion) }
            launch { loadSelectedProtectionStep(conversationId, token) }
            launch { finishSelectionHistory(token) }
        }
    }

    /**
     * Grows the loaded history window by one page of 80 messages and reloads it.
     */
    suspend fun loadEarlierMessages() {
        // Does nothing when no earlier rows exist or a previous call is still running.
        if (!_hasEarlierMessages.value) return
        if (!historyLock.tryLock()) return
        try {
            historyLimit += DefaultHistoryPage
            _loadingHistory.value = true
            // load refreshes history only while the conversation is visible. The new limit also
            // stops any read still running for the old window.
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
    ): Flow<SearchResults> = database.searchConversation(chat, query, plain)

    /**
     * Widens the history window just enough to include the message [id], then reloads.
     */
    suspend fun revealMessage(id: String) {
        val conversationId = _currentConversationId.value
        val token = selection
        // Counts the messages from the target through the newest one. Example: with the limit at
        // 80 and a count of 130, the window widens to 130; a count of 50 leaves it unchanged.
        val count = withContext(ioDispatcher) { database.historySizeThrough(conversationId, id) }
        // Also stops if the selection changed while counting.
        if (token != selection || count <= historyLimit) return
        historyLimit = count
        load()
    }

    suspend fun toggleLike(original: Message, kind: ReactionKind = ReactionKind.HEART): Boolean =
        withContext(NonCancellable) {
            // Failures show a message and return false; a queued toggle requests sync and reloads
            // the snapshot.
            reactionQueueLock.withLock {
                val queued = try {
                    withContext(ioDispatcher) { insertToggledLike(original, kind) }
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
                    afterDurableMessageQueued(onSyncRequested) { load() }
                }
                queued
            }
        }

    suspend fun openGeneralConversation() {
        selectConversation(generalConversationId)
    }

    suspend fun setConversationArchived(id: String, archived: Boolean) {
        // Archiving and restoring are stored first, then load republishes the lists.
        withContext(ioDispatcher) { applyConversationArchived(archived, id) }
        load()
    }

    suspend fun deleteConversationLocally(id: String) {
        // An empty snapshot is staged first, so the flush below writes it before the
        // conversation's encryption state changes.
        stageDraft(id, "")
        val generalDraft = withContext(ioDispatcher) {
            // Pending draft writes must land before the encryption change.
            draftPersistence.flush()
            // The local deletion runs inside ProcessSyncCoordinator.changeEncryption, and the
            // general conversation's draft is read in the same I/O pass.
            ProcessSyncCoordinator.changeEncryption { deleteConversationLocallyDraft(id) }
            draftStore.readRecoverableSnapshot(database, generalConversationId)
        }
        draftSnapshots.remove(id)
        // If the deleted conversation was open, the id switches straight to the general
        // conversation with its draft. selection is not bumped here.
        if (_currentConversationId.value == id) {
            _currentConversationId.value = generalConversationId
            draftSnapshots[generalConversationId] = generalDraft
            _draft.value = generalDraft.text
        }
        load()
    }

    // Example: an unfailed command {"conversationId":"c1","kind":"group","action":"remove"} blocks
    // c1. A group "add" command, or any command with an error recorded, does not block. A command
    // naming the conversation's peer device also blocks.
    private fun hasPendingRightsChange(
        c: SocialConversation,
        operations: List<SocialOperation> = _socialOperations.value
    ): Boolean = operations.any { operation ->
        val command = JSONObject(operation.command)
        operation.error == null &&
            // Group "add" commands are not counted.
            !(command.optString("kind") == "group" && command.optString("action") == "add") &&
            (command.optString("conversationId") == c.conversationId ||
                (c.peer != null && command.optString("peerDeviceId") == c.peer?.deviceId))
    }

    suspend fun socialCommand(command: JSONObject) {
        // The operation is stored, the lists reload so it shows, and then a fresh sync runs at
        // once.
        withContext(ioDispatcher) { enqueueSocialOperation(database, command) }
        load()
        onSyncRequested()
        syncNow(true)
    }

    suspend fun cachedShumNumber(owner: String): OwnShumNumber? = withContext(ioDispatcher) {
        // Reads the cached own number within the owner's social identity. Bad JSON yields null
        // rather than an exception.
        forSocialIdentity(database, owner) {
            socialValue(database, "shum-number-own")?.let { value ->
                runCatching { OwnShumNumber.parse(JSONObject(value)) }.getOrNull()
            }
        }
    }

    suspend fun loadShumNumber(owner: String): OwnShumNumber {
        // Throws if no client was configured. The network value is cached under the owner's
        // identity after it arrives, and a fetch failure leaves the cache unchanged.
        val client = requireNotNull(shumNumberClient)
        val value = client.own()
        withContext(ioDispatcher) {
            forSocialIdentity(database, owner) {
                putSocialValue(database, "shum-number-own", value.toJson().toString())
            }
        }
        return value
    }

    suspend fun findShumNumber(number: String): ShumNumberProfile =
        requireNotNull(shumNumberClient).find(number)

    suspend fun shumNumberBlocks(): List<ShumNumberBlock> =
        requireNotNull(shumNumberClient).blocks()

    suspend fun enqueueShumNumberCommand(owner: String, command: JSONObject) {
        // Only the three number command kinds are accepted; anything else throws
        // IllegalArgumentException before any database access.
        require(command.optString("kind") in setOf("number-contact", "number-privacy", "number-block"))
        withContext(ioDispatcher) {
            database.forSocialIdentity(owner) {
                // The cached snapshot must exist and report number support before queuing
                check(database.socialSnapshot()?.shumNumberSupported == true)
                database.enqueueSocialOperation(command)
            }
        }
        load()
        onSyncRequested()
    }

    suspend fun saveContactNote(owner: String, peer: String, note: String) {
        // Saves the note for the owner and peer, then reloads so the lists show it.
        withContext(Dispatchers.IO) { database.saveContactNote(owner, peer, note) }
        load()
    }

    // Group conversations route to groupEncryption and direct ones to directEncryption. A missing
    // helper makes the call a no-op. Errors are recorded with the helper rather than thrown.
    suspend fun configureEncryption(id: String, displayedCode: String?, restartToken: String?, retry: Boolean) {
        // Group conversations use group encryption; all others use direct encryption.
        if (_socialConversations.value.any { it.conversationId == id && it.isGroup }) {
            val encryption = groupEncryption ?: return
            try {
                withContext(ioDispatcher) {
                    configureEncryptionChange(restartToken, encryption, id, retry)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                withContext(ioDispatcher) {
                    recordGroupEncryptionError(encryption, id, error)
                }
            }
            // The group path only requests a sync; the direct path below also runs one
            // immediately.
            load()
            onSyncRequested()
            return
        }

        val encryption = directEncryption ?: return
        try {
            // The whole direct change runs inside ProcessSyncCoordinator.changeEncryption. The
            // group path takes that step inside configureEncryptionChange.
            ProcessSyncCoordinator.changeEncryption {
                withContext(ioDispatcher) {
                    configureDirectEncryption(restartToken, encryption, id, retry, displayedCode)
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            withContext(ioDispatcher) {
                recordDirectEncryptionError(encryption, id, error)
            }
        }
        load()
        onSyncRequested()
        syncNow()
    }

    suspend fun saveOwnMood(owner: String, mood: ProfileMood?) {
        withContext(Dispatchers.IO) {
            // Stores the mood for the owner, then reloads the snapshot.
            database.saveOwnMood(owner, mood)
        }
        load()
    }

    suspend fun dismissOperation(id: String) {
        withContext(ioDispatcher) {
            // Removes the operation, then reloads so the operation list and the canSend flags
            // update.
            dismissSocialOperation(database, id)
        }
        load()
    }

    suspend fun retryMessage(message: Message) {
        // Only own messages can be retried, and never those that failed local protection or are
        // unverified legacy.
        if (!message.isOwn || message.localProtectionFailed || message.unverifiedLegacy) return
        // A FAILED preview in memory means an unsaved draft batch or a single preview. Otherwise
        // the stored failed message is retried through retryMessageBlock under the encryption
        // coordinator.
        val preview = synchronized(presentationLock) {
            preparing[message.clientId]?.takeIf { it.status == MessageStatus.FAILED }
        } ?: run {
            // No failed preview in memory: retry the stored message directly.
            try {
                withContext(ioDispatcher) {
                    retryMessageSynced(message)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _draftSaveError.value = uiText(R.string.copy_7cd89429e968, "Не получилось повторить отправку. Проверь связь и попробуй ещё раз.")
                return
            }
            afterDurableMessageQueued(onSyncRequested) {
                loadCurrentHistory()
            }
            // After a stored retry, a fresh sync runs immediately.
            syncNow(true)
            return
        }
        // If the message belongs to an unsaved batch, every part still previewed is retried
        // together, so the batch keeps its original snapshot.
        val batch = synchronized(presentationLock) {
            unsavedDrafts.values.firstOrNull { draftBatch ->
                draftBatch.messages.any { it.clientId == message.clientId }
            }
        }
        val retriedMessages = if (batch != null) {
            batch.messages.filter {
                synchronized(presentationLock) { preparing.containsKey(it.clientId) }
            }
        } else {
            listOf(preview)
        }
        // Shown as pending right away; the catch below puts back the failed copies.
        retriedMessages.forEach { retried ->
            present(retried.copy(status = MessageStatus.PENDING))
        }
        try {
            val queued = draftQueueLock.withLock {
                withContext(ioDispatcher) {
                    // Rechecks send rights with operations read from the database rather than the
                    // cached flow. error() throws into the catch, which restores the failed
                    // previews.
                    val conversation = database.socialConversation(message.conversationId)
                    if (database.socialEnabled() &&
                        (conversation?.canSend != true ||
                            hasPendingRightsChange(
                                conversation,
                                database.socialOperations()
                            ))
                    ) error("Check failed.")
                    val currentMessages = retriedMessages.map {
                        it.copy(status = MessageStatus.PENDING, sendRevision = sendRevision(conversation))
                    }
                    // A batch is enqueued against its own source snapshot. A single preview is
                    // inserted only if absent, and an existing row counts as not inserted.
                    if (batch != null) {
                        draftStore.enqueueSnapshot(database, currentMessages, batch.snapshot)
                    } else if (database.insertIfAbsent(currentMessages.single()))
                        DraftQueueResult.INSERTED
                    else
                        DraftQueueResult.NOT_INSERTED
                }
            }
            // NOT_INSERTED is treated as a failure. ALREADY_QUEUED withdraws the previews, because
            // stored rows already exist under those ids.
            if (queued == DraftQueueResult.NOT_INSERTED) error("Check failed.")
            else if (queued == DraftQueueResult.ALREADY_QUEUED) {
                retriedMessages.forEach { withdrawPreview(it.clientId) }
            }
            synchronized(presentationLock) {
                // Only a successful retry forgets the batch; a failed retry keeps it for another
                // attempt.
                batch?.let { unsavedDrafts.remove(it.messages.first().clientId) }
            }
            afterDurableMessageQueued(onSyncRequested) {
                loadCurrentHistory()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Put the failed previews back so the user can retry again.
            synchronized(presentationLock) {
                retriedMessages.forEach { preparing[it.clientId] = it }
                publishHistory()
            }
            _draftSaveError.value = uiText(R.string.copy_7cd89429e968, "Не получилось повторить отправку. Проверь связь и попробуй ещё раз.")
        }
    }

    fun setAppVisible(visible: Boolean) {
        // Pausing and invalidation happen before appVisible changes, so reads that pass a
        // visibility check during the switch still fail isHistorySelected.
        historyPaused = !visible
        database.setPresentationVisible(visible)
        if (!visible) {
            historyReads.incrementAndGet()
            // Hiding the app resets the warm-up marker, so the chat list is warmed again after it
            // returns.
            warmedHistorySelection = -1L
        }
        appVisible = visible
        _visibility.value = visible
    }
    fun isAppVisible(): Boolean = appVisible

    suspend fun messagesDisplayed(chatId: String, ids: Set<String>) {
        // Visibility and selection are checked before and after switching to the I/O dispatcher,
        // because either may change while waiting.
        if (!appVisible || !conversationVisible || _currentConversationId.value != chatId) return
        var readChanged = false
        val markedRead = withContext(ioDispatcher) {
            if (!appVisible || !conversationVisible || _currentConversationId.value != chatId) {
                return@withContext false
            }
            // Local read state changes even when no receipt can be queued: without identity,
            // without send rights, or while a rights change is pending.
            readChanged = database.markVisibleMessagesRead(chatId, ids)
            val conversation = database.socialConversation(chatId) ?: return@withContext false
            val actorId = database.socialValue("identity") ?: return@withContext false
            if (!conversation.canSend || hasPendingRightsChange(conversation)) return@withContext false
            database.queueReadReceipt(
                chatId, ids, actorId, sendRevision(conversation)
            )
        }
        // Refresh the cached conversation lists so unread counts reflect the new read state
        if (readChanged) {
            withContext(ioDispatcher) {
                _conversations.value = database.readDirectConversations()
                _socialConversations.value = database.socialConversations(conversations = _conversations.value)
                    .map { it.copy(canSend = it.canSend && !hasPendingRightsChange(it)) }
                _socialChatList.value = _socialConversations.value
            }
        }
        // A sync is requested and run only if a receipt was queued.
        if (!markedRead) return
        onSyncRequested()
        syncNow(requireFresh = true)
    }

    suspend fun setConversationVisible(visible: Boolean) {
        // Only stores the flag, which the history and warm-up checks read.
        conversationVisible = visible
    }

    suspend fun awaitChanges(cursor: String): String? {
        // Polls only while on screen, allowed to sync and with a route. A successful poll counts
        // as proof the connection works.
        if (!appVisible || !canSynchronize() || !hasNetworkRoute()) return null
        val loader = changesLoader ?: return null
        val changed = loader(cursor) ?: return null
        connectionVerified()
        return changed
    }

    // Ignored in local-only mode. Losing the network always shows OFFLINE. Regaining it moves
    // OFFLINE to CONNECTING and leaves the other states as they are.
    fun networkChanged(available: Boolean) {
        if (syncEngine == null) return
        if (!available) {
            _connectionState.value = ConnectionState.OFFLINE
            return
        }
        if (_connectionState.value == ConnectionState.OFFLINE) {
            _connectionState.value = ConnectionState.CONNECTING
        }
    }

    // A route with a failed request points to the server; no route means the device is offline.
    private fun networkFailureState(): ConnectionState =
        if (hasNetworkRoute()) {
            ConnectionState.SERVER_UNREACHABLE
        } else {
            ConnectionState.OFFLINE
        }

    // Returns true only when the engine finished without asking for a retry and a route still
    // exists. Every failing path requests another sync attempt.
    suspend fun syncNow(requireFresh: Boolean = false): Boolean {
        if (!canSynchronize()) {
            return false
        }
        val engine = syncEngine
        if (engine == null) {
            _connectionState.value = ConnectionState.LOCAL_ONLY
            return false
        }
        if (!hasNetworkRoute()) {
            _connectionState.value = ConnectionState.OFFLINE
            onSyncRequested()
            return false
        }
        // ONLINE stays ONLINE during the run; every other state shows CONNECTING.
        _connectionState.value = connectionStateDuringSync(_connectionState.value)
        return try {
            val result = engine.runOnce(requireFresh)
            // Outside social mode, participants are fetched once, after the first successful run.
            if (!participantsLoaded && !database.socialEnabled()) {
                participantsLoader?.invoke()?.let { storeParticipants(it) }
            }
            load()
            _syncRevision.value = _syncRevision.value + 1L
            _authenticationRequired.value = false
            _accessRevoked.value = false
            // The engine asks to continue when more work remains, so another sync is requested
            // whether or not the result needs a retry.
            if (result.continuationRequired) {
                onSyncRequested()
            }
            if (result.shouldRetry) {
                // Example: a retry with connectionFailures 2 and a route shows SERVER_UNREACHABLE.
                // A retry with no connection failures and a route shows ONLINE, and one without a
                // route shows OFFLINE.
                _connectionState.value = when {
                    result.connectionFailures > 0 -> networkFailureState()
                    hasNetworkRoute() -> ConnectionState.ONLINE
                    else -> ConnectionState.OFFLINE
                }
                onSyncRequested()
                false
            } else {
                val online = hasNetworkRoute()
                _connectionState.value = if (online) ConnectionState.ONLINE else ConnectionState.OFFLINE
                online
            }
        } catch (e: TransportException) {
            SyncDiagnostics.record(database.applicationContext, "sync", e)
            // Still show whatever is stored locally after a failed transport.
            try {
                load()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (localError: Exception) {
                SyncDiagnostics.record(database.applicationContext, "sync-local", localError)
            }
            // Same revocation mapping as openDirectConversation: revoked devices are not asked to
            // sign in again.
            val revoked = e.errorCode == "device_revoked"
            _authenticationRequired.value = e.authenticationRequired && !revoked
            _accessRevoked.value = revoked
            _connectionState.value = networkFailureState()
            onSyncRequested()
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A local, non-transport failure leaves the connection state as it was and clears only
            // the sign-in flag.
            SyncDiagnostics.record(database.applicationContext, "sync-local", e)
            _authenticationRequired.value = false
            onSyncRequested()
            false
        }
    }

    private fun storeParticipants(participants: List<Participant>) {
        _participants.value = participants
        // Names are keyed by device id; when device ids repeat, the last participant's name wins.
        _participantNames.value = participants.associate { it.deviceId to it.displayName }
        participantsLoaded = true
    }

    suspend fun enqueueEditBody(text: String, original: Message): Boolean {
        // The trimmed body is what gets checked and stored. Example: an edit of 4001 characters
        // shows the length message, while an unchanged trimmed body returns false silently.
        val body = MentionText.fromBody(text).trimmed().body()
        val invalid = when {
            body.length > 4000 -> {
                _draftSaveError.value = uiText(
                    R.string.copy_ae52a6144d85,
                    "В сообщении — до 4000 символов. Сократи текст исправления."
                )
                true
            }
            body.isEmpty() || body == original.body -> true
            !original.isOwn -> true
            ProtectedAttachment.parse(original.body) != null -> true
            !StructuredContent.isEditableText(original.body) -> true
            original.deletedForEveryone || original.systemEvent -> true
            // An original with no server sequence needs device authentication before it can be
            // edited.
            original.serverSequence == null && !original.deviceAuthenticated -> true
            original.editOf != null || original.localProtectionFailed -> true
            _editsAvailable.value != true -> true
            else -> false
        }
        if (invalid) return false
        val conversation = _socialConversations.value.find {
            it.conversationId == original.conversationId
        }
        if (conversation == null || !conversation.canSend || hasPendingRightsChange(conversation)) return false
        val queued = try {
            // The factory result is asserted non-null. The edit carries the current send revision
            // and points at the original through editOf.
            val edit = messageFactory.create(body, null, original.conversationId)!!.copy(
                sendRevision = sendRevision(conversation),
                editOf = original.clientId
            )
            withContext(ioDispatcher) { insertEdit(original, edit) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _draftSaveError.value = uiText(
                R.string.copy_55689ad84580,
                "Не удалось сохранить исправление. Текст остался в поле ввода."
            )
            false
        }
        // Only a stored edit requests sync and reloads the snapshot.
        if (queued) afterDurableMessageQueued(onSyncRequested) { reloadAfterQueue() }
        return queued
    }

    suspend fun reloadAfterQueue() {
        load()
    }

    suspend fun insertEdit(original: Message, edit: Message): Boolean {
        // Re-reads the original before inserting, because the caller's copy may be stale. Returns
        // false if an edit with the same id already exists.
        val current = database.storedMessage(original.clientId, original.conversationId)
        check(
            current != null && current.isOwn &&
                (current.serverSequence != null || current.deviceAuthenticated) &&
                current.editOf == null
        )
        return database.insertIfAbsent(edit)
    }

    suspend fun reloadHistory() {
        loadCurrentHistory()
    }

    // Does all checks and the insert in one transaction, so the conditions hold at commit. Any
    // failed check throws, which ends the transaction without committing.
    fun gestureResult(
        senderDeviceId: String,
        chatId: String,
        gesture: GestureEvent
    ): Boolean {
        val writableDatabase = database.writableDatabase
        writableDatabase.beginTransaction()
        try {
            check(database.socialValue("identity") == senderDeviceId)
            val conversation = database.socialConversation(chatId)
            check(conversation != null && conversation.kind == "direct")
            check(conversation.canSend)
            check(!conversation.hidden && !conversation.closed && !conversation.locallyDeleted)
            // Refuse while an unfailed operation for this chat or its peer is still queued.
            check(database.socialOperations().none { operation ->
                JSONObject(operation.command).let { command ->
                    operation.error == null &&
                        (command.optString("conversationId") == chatId ||
                            command.optString("peerDeviceId") == conversation.peer?.deviceId)
                }
            })
            check(database.protectionRequired(chatId))
            check(database.socialValue("e2ee-scope:$chatId") != null)
            // The body must parse back to an identical gesture before it is stored.
            check(GestureEvent.parse(gesture.body()) == gesture)

            // An acceptance refers to the gesture it accepts, and any other gesture refers to its
            // reply target. The target must be an authenticated, non-accepting gesture of the same
            // kind from this chat's peer.
            val targetId = if (gesture.accept) gesture.gestureId else gesture.inReplyTo
            targetId?.let { replyId ->
                val target = database.readSelectedMessages(chatId, setOf(replyId)).singleOrNull()
                check(
                    target != null &&
                        !target.isOwn &&
                        target.senderDeviceId == conversation.peer?.deviceId &&
                        (target.serverSequence != null || target.deviceAuthenticated)
                )
                val parsed = GestureEvent.from(target)
                check(parsed != null && !parsed.accept && parsed.kind == gesture.kind)
            }

            // Acceptances get a deterministic id from the chat, gesture and sender, so accepting
            // twice finds the existing row instead of inserting a duplicate.
            val messageId = if (gesture.accept) {
                GestureEvent.acceptanceId(chatId, gesture.gestureId, senderDeviceId)
            } else gesture.gestureId
            val existing = database.storedMessage(messageId, chatId)
            if (existing == null) {
                check(
                    database.insertIfAbsent(
                        Message(
                            clientId = messageId,
                            body = gesture.body(),
                            createdAtMillis = System.currentTimeMillis(),
                            status = MessageStatus.PENDING,
                            senderDeviceId = senderDeviceId,
                            conversationId = chatId,
                            sendRevision = sendRevision(conversation)
                        )
                    )
                )
            } else {
                // An existing row must be our own with the same body; a FAILED one is queued for
                // retry with the current send revision.
                check(
                    existing.isOwn &&
                        existing.senderDeviceId == senderDeviceId &&
                        existing.body == gesture.body()
                )
                if (existing.status == MessageStatus.FAILED) {
                    database.retryFailed(messageId, sendRevision(conversation))
                }
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        return true
    }

    // Builds the photo body exactly as it will be stored and checks it against the delivery
    // policy. A rejection throws.
    fun photoDeliverySurface(
        photo: Photo,
        caption: String,
        viewOnce: Boolean
    ): MessageDeliveryPolicy.Surface = MessageDeliveryPolicy.requireSendable(
        body = photo.copy(
            caption = caption.trim(),
            viewOnce = viewOnce
        ).body(),
        isSelf = database.socialConversation(photo.conversationId)?.isSelf == true
    )

    // Archiving and restoring use separate database operations.
    internal fun applyConversationArchived(
        archived: Boolean,
        id: String,
    ) {
        if (archived) {
            database.archiveConversation(id)
        } else {
            database.restoreConversationToList(id)
        }
    }

    // Runs in stages, each followed by a currency check: the lock wait, an optional quick first
    // page, the full window, the deletion outbox, and then the quoted reply sources. Only a read
    // that reaches the end records its request as completed.
    internal suspend fun loadCurrentHistory(
        request: Long,
        id: String,
        limit: Int,
        read: Long,
        selectionToken: Long,
    ) {
        val context: CoroutineContext = currentCoroutineContext()

        // Combines the selection, limit, pause and read-generation checks for this call.
        fun stillCurrent(): Boolean =
            isHistorySelected(selectionToken, limit, read) &&
                read == historyReads.get()

            // Checked before waiting on the lock, so a stale request never queues behind a running
            // read.
            if (!isHistorySelected(selectionToken, limit, read)) return
        val lockWaitStart = DeliveryTiming.begin()
        val lockWaitLocalStart = if (DeliveryTiming.capturesLocally("ui_history_wait")) {
            System.nanoTime()
        } else {
            null
        }
        // The lock wait is timed separately from the reads themselves.
        try {
            historyReadLock.lock()
        } finally {
            DeliveryTiming.end("ui_history_wait", lockWaitStart)
            if (lockWaitLocalStart != null) {
                DeliveryTiming.history(
                    "ui_history_wait",
                    (System.nanoTime() - lockWaitLocalStart) / 1_000_000,
                )
            }
        }
        try {
        // A request numbered at or below the last completed one was covered by a read that started
        // after it.
        if (!isHistorySelected(selectionToken, limit, read) || request <= completedHistoryRequest) {
            return
        }
        val currentHistoryRequest = historyRequests.get()
        val social = database.socialSnapshot()
        val selectedConversation = social?.conversations?.firstOrNull { it.conversationId == id }
        // In social mode, the conversation must already be in the snapshot; otherwise an empty
        // window is shown until the directory arrives.
        val socialDirectoryReady = !database.socialEnabled() || selectedConversation != null
        // The quick first page runs only when nothing is shown yet, so an opened chat fills fast
        // before the full window is read.
        if (
            socialDirectoryReady &&
            stillCurrent() &&
            _messages.value.isEmpty()
        ) {
            val firstStart = DeliveryTiming.begin()
            val firstLocalStart = if (DeliveryTiming.capturesLocally("ui_history_first")) {
                System.nanoTime()
            } else {
                null
            }
            val first = try {
                // Reads at most 12 rows, or the limit if smaller. Example: a limit of 80 reads 12,
                // and a full page of 12 suggests earlier messages.
                database.readVisibleTimeline(id, minOf(12, limit), firstKeepReading(context, read, this, selectionToken, limit))
            } finally {
                DeliveryTiming.end("ui_history_first", firstStart)
                if (firstLocalStart != null) {
                    DeliveryTiming.history(
                        "ui_history_first",
                        (System.nanoTime() - firstLocalStart) / 1_000_000,
                    )
                }
            }
            if (first.isNotEmpty() && stillCurrent()) {
                showHistory(
                    id,
                    if (selectedConversation?.isGroup == true) {
                        // Group timelines are rebuilt from the rows. The flag says whether the
                        // page was full, which means earlier rows may exist.
                        database.groupTimeline(id, first, first.size == minOf(12, limit))
                    } else {
                        first
                    },
                    read,
                )
                _hasEarlierMessages.value = first.size == minOf(12, limit)
                _loadingHistory.value = false
            }
        }
        if (!stillCurrent()) return

        // Reads one row more than the window to learn whether earlier messages exist.
        val visibleWindow = if (socialDirectoryReady) {
            val windowStart = DeliveryTiming.begin()
            val windowLocalStart = if (DeliveryTiming.capturesLocally("ui_history_window")) {
                System.nanoTime()
            } else {
                null
            }
            try {
                database.readVisibleTimeline(id, limit + 1, recentKeepReading(context, read, this, selectionToken, limit))
            } finally {
                DeliveryTiming.end("ui_history_window", windowStart)
                if (windowLocalStart != null) {
                    DeliveryTiming.history(
                        "ui_history_window",
                        (System.nanoTime() - windowLocalStart) / 1_000_000,
                    )
                }
            }
        } else {
            emptyList()
        }
        if (!stillCurrent()) return
        // Example: with a limit of 80, 81 rows mean earlier messages exist, and takeLast keeps 80
        // by dropping the extra row at the front; 50 rows are kept as they are.
        val messages = visibleWindow.takeLast(limit)
        val persistedMessages = if (selectedConversation?.isGroup == true) {
            database.groupTimeline(id, messages, visibleWindow.size > limit)
        } else {
            messages
        }
        // The deletion outbox is read for this conversation and published together with the
        // history it belongs to.
        val pendingDeletions = database.readDeletionOutbox(id)
        if (stillCurrent()) {
            _deletionOutbox.value = pendingDeletions
            showHistory(id, persistedMessages, read)
            _hasEarlierMessages.value = visibleWindow.size > limit
            _loadingHistory.value = false
        }

        if (!stillCurrent()) return
        // Only replies whose source lies outside the loaded window need an extra lookup.
        val replyIds = messages
            .mapNotNull { it.replyToClientMessageId }
            .toSet()
            .minus(messages.map { it.clientId }.toSet())
        val timelineDependencyStart = DeliveryTiming.begin()
        val timelineDependencyLocalStart = if (DeliveryTiming.capturesLocally("ui_history_quotes")) {
            System.nanoTime()
        } else {
            null
        }
        val quotedMessages = try {
            database.readVisibleReplySources(id, replyIds, repliesKeepReading(context, read, this, selectionToken, limit))
                .filterNot { it.deletedForEveryone }
                .associateBy { it.clientId }
        } finally {
            DeliveryTiming.end("ui_history_quotes", timelineDependencyStart)
            if (timelineDependencyLocalStart != null) {
                DeliveryTiming.history(
                    "ui_history_quotes",
                    (System.nanoTime() - timelineDependencyLocalStart) / 1_000_000,
                )
            }
        }
        if (!stillCurrent()) return
        _replySources.value = quotedMessages
        // Records the request number observed after the lock, so any request issued before this
        // read started is treated as done.
        completedHistoryRequest = currentHistoryRequest
        } catch (superseded: HistoryReadSuperseded) {
            Unit
        } finally {
            historyReadLock.unlock()
        }
    }

    // Example: a read started with a limit of 80 stops once loadEarlierMessages raises the limit
    // to 160, or once the app is hidden or another conversation is selected.
    internal fun isHistorySelected(selectionToken: Long, limit: Int, read: Long): Boolean =
        !historyPaused &&
            selectionToken == selection &&
            limit == historyLimit &&
            read == historyReads.get()

    /** Refreshes the group or direct encryption state for the given target of the chat. */
    internal fun refreshSharePlaylistSource(
        chat: SocialConversation,
        target: String,
    ) {
        // A group chat refreshes its group key state; any other chat refreshes direct encryption.
        check(canSynchronize())
        if (chat.isGroup) groupEncryption?.refresh(target) else directEncryption?.refresh(target)
    }

    /** Queues the reaction toggle operations for a message as outgoing messages. */
    internal fun insertToggledLike(
        original: Message,
        target: ReactionKind,
    ): Boolean {
        // All reaction events for one toggle are inserted in a single transaction. Every early
        // return ends it without committing.
        val writable = database.writableDatabase
        writable.beginTransaction()
        try {
            val chat = database.socialConversation(original.conversationId)
                ?: return false
            if (!chat.canSend
                || hasPendingRightsChange(chat, database.socialOperations())
                || !database.protectionRequired(chat.conversationId)
            ) return false
            val current = database.readSelectedMessages(
                chat.conversationId,
                setOf(original.clientId),
            ).singleOrNull() ?: return false
            // Deleted, system, unprotected, legacy, and unauthenticated unsent messages cannot be
            // reacted to.
            if (current.deletedForEveryone ||
                current.systemEvent ||
                current.localProtectionFailed ||
                current.unverifiedLegacy ||
                (current.serverSequence == null &&
                    !current.deviceAuthenticated)
            ) return false
            val previous = current.likes.firstOrNull { it.own }
            val actions = reactionToggleActions(current.clientId, previous, target)
            val previousAt = previous?.eventId?.let {
                database.storedMessage(it, chat.conversationId)?.createdAtMillis
            }
            // Consecutive timestamps keep the events of one toggle in order. Example: two actions
            // with a first time of 1000 are stored at 1000 and 1001.
            val firstAt = database.nextOutgoingTime(
                chat.conversationId,
                reactionIntentTime(System.currentTimeMillis(), previousAt, actions.size),
            )
            actions.forEachIndexed { offset, action ->
                val operation = messageFactory.create(action.body(), conversationId = chat.conversationId)!!
                val outgoing = operation.copy(
                    createdAtMillis = firstAt + offset,
                    senderDeviceId = requireNotNull(database.socialValue("identity")),
                    sendRevision = sendRevision(chat),
                )
                // A failed insert throws, so the transaction rolls back without leaving half a
                // toggle.
                check(database.insertIfAbsent(outgoing))
            }
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
        return true
    }

    private suspend fun configureDirectEncryption(
        restartToken: String?,
        crypto: DirectEncryption,
        id: String,
        retry: Boolean,
        displayedCode: String?
    ) {
        // Precedence: a restart token wins, then retry, then start when no code is shown, and
        // otherwise verification of the displayed code.
        when {
            restartToken != null -> {
                crypto.restart(id, restartToken)
            }
            retry -> {
                crypto.retry(id)
            }
            displayedCode == null -> {
                crypto.start(id)
            }
            else -> {
                crypto.verify(id, displayedCode)
            }
        }
    }

    private suspend fun configureEncryptionChange(
        restartToken: String?,
        crypto: GroupEncryption,
        id: String,
        retry: Boolean
    ) = ProcessSyncCoordinator.changeEncryption {
        // Group precedence: a restart token confirms the transition, retry retries, and anything
        // else refreshes.
        when {
            restartToken != null -> {
                crypto.confirmTransition(id, restartToken)
            }
            retry -> {
                crypto.retry(id)
            }
            else -> {
                crypto.refresh(id)
            }
        }
    }

    internal suspend fun currentSelection(messages: List<Message>): List<Message> = withContext(ioDispatcher) {
        // Requires 1 to 100 messages from one conversation, re-reads them from the database, and
        // orders them by creation time, then by clientId.
        require(messages.size in 1..100 && messages.map { it.conversationId }.distinct().size == 1)
        check(canSynchronize())
        val ids = messages.mapTo(linkedSetOf()) { it.clientId }
        val current = selectedMessages(database.readSelectedMessages(
            messages.first().conversationId,
            ids
        ), ids)
        current.sortedWith(compareBy<Message> { it.createdAtMillis }.thenBy { it.clientId })
    }

    private suspend fun deleteConversationLocallyDraft(
        conversationId: String
    ) = database.deleteConversationLocally(conversationId, draftStore)

    /** Recalls up to 100 messages of one conversation by queuing deletion revisions for them. */
    suspend fun deleteForEveryone(originals: List<Message>): Boolean {
        // Refuses empty lists, more than 100 messages, duplicate ids, mixed conversations, no
        // server support, or any message that cannot be recalled.
        if (originals.isEmpty() || originals.size > 100 || originals.map(Message::clientId).distinct().size != originals.size) return false
        if (originals.map(Message::conversationId).distinct().size != 1 || !_deletesAvailable.value || !originals.all(Message::canRecall)) return false
        val conversation = originals.first().conversationId
        val context = _socialConversations.value.firstOrNull { it.conversationId == conversation } ?: return false
        if (!context.canSend || hasPendingRightsChange(context)) return false
        val ids = originals.map(Message::clientId).toCollection(LinkedHashSet())
        // The ids are claimed under the lock. If any is already being deleted, the request is
        // refused; otherwise the messages are hidden until the finally block shows them again.
        val acquired = synchronized(presentationLock) {
            if (ids.any(deleting::contains)) false
            else { deleting.addAll(ids); publishHistory(); true }
        }
        if (!acquired) return false
        return try {
            val queued = try { withContext(ioDispatcher) { deleteForEveryoneInserted(conversation, ids) } }
            catch (failure: CancellationException) { throw failure }
            catch (error: Exception) {
                _draftSaveError.value = uiText(
                    R.string.copy_40fd4ac57131,
                    "Не удалось поставить удаление в очередь. Попробуй ещё раз.",
                ); false
            }
            if (queued) {
                TransferDiagnostics.signal("delete_queued")
                // After queuing, the deleted ids are removed from the presentation and history
                // reloads.
                afterDurableMessageQueued(onSyncRequested) {
                    deleteForEveryoneReload(ids)
                }
            }
            queued
        } finally { synchronized(presentationLock) { deleting.removeAll(ids); publishHistory() } }
    }

    /** Re-checks identity and send rights inside one transaction, then inserts a deletion revision per original. */
    internal suspend fun deleteForEveryoneInserted(conversation: String, ids: LinkedHashSet<String>): Boolean {
        // The identity is read before the transaction and compared inside it, so a mid-operation
        // identity switch makes the whole deletion fail.
        check(canSynchronize())
        val startingIdentity = database.socialValue("identity")
        val writable = database.writableDatabase
        writable.beginTransaction()
        try {
            check(canSynchronize() && database.socialValue("identity") == startingIdentity)
            val latest = database.socialConversation(conversation)
            check(latest != null && latest.canSend && !hasPendingRightsChange(latest))
            val current = database.readSelectedMessages(conversation, ids)
            check(current.size == ids.size && current.all(Message::canRecall))
            current.sortedWith(compareBy<Message> { it.createdAtMillis }.thenBy { it.clientId }).forEach { original ->
                val removed = requireNotNull(messageFactory.create("Сообщение удалено", null, conversation))
                // The deletion revision must sort after its original. Example: an original at 2000
                // with a current time of 1500 gives 2001. addExact throws on overflow rather than
                // wrapping.
                val changed = removed.copy(
                    createdAtMillis = maxOf(
                        removed.createdAtMillis, Math.addExact(original.createdAtMillis, 1),
                    ),
                    sendRevision = sendRevision(latest), deleteOf = original.clientId,
                )
                // A failed insert throws, and no deletion in the batch is committed.
                check(database.insertIfAbsent(changed))
            }
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
        return true
    }

    private suspend fun deleteForEveryoneReload(
        identifiers: LinkedHashSet<String>
    ) {
        identifiers.forEach { identifier -> forgetDeletedPresentation(identifier) }
        loadCurrentHistory()
    }

    /** Removes one message from this device only. */
    private suspend fun deleteLocallyNow(clientId: String) {
        // Deletes through the encryption coordinator, like the other local deletions.
        ProcessSyncCoordinator.changeEncryption { database.deleteLocally(clientId) }
    }

    internal suspend fun deleteLocallyAndReload(selected: List<Message>): LinkedHashSet<String> {
        require(selected.size in 1..100)
        require(selected.map { it.conversationId }.distinct().size == 1)
        // Previews and system events are skipped, so only stored user messages are deleted.
        val ids = selected
            .filterNot { message -> message.locallyPreparing || message.systemEvent }
            .mapTo(linkedSetOf()) { it.clientId }
        val completed = linkedSetOf<String>()
        synchronized(presentationLock) {
            deleting.addAll(ids)
            publishHistory()
        }
        try {
            withContext(ioDispatcher) {
                // Failures are handled per id inside deleteLocallyEach. Anything thrown here
                // restores every hidden id before rethrowing.
                deleteLocallyInSync(ids, selected, completed)
            }
        } catch (error: Throwable) {
            synchronized(presentationLock) {
                deleting.removeAll(ids)
                publishHistory()
            }
            throw error
        }
        try {
            // Deleted ids leave the presentation at once; history reloads only if something was
            // deleted.
            completed.forEach(::forgetDeletedPresentation)
            if (completed.isNotEmpty()) {
                onSyncRequested()
                reloadHistory()
            }
        } catch (error: Throwable) {
            synchronized(presentationLock) {
                deleting.removeAll(ids)
                publishHistory()
            }
            throw error
        }
        synchronized(presentationLock) {
            deleting.removeAll(ids)
            publishHistory()
        }
        return completed
    }

    internal suspend fun deleteLocallyEach(
        ids: LinkedHashSet<String>,
        selected: List<Message>,
        completed: LinkedHashSet<String>
    ) {
        // One failing id shows an error and leaves that message in place; the remaining ids still
        // run. An id already missing from the database still counts as done.
        ids.forEach { id ->
            try {
                check(canSynchronize())
                if (database.readSelectedMessages(selected.first().conversationId, setOf(id)).singleOrNull() != null) {
                    database.deleteLocally(id)
                }
                completed.add(id)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _draftSaveError.value = uiText(R.string.copy_e72dd3fc933e, "Не удалось сохранить удаление. Сообщение осталось в переписке. Попробуй ещё раз.")
            }
        }
    }

    internal suspend fun deleteLocallyInSync(
        ids: LinkedHashSet<String>,
        selected: List<Message>,
        completed: LinkedHashSet<String>
    ) {
        // Runs the whole loop inside a single encryption change.
        ProcessSyncCoordinator.changeEncryption {
            deleteLocallyEach(ids, selected, completed)
        }
    }

    /** Applies a recovered draft only while its request is still the selected one. */
    internal suspend fun applyDraftSnapshot(
        conversationId: String,
        request: Long,
        version: Long,
    ) {
        try {
            val snapshot = withContext(ioDispatcher) { flushAndRecoverDraft(conversationId) }
            // A newer selection discards the recovered draft.
            if (request != selection) return
            if ((draftVersions[conversationId] ?: 0L) == version) {
                draftSnapshots[conversationId] = snapshot
                // A draft recovered at the version cleared for sending is shown as empty, so sent
                // text does not reappear.
                _draft.value = if (clearedDraftVersions[conversationId] == version) "" else snapshot.text
            }
            // A write still pending after the flush means the draft is not yet durable, so the
            // save error stays visible.
            _draftSaveError.value = if (draftPersistence.latest(conversationId) != null) uiText(
                R.string.copy_e8d07c9e2f8c,
                "Черновик пока не сохранён. Проверь состояние защиты."
            ) else null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            if (request == selection) _draftSaveError.value = uiText(
                R.string.copy_104ab0c6c37d,
                "Не удалось открыть защищённый черновик. Данные сохранены."
            )
        }
    }

    /** Recovers the draft snapshot after flushing pending draft writes. */
    internal suspend fun flushAndRecoverDraft(conversationId: String): DraftSnapshot {
        // The flush comes first, so the recovered snapshot includes typing that has not yet been
        // written.
        draftPersistence.flush()
        return recoverDraftSnapshot(conversationId)
    }

    private suspend fun enqueuePhotoTask(
        photo: Photo,
        caption: String,
        viewOnce: Boolean,
        reply: String?,
    ): Boolean {
        try {
            // A delivery-policy rejection shows the policy's own message, before any preview
            // appears.
            withContext(ioDispatcher) { photoDeliverySurface(photo, caption, viewOnce) } as MessageDeliveryPolicy.Surface
        } catch (rejected: MessageDeliveryRejected) {
            _draftSaveError.value = rejected.userMessage()
            return false
        }
        present(
            Message(
                clientId = photo.messageId,
                body = photo.copy(caption = caption.trim(), viewOnce = viewOnce).body(),
                createdAtMillis = System.currentTimeMillis(),
                status = MessageStatus.PENDING,
                senderDeviceId = photo.sender,
                replyToClientMessageId = reply,
                conversationId = photo.conversationId,
            ),
        )
        var queued = false
        var prepared = photo
        try {
            // Every precondition is rechecked on the I/O dispatcher, because state may have
            // changed since the photo was prepared. Captions are limited to 2000 characters.
            queued = withContext(ioDispatcher) {
                check(socialValue(database, "identity") == photo.sender)
                check(socialValue(database, "media-supported") == "1")
                val value = socialConversation(database, photo.conversationId)
                check(value?.canSend == true)
                check(!hasPendingRightsChange(value))
                check(protectionRequired(database, photo.conversationId))
                check(
                    Photo.parse(photo.copy(caption = caption.trim()).body()) != null &&
                        caption.length <= 2000,
                )
                check(
                    socialValue(database, "e2ee-scope:" + photo.conversationId) !=
                        null,
                )
                // Applying the view-once setting may produce a different photo file, and the
                // stored message references that one.
                prepared = PhotoFiles(database.applicationContext, photo.sender).withViewOnce(photo, viewOnce)
                database.insertWithDeliveryPolicy(
                    Message(
                        clientId = photo.messageId,
                        body = prepared.copy(caption = caption.trim()).body(),
                        createdAtMillis = System.currentTimeMillis(),
                        status = MessageStatus.PENDING,
                        senderDeviceId = photo.sender,
                        replyToClientMessageId = reply,
                        conversationId = photo.conversationId,
                        sendRevision = sendRevision(value),
                    ),
                    value?.isSelf == true,
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            _draftSaveError.value =
                uiText(
                    R.string.copy_bb16dc349b75,
                    "Не удалось поставить фото в очередь. Оно осталось в окне отправки.",
                )
        }
        // Drop whichever photo copy the stored message does not reference.
        if (prepared.id != photo.id) {
            try {
                discardPhoto(if (queued) photo else prepared)
            } catch (_: Exception) {
            }
        }
        if (!queued) {
            withdrawPreview(photo.messageId)
        } else {
            afterDurableMessageQueued(onSyncRequested) { loadCurrentHistory() }
        }
        return queued
    }

    internal suspend fun enqueueQueuedParts(
        conversationId: String,
        parts: List<Message>,
        sourceDraft: DraftSnapshot,
        social: SocialConversation?
    ): DraftQueueResult {
        // Flushes first, and throws if this conversation's draft write is still pending, so a
        // snapshot is never consumed before it is durable.
        draftPersistence.flush()
        check(draftPersistence.latest(conversationId) == null) { "Draft revision is not saved" }
        // Each part gets the current send revision of the conversation.
        return draftStore.enqueueSnapshot(
            database,
            parts.map {
                it.copy(sendRevision = sendRevision(social))
            },
            sourceDraft
        )
    }

    internal suspend fun enqueueStructuredMessage(
        id: String,
        body: String,
        sender: String,
        reply: String?,
        chatId: String
    ): Boolean {
        val preview = Message(
            clientId = id,
            body = body,
            createdAtMillis = System.currentTimeMillis(),
            status = MessageStatus.PENDING,
            senderDeviceId = sender,
            replyToClientMessageId = reply,
            conversationId = chatId
        )
        present(preview)
        // The preview is withdrawn if the insert throws, including on cancellation, or if the
        // insert returns false.
        val queued = try {
            withContext(ioDispatcher) { enqueueStructuredResult(sender, chatId, body, preview) }
        } catch (exception: Exception) {
            withdrawPreview(id)
            throw exception
        }
        if (!queued) {
            withdrawPreview(id)
            return false
        }
        afterDurableMessageQueued(onSyncRequested) { reloadHistory() }
        return queued
    }

    suspend fun enqueueStructuredResult(
        sender: String,
        chatId: String,
        body: String,
        preview: Message,
    ): Boolean {
        check(socialValue(database, "identity") == sender)
        val value = socialConversation(database, chatId)
        check(value?.canSend == true)
        check(!hasPendingRightsChange(value))
        check(protectionRequired(database, chatId))
        check(socialValue(database, "e2ee-scope:" + chatId) != null)
        // Accepts only structured content or a vk track, up to 4000 characters. Gestures must go
        // through gestureResult, and attachments need server media support.
        check(
            (StructuredContent.isStructured(body) || VkTrack.parse(body) != null) &&
                body.length <= 4000,
        )
        check(!body.startsWith("shumim-gesture-v1:"))
        check(
            ProtectedAttachment.parse(body) == null ||
                socialValue(database, "media-supported") == "1",
        )
        return database.insertWithDeliveryPolicy(
            preview.copy(sendRevision = sendRevision(value)),
            value?.isSelf == true,
        )
    }

    internal suspend fun flushAndPrune(
        sourceDraft: DraftSnapshot,
        conversationId: String
    ) {
        // Once queued, drafts are flushed, the consumed snapshot is cleared, and stored drafts are
        // pruned up to the confirmed revision.
        flushDrafts()
        withContext(ioDispatcher) {
            draftStore.clearConsumed(sourceDraft, conversationId)
            database.pruneConsumedDrafts(conversationId, draftStore.confirmedRevision(conversationId))
        }
    }

    /** Refreshes the group or direct encryption session for the forward target, if one exists. */
    internal suspend fun refreshForwardEncryption(chat: SocialConversation, target: String) {
        // Runs inside the encryption coordinator before forwardQueued rechecks readiness.
        check(canSynchronize())
        if (chat.isGroup) groupEncryption?.refresh(target)
        else directEncryption?.refresh(target)
    }

    internal fun forwardQueued(source: Message, target: String): Boolean {
        check(canSynchronize())
        val identity = requireNotNull(database.socialValue("identity"))
        val files = PhotoFiles(applicationContext, identity)
        // Checks that the source still exists unchanged and can be forwarded before any file is
        // copied.
        findForwardableMessage(source)
        MessageDeliveryPolicy.requireSendable(
            source.body,
            database.socialConversation(target)?.isSelf == true
        )
        var reservation: ProtectedAttachment? = null
        try {
            val attachment = ProtectedAttachment.from(source)
            // An attachment is copied as a new file reserved for the target. Text is unwrapped
            // from an earlier forward and reduced to its visible mention text.
            val content = if (attachment != null) {
                if (!files.exists(attachment)) {
                    throw IllegalStateException(uiText(R.string.copy_dea43e0f8be9, "Сначала дождись загрузки вложения").toString())
                }
                files.forwarded(attachment, target).also { reservation = it }.body()
            } else {
                ForwardedContent.unwrap(source.body).let { MentionText.parse(it)?.text ?: it }
            }
            val forwardedBody = ForwardedContent(content).body()
            // The wrapped body must stay within 4000 characters and parse back as forwarded
            // content.
            if (forwardedBody.length > 4000 || ForwardedContent.parse(forwardedBody) == null) {
                throw IllegalStateException(uiText(R.string.copy_12dbb3027953, "Сообщение слишком длинное для пересылки").toString())
            }
            // An attachment forward reuses the reserved file's message id, so the stored message
            // and its file match.
            val clientId = reservation?.messageId ?: UUID.randomUUID().toString()
            val writableDatabase = database.writableDatabase
            writableDatabase.beginTransaction()
            try {
                // Re-check the source, the identity and the target inside the transaction.
                findForwardableMessage(source)
                check(canSynchronize() && database.socialValue("identity") == identity)
                val conversation = database.socialConversation(target)
                check(
                    conversation?.canSend == true &&
                        !conversation.hidden &&
                        !conversation.closed &&
                        !conversation.locallyDeleted &&
                        !hasPendingRightsChange(conversation) &&
                        database.protectionRequired(target) &&
                        database.socialValue("e2ee-scope:$target") != null
                ) {
                    uiText(R.string.copy_caffc158306a, "Дождись настройки защиты выбранного чата")
                }
                // An attachment forward additionally needs server media support.
                check(reservation == null || database.socialValue("media-supported") == "1")
                check(
                    database.insertWithDeliveryPolicy(
                        Message(
                            clientId = clientId,
                            body = forwardedBody,
                            createdAtMillis = System.currentTimeMillis(),
                            status = MessageStatus.PENDING,
                            senderDeviceId = identity,
                            conversationId = target,
                            sendRevision = sendRevision(conversation)
                        ),
                        conversation.isSelf
                    )
                )
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
        } catch (error: Throwable) {
            // Drop the forwarded attachment copy when queuing fails.
            reservation?.let(files::remove)
            throw error
        }
        return true
    }

    private fun findForwardableMessage(message: Message): Message {
        val current = database.readSelectedMessages(
            message.conversationId,
            setOf(message.clientId)
        ).singleOrNull()
        // Refuses a message that is gone, has changed since the caller read it, or can no longer
        // be forwarded.
        if (
            current == null ||
            current.body != message.body ||
            !ForwardedContent.canForward(current)
        ) {
            throw IllegalStateException(
                uiText(R.string.copy_a77ccc193dcc, "Это сообщение уже нельзя переслать").toString()
            )
        }
        return current
    }

    private suspend fun recordDirectEncryptionError(
        crypto: DirectEncryption,
        id: String,
        error: Exception
    ) = crypto.recordError(id, error)

    private suspend fun recordGroupEncryptionError(
        crypto: GroupEncryption,
        id: String,
        e: Exception
    ) = crypto.recordError(id, e)

    internal suspend fun refreshEncryption(conversation: SocialConversation, conversationId: String) {
        check(canSynchronize())
        if (conversation.isGroup) {
            groupEncryption?.refresh(conversationId)
        } else {
            directEncryption?.refresh(conversationId)
        }
    }

    // Re-sends a failed outgoing message; protected attachments are re-sent as a fresh copy under a new id.
    internal fun retryMessageBlock(message: Message) {
        // A message whose edit failed retries the edit row; otherwise the message itself. Example:
        // a FAILED edit status with editMessageId "e1" retries e1.
        val originalId = (if (message.editStatus == MessageStatus.FAILED) message.editMessageId else null)
            ?: message.clientId
        // Nothing happens if no failed outgoing row exists; the check below accepts only rows sent
        // by this device or with no sender.
        val current = database.failedOutgoing(originalId, message.conversationId) ?: return
        check(!current.localProtectionFailed && !current.unverifiedLegacy)
        val localDeviceId = database.socialValue("identity")
        check(current.senderDeviceId == null || current.senderDeviceId == localDeviceId)
        val currentConversation = database.socialConversation(current.conversationId)
        check(!database.socialEnabled() || currentConversation != null && currentConversation.canSend && !hasPendingRightsChange(currentConversation, database.socialOperations()))
        val sendRevision = sendRevision(currentConversation)
        // A row that already has a server sequence was delivered and is only marked as sent.
        if (current.serverSequence != null) {
            database.markSent(current.clientId, current.serverSequence)
            return
        }
        // A deferred fresh retry handles the message itself.
        if (database.deferFreshRetry(originalId, sendRevision)) return
        val deviceRoute = database.deliveryRoute(current)
        // Messages on a pinned device route, or whose route requires it, are retried with their
        // original send revision.
        if (retryUsesDeviceRoute(
                isSelf = currentConversation?.isSelf == true,
                pinnedDeviceContext = database.deviceMessageContext(current.clientId) != null,
                route = deviceRoute,
            )
        ) {
            database.retryFailed(current.clientId, current.sendRevision)
            return
        }
        // Before a resend, group retries need the helper's approval, and direct retries need a
        // ready session.
        if (currentConversation?.isGroup == true && database.groupEncryptionRequired(currentConversation.conversationId)) {
            check(groupEncryption?.canRetry(current) == true) {
                uiText(
                    R.string.copy_22a36e797f78,
                    "Состав группы изменился. Подтверди повторную отправку",
                )
            }
        } else if (currentConversation != null && database.directEncryptionRequired(currentConversation.conversationId)) {
            check(directEncryption?.status(currentConversation.conversationId)?.ready == true)
        }
        val protectedAttachment = ProtectedAttachment.from(current)
        check(protectedAttachment == null || database.protectionRequired(current.conversationId))
        // The helper is asked for a recovered receipt only when a lookup is needed: when there is
        // an attachment, or when a direct message's revision has changed. A receipt means the
        // earlier send was delivered, so the row is marked sent instead of resending.
        val protectedReceipt = when {
            protectedAttachment == null && (currentConversation?.isGroup == true || current.sendRevision == sendRevision) -> null
            !database.protectionRequired(current.conversationId) -> null
            currentConversation?.isGroup == true -> requireNotNull(groupEncryption).recoveredReceipt(current)
            else -> requireNotNull(directEncryption).recoveredReceipt(current, true)
        }
        if (protectedReceipt != null) {
            database.markSent(current.clientId, checkNotNull(protectedReceipt.sequence))
        } else if (protectedAttachment != null && current.serverSequence == null) {
            val files = PhotoFiles(database.applicationContext, protectedAttachment.sender)
            val freshAttachment = files.renewed(protectedAttachment)
            database.writableDatabase.beginTransaction()
            try {
                val freshMessage = current.copy(
                    clientId = freshAttachment.messageId,
                    body = if (ForwardedContent.parse(current.body) == null) freshAttachment.body()
                    else ForwardedContent(freshAttachment.body()).body(),
                    status = MessageStatus.PENDING,
                    sendRevision = if (currentConversation?.isGroup == true) {
                        current.sendRevision
                    } else {
                        sendRevision
                    },
                )
                check(database.insertIfAbsent(freshMessage))
                if (currentConversation?.isGroup == true) {
                    requireNotNull(groupEncryption).bindRetryAudience(current, freshMessage)
                }
                deviceRoute?.let { database.rememberDeliveryRoute(freshMessage, it) }
                database.deleteLocally(current.clientId)
                database.writableDatabase.setTransactionSuccessful()
            } catch (error: Exception) {
                // A failed swap removes the fresh file, so no orphaned copy is left.
                files.remove(freshAttachment)
                throw error
            } finally {
                database.writableDatabase.endTransaction()
            }
        } else {
            // Group retries keep the original revision, while direct retries take the current one.
            val retryRevision = if (currentConversation?.isGroup == true) {
                current.sendRevision
            } else {
                sendRevision
            }
            database.retryFailed(current.clientId, retryRevision)
        }
    }

    internal suspend fun retryMessageSynced(message: Message) {
        // Runs the retry inside the encryption coordinator.
        ProcessSyncCoordinator.changeEncryption {
            retryMessageBlock(message)
        }
    }

    /** Loads the protection state for the selected conversation request. */
    internal suspend fun loadSelectedProtectionStep(conversationId: String, request: Long) {
        loadSelectedProtection(conversationId, request)
    }

    /** Loads the current history, then a snapshot under the load lock while the request is still selected. */
    internal suspend fun finishSelectionHistory(request: Long) {
        // The history loads first. The snapshot then refreshes everything except history and
        // protection, which the sibling jobs in finishConversationSelection handle.
        loadCurrentHistory(false)
        if (request != selection) return
        loadLock.withLock {
            if (request == selection) loadSnapshot(refreshHistory = false, refreshProtection = false)
        }
    }

    internal suspend fun shareCassetteQueued(
        selection: MusicSelection,
        recipient: String,
        expectedKey: String
    ): Boolean {
        check(canSynchronize())
        val owner = requireNotNull(socialValue(database, "identity"))
        val shumoteka = Shumoteka.forOwner(applicationContext, owner)
        // The stored record under the key must still point at this selection.
        fun checkSource() {
            check(shumoteka.record(expectedKey)?.entry?.selection == selection)
        }
        checkSource()
        val files = PhotoFiles(applicationContext, owner)
        var reservedFile: Music? = null
        val message = try {
            val stored = selection.music
            // A vk selection shares only its body. Local music is taken from offline storage, or
            // from saved files if it is downloaded.
            if (stored == null) {
                requireNotNull(selection.vk).body()
            } else {
                var data = ShumotekaOffline.musicBytes(applicationContext, owner, stored)
                if (data == null) {
                    if (!files.exists(stored)) {
                        throw IllegalStateException(uiText(
                            R.string.playlist_share_download,
                            "Сначала скачай кассету, затем отправь её в чат."
                        ).toString())
                    }
                    data = files.bytes(stored)
                }
                // The stored copy is decrypted with the build's encryptionServerId value and
                // re-encrypted for the recipient. Each plain or encrypted buffer is zero-filled
                // once it is no longer needed.
                val key = NetworkConfig.fromBuild().encryptionServerId
                // Buffers are wiped as soon as they are no longer needed.
                val plain = try {
                    stored.decrypt(key, data)
                } finally {
                    data.fill(0)
                }
                try {
                    stored.validatePlain(plain)
                    val (fresh, encrypted) = run {
                        Music.encrypt(
                            key,
                            recipient,
                            owner,
                            plain,
                            stored.durationMs,
                            stored.mime,
                            stored.title,
                            stored.artist
                        )
                    }
                    // Recorded before saving, so a failure at any later point removes the reserved
                    // file.
                    reservedFile = fresh
                    try {
                        files.save(fresh, encrypted)
                    } finally {
                        encrypted.fill(0)
                    }
                    fresh.body()
                } finally {
                    plain.fill(0)
                }
            }
        } catch (error: Throwable) {
            reservedFile?.let(files::remove)
            throw error
        }
        try {
            database.writableDatabase.run {
                beginTransaction()
                try {
                    checkSource()
                    // The identity, the target's readiness and media support are checked again
                    // inside the transaction before inserting.
                    check(canSynchronize() && socialValue(database, "identity") == owner)
                    val conversation = socialConversation(database, recipient)
                    if (
                        conversation == null ||
                        !conversation.canSend ||
                        conversation.hidden ||
                        conversation.closed ||
                        conversation.locallyDeleted ||
                        hasPendingRightsChange(conversation) ||
                        !protectionRequired(database, recipient) ||
                        socialValue(database, "e2ee-scope:$recipient") == null
                    ) {
                        throw IllegalStateException(uiText(
                            R.string.copy_caffc158306a,
                            "Дождись настройки защиты выбранного чата",
                        ).toString())
                    }
                    check(reservedFile == null || socialValue(database, "media-supported") == "1")
                    val id = reservedFile?.messageId ?: UUID.randomUUID().toString()
                    check(
                        database.insertWithDeliveryPolicy(
                            Message(
                                id,
                                message,
                                System.currentTimeMillis(),
                                MessageStatus.PENDING,
                                owner,
                                conversationId = recipient,
                                sendRevision = sendRevision(conversation)
                            ),
                            conversation.isSelf
                        )
                    )
                    setTransactionSuccessful()
                } finally {
                    endTransaction()
                }
            }
        } catch (error: Throwable) {
            // A failed insert removes the newly written music file before rethrowing.
            reservedFile?.let(files::remove)
            throw error
        }
        return true
    }

    internal suspend fun sharePlaylistQueued(
        selected: Pair<String, PlaylistManifest>,
        id: String,
        recipient: String,
    ): Boolean = selected.run {
        val owner = first
        val expected = second
        val shumoteka = Shumoteka.forOwner(applicationContext, owner)
        // Checked before preparing the file: syncing allowed, the same identity, and an unchanged
        // playlist snapshot.
        check(
            canSynchronize() &&
                socialValue(database, "identity") == owner &&
                shumoteka.playlistSnapshot(id) == expected
        ) { "Check failed." }
        val files = PhotoFiles(applicationContext, owner)
        val file = PlaylistFiles(applicationContext, owner).prepare(expected, recipient)
        // If the database cannot be opened, the prepared playlist file is removed.
        val writableDatabase = runCatching { database.writableDatabase }
            .onFailure { files.remove(file) }
            .getOrThrow()
        // Every condition is checked again inside the transaction. Any failure removes the
        // prepared file and rethrows.
        runCatching {
            writableDatabase.beginTransaction()
            try {
                check(canSynchronize()) { "Check failed." }
                check(socialValue(database, "identity") == owner) { "Check failed." }
                check(shumoteka.playlistSnapshot(id) == expected) { "Check failed." }
                val conversation = socialConversation(database, recipient)
                check(conversation != null) { "Check failed." }
                check(conversation.canSend) { "Check failed." }
                check(!conversation.isSelf) { "Check failed." }
                check(!conversation.hidden) { "Check failed." }
                check(!conversation.closed) { "Check failed." }
                check(!conversation.locallyDeleted) { "Check failed." }
                check(!hasPendingRightsChange(conversation)) { "Check failed." }
                check(protectionRequired(database, recipient)) { "Check failed." }
                check(socialValue(database, "e2ee-scope:$recipient") != null) { "Check failed." }
                check(socialValue(database, "media-supported") == "1") { "Check failed." }
                check(
                    database.insertWithDeliveryPolicy(
                        Message(
                            file.messageId,
                            file.body(),
                            System.currentTimeMillis(),
                            MessageStatus.PENDING,
                            owner,
                            conversationId = recipient,
                            sendRevision = sendRevision(conversation),
                        ),
                        conversation.isSelf,
                    )
                ) { "Check failed." }
                writableDatabase.setTransactionSuccessful()
            } finally {
                writableDatabase.endTransaction()
            }
        }.onFailure {
            files.remove(file)
            throw it
        }
        true
    }

    /** While the app is on screen its notification service keeps messages arriving directly. */
    fun keepMessagingAppOnTop(visible: Boolean) {
        // Only starts the visible service; passing false does nothing.
        if (visible) BackgroundNotifications.startVisible(applicationContext)
    }

    /** Syncs the social state unless the realtime change feed is bound and healthy. */
    suspend fun refreshSocialStateUnlessBound() {
        // Polls the server only while the change feed is unhealthy.
        if (!realtimeHealthy()) syncNow(true)
    }

    suspend fun refreshVisiblePeerState() {
        // Delegates to refreshParticipants, which in social mode runs a full sync.
        refreshParticipants()
    }

    // With no background sync to schedule, the queued message is synced right away.
    private suspend fun schedulingUnavailableAfterQueue() {
        // Called when a sync request could not be scheduled after queuing a draft; it syncs once
        // at once.
        syncNow(true)
    }

    // Once the engine has the server's capabilities, operations and snapshot, they show at once.
    private suspend fun prepareServerMessages() {
        // Publishes what the engine has prepared by running a full load.
        load()
    }
}

/**
 * Keeps ONLINE while syncing; any other state is shown as connecting.
 */
fun connectionStateDuringSync(current: ConnectionState): ConnectionState = when (current) {
    // Example: OFFLINE, SERVER_UNREACHABLE and LOCAL_ONLY all show CONNECTING while a sync runs.
    ConnectionState.ONLINE -> ConnectionState.ONLINE
    else -> ConnectionState.CONNECTING
}

/**
 * Runs once a message is durably stored: requests a sync, then onAccepted. A failed request does
 * not undo the stored message; it is reported to onScheduleFailure after onAccepted.
 */
internal suspend fun afterDurableMessageQueued(
    request: () -> Unit,
    onScheduleFailure: (suspend () -> Unit)? = null,
    onAccepted: suspend () -> Unit,
) {
    // Only exceptions from the request are caught. onAccepted runs either way, and the failure
    // hook runs after it.
    val scheduled = try {
        request()
        true
    } catch (failure: Exception) {
        false
    }
    onAccepted()
    if (!scheduled) onScheduleFailure?.invoke()
}

// Handed to the database reads so they stop once this load is cancelled or no longer current.
internal fun keepReading(
    context: CoroutineContext,
    read: Long,
    repository: ChatRepository,
    selectionToken: Long,
    limit: Int
): Boolean {
    // ensureActive throws CancellationException once the reading job is cancelled, so the read
    // stops even before the selection check.
    context.ensureActive()
    return repository.isHistorySelected(selectionToken, limit, read)
}
