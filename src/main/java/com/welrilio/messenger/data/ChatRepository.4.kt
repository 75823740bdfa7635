package com.welrilio.messenger.data

import android.content.Context
import android.os.SystemClock
import com.welrilio.messenger.network.DeliveryTiming
import com.welrilio.messenger.network.DirectEncryptionStatus
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.SyncScheduler
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Suppress("TooManyFunctions")
class ChatRepository(
    private val context: Context,
    private val store: SessionStore,
    private val api: ApiClient
) {
    /**
     * Only read and written under loadLock.
     */
    private var loadedRequest = 0L
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val hasNetworkRoute: () -> Boolean = {
        context.networkPath().hasInternet
    }
    private val canSynchronize: () -> Boolean = { store.isRegistered.value }
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    private val loadLock = Mutex()
    private val loadRequests = AtomicLong()
    private val historyReads = AtomicLong()
    /**
     * Guards preparing, acknowledged and displayedHistory; publishHistory must run while holding
     * it.
     */
    private val presentationLock = Any()
    private val preparing = linkedMapOf<String, Message>()
    private val deleting = mutableSetOf<String>()
    private val acknowledged = linkedMapOf<String, Long>()
    private var displayedHistory: List<Message> = emptyList()
    private val _currentConversationId: MutableStateFlow<String>
    val currentConversationId: StateFlow<String>
    val currentDirectConversation: StateFlow<DirectConversation>
    val conversations: StateFlow<List<DirectConversation>>
    val draft: StateFlow<String>
    private val _connectionState: MutableStateFlow<ConnectionState>
    val connectionState: StateFlow<ConnectionState>
    private val _authenticationRequired: MutableStateFlow<Boolean>
    val authenticationRequired: StateFlow<Boolean>
    private val _accessRevoked: MutableStateFlow<Boolean>
    val accessRevoked: StateFlow<Boolean>
    val networkEnabled: Boolean
    val participantNames: StateFlow<Map<String, String>>
    val participants: StateFlow<List<Participant>>
    val visibility: StateFlow<Boolean>
    val socialEnabled: StateFlow<Boolean>
    val socialSnapshot: StateFlow<SocialSnapshot>
    val socialConversations: StateFlow<List<SocialConversation>>
    val socialChatList: StateFlow<List<SocialConversation>>
    val socialOperations: StateFlow<List<SocialOperation>>
    val groupMembers: StateFlow<Map<String, List<Participant>>>
    val syncRevision: StateFlow<Long>
    val encryption: StateFlow<Map<String, DirectEncryptionStatus>>
    private val _draftSaveError: MutableStateFlow<String>
    val draftSaveError: StateFlow<String>
    val editsAvailable: StateFlow<Boolean>
    val callsAvailable: StateFlow<Boolean>
    val deletionOutbox: StateFlow<List<Message>>
    val deletesAvailable: StateFlow<Boolean>
    private val draftPersistence: DraftPersistence

    private fun publishHistory() {
        val currentId = _currentConversationId.value
        val shown = displayedHistory.mapTo(HashSet()) { it.clientId }
        // Previews of the open conversation that are not yet part of the stored history go after it.
        val previews = preparing.values.filter { it.conversationId == currentId && it.clientId !in shown }
        // An acknowledgement only upgrades a message still PENDING; any other status is shown as
        // stored.
        _messages.value = (displayedHistory + previews)
            .filter { it.clientId !in deleting }
            .map { message ->
                acknowledged[message.clientId]
                    ?.takeIf { message.status == MessageStatus.PENDING }
                    ?.let { sequence ->
                        message.copy(status = MessageStatus.SENT, sequence = sequence, isPreparing = false)
                    }
                    ?: message
            }
    }

    private fun present(message: Message) {
        synchronized(presentationLock) {
            // A second preview with the same clientId replaces the first.
            preparing[message.clientId] = message.copy(isPreparing = true)
            publishHistory()
        }
    }

    fun messageAcknowledged(id: String, sequence: Long) {
        synchronized(presentationLock) {
            // Acknowledgements for messages neither shown nor previewed are dropped.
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

    private fun showHistory(id: String, rows: List<Message>, read: Long) {
        synchronized(presentationLock) {
            // Ignores results for a conversation no longer open or superseded by a newer read.
            if (id == _currentConversationId.value && read == historyReads.get()) {
                // Stored rows replace their previews so a message is not listed twice.
                rows.forEach { row -> preparing.remove(row.clientId) }
                displayedHistory = rows
                publishHistory()
            }
        }
    }

    private fun withdrawPreview(id: String) {
        synchronized(presentationLock) {
            preparing.remove(id)
            publishHistory()
        }
    }

    private fun connectionVerified() {
        // Does nothing until registered, leaving the error flags as they were.
        if (!canSynchronize()) return
        _connectionState.value = if (hasNetworkRoute()) ConnectionState.ONLINE else ConnectionState.OFFLINE
        _authenticationRequired.value = false
        _accessRevoked.value = false
    }

    fun realtimeHealthy(): Boolean =
        SyncScheduler.changeFeedHealth.healthy(SystemClock.elapsedRealtime())

    internal fun reportSendError(text: String) {
        _draftSaveError.value = text
    }

    suspend fun flushDrafts() {
        withContext(ioDispatcher) { draftPersistence.flush() }
    }

    suspend fun load() {
        val token = DeliveryTiming.begin()
        // Null when local capture is off, so no duration is recorded.
        val started = if (DeliveryTiming.capturesLocally("ui_load")) System.nanoTime() else null
        try {
            val request = loadRequests.incrementAndGet()
            // Requests that queue while a snapshot runs are coalesced: if 1, 2 and 3 wait, request
            // 1 loads with latest = 3, and 2 and 3 then skip.
            loadLock.withLock {
                // A snapshot taken after this request was made already covers it.
                if (request > loadedRequest) {
                    // Read before loading, so a request made during loadSnapshot stays above
                    // loadedRequest and triggers another load.
                    val latest = loadRequests.get()
                    loadSnapshot()
                    loadedRequest = latest
                }
            }
        } finally {
            // Runs on failure or cancellation too, so every begin gets an end.
            DeliveryTiming.end("ui_load", token)
            if (started != null) {
                // Nanoseconds to milliseconds, e.g. 2_500_000 ns is 2 ms.
                DeliveryTiming.history("ui_load", (System.nanoTime() - started) / 1_000_000L)
            }
        }
    }

}
