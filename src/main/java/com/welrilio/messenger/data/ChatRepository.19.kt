package com.welrilio.messenger.data

import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.SyncDiagnostics
import com.welrilio.messenger.network.SyncEngine
import com.welrilio.messenger.network.TransportException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatRepository internal constructor(
    private val database: MessageDatabase,
    private val syncEngine: SyncEngine?,
    private val hasNetworkRoute: () -> Boolean,
    private val participantsLoader: (suspend () -> List<Participant>?)? = null,
    private val canSynchronize: () -> Boolean = { true },
    private val onSyncRequested: () -> Unit = {},
) {
    private data class UnsavedDraft(
        val messages: List<Message>,
        val snapshot: DraftSnapshot,
    )

    private var participantsLoaded = false

    val draft: StateFlow<String> = MutableStateFlow("")

    private val _connectionState = MutableStateFlow(ConnectionState.LOCAL_ONLY)

    private val _authenticationRequired = MutableStateFlow(false)

    private val _accessRevoked = MutableStateFlow(false)

    private val _participantNames = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _participants = MutableStateFlow<List<Participant>>(emptyList())
    val participants: StateFlow<List<Participant>> = _participants

    val socialEnabled: StateFlow<Boolean> = MutableStateFlow(database.socialEnabled())

    private val _syncRevision = MutableStateFlow(0L)

    // Returns true only when the run needs no retry and a network route still exists afterwards.
    suspend fun syncNow(requireFresh: Boolean = false): Boolean {
        if (!canSynchronize()) {
            return false
        }
        val engine = syncEngine
        if (engine == null) {
            _connectionState.value = ConnectionState.LOCAL_ONLY
            return false
        }
        // No route still calls onSyncRequested, but a missing engine does not.
        if (!hasNetworkRoute()) {
            _connectionState.value = ConnectionState.OFFLINE
            onSyncRequested()
            return false
        }
        _connectionState.value = connectionStateDuringSync(_connectionState.value)
        return try {
            val result = engine.runOnce(requireFresh)
            // Runs only until one load returns a list; a null result leaves participantsLoaded
            // false, so the next sync tries again.
            if (!participantsLoaded && !database.socialEnabled()) {
                participantsLoader?.invoke()?.let { storeParticipants(it) }
            }
            load()
            _syncRevision.value = _syncRevision.value + 1L
            _authenticationRequired.value = false
            _accessRevoked.value = false
            if (result.continuationRequired) {
                onSyncRequested()
            }
            if (result.shouldRetry) {
                _connectionState.value = when {
                    // Any connection failure in the run outranks the route check.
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
            // A "device_revoked" error sets only the revoked flag and clears the authentication
            // flag, so the two are never both true after a transport failure.
            val revoked = e.errorCode == "device_revoked"
            _authenticationRequired.value = e.authenticationRequired && !revoked
            _accessRevoked.value = revoked
            _connectionState.value = networkFailureState()
            onSyncRequested()
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SyncDiagnostics.record(database.applicationContext, "sync-local", e)
            _authenticationRequired.value = false
            onSyncRequested()
            false
        }
    }

    private fun storeParticipants(participants: List<Participant>) {
        _participants.value = participants
        // If two participants share a deviceId, the later entry's name wins.
        _participantNames.value = participants.associate { it.deviceId to it.displayName }
        participantsLoaded = true
    }

}
