/*
 * Runs at most one touch session at a time with a chat partner, and exposes its UI state, link
 * status and user notices as state flows. Making the screen visible starts a loop that refreshes
 * presence, polls the signaling server when TouchPollCadence says so, and ends sessions whose
 * deadline has passed. Server change events and audio call state feed in through collectors. start
 * sends an offer, poll turns ringing server sessions into incoming invitations and routes answer,
 * end and reject signals, accept answers an invitation, and create builds the peer connection and
 * starts a LinkWatcher. end tears all of this down, and the session id checks, the epoch and the
 * seen set stop stale work from touching a newer session.
 */
package com.welrilio.messenger.touch

import com.welrilio.messenger.calls.CallUi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import android.content.Context
import android.os.SystemClock
import com.welrilio.messenger.ActivationStore
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.AudioCalls
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.network.TransportException
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.webrtc.PeerConnection

/** Owns the touch session state, its signaling polls and the peer connection. */
class TouchSessions(
    private val context: Context,
    private val suppliedTransport: TouchSignalTransport? = null,
    private val connectionFactory: ((List<PeerConnection.IceServer>, String, Boolean, () -> Unit) -> TouchConnection)? = null,
    private val calls: AudioCalls = AudioCalls.get(context),
) {
    /**
     * The main-thread dispatcher keeps reads and writes of the plain mutable fields below on one
     * thread. Only connection building in create moves to Dispatchers.Default. SupervisorJob keeps
     * one failed child from cancelling the other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Replaced in visible when the device identity changes. Callers copy it into a local before
     * launching, so a later swap does not redirect work already in flight.
     */
    private var client: TouchSignalTransport = suppliedTransport ?: TouchSignaling(context)
    internal val _state = MutableStateFlow<TouchUi?>(null)
    val state = _state.asStateFlow()
    internal val _link = MutableStateFlow(TouchLink())
    val link = _link.asStateFlow()
    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()

    private val pollLock = Mutex()
    /**
     * Ids of signals already handled for the current session. It is cleared when a session starts
     * or an invitation is shown.
     */
    private val processed = mutableSetOf<String>()
    private val finished = context.getSharedPreferences("finished_touch_v2", Context.MODE_PRIVATE)
    /**
     * Ids of finished sessions, kept across restarts, so poll never reopens them. Insertion order
     * lets remember drop the oldest first.
     */
    private val seen = LinkedHashSet(finished.getStringSet("ids", emptySet()).orEmpty())
    internal var shown = false
    private var polling: Job? = null
    private var monitor: Job? = null
    private var setup: Job? = null
    private var peer: TouchConnection? = null
    private var offer: String? = null
    private var lastPollAt: Long? = null
    private var lastPollSucceeded = false
    /**
     * Bumped whenever client is replaced. poll compares it with its captured copy and drops
     * results that came from the old transport.
     */
    private var epoch = 0L
    /**
     * Set by an event-driven poll that arrives while another poll holds the lock. The running poll
     * then launches one more poll when it finishes.
     */
    private var pollAgain = false

    init {
        scope.launch {
            SyncScheduler.serverChanges.collect(ShownPollCollector(this@TouchSessions))
        }
        scope.launch {
            calls.state.collect(CallUiCollector(this@TouchSessions))
        }
    }

    fun dismissNotice() { _notice.value = null }

    fun visible(value: Boolean) {
        // Repeating the current value does nothing, so the polling loop is not restarted.
        if (shown == value) return
        shown = value
        polling?.cancel()
        if (!value) {
            // Hiding the screen ends the session locally, which still signals the peer, then
            // leaves on the transport captured before the launch.
            end()
            val transport = client
            scope.launch { runCatching { transport.leave() } }
            return
        }
        if (suppliedTransport == null && client.identity != DeviceIdentity(context).id) {
            // The session is ended without sending a signal through the old identity's transport.
            // The epoch bump makes any poll still running on it stop at its next check.
            end(remote = true)
            val previous = client
            client = TouchSignaling(context)
            epoch += 1
            scope.launch { runCatching { previous.close() } }
        }
        // Clears the poll history before the new loop, so TouchPollCadence.due sees no earlier
        // poll.
        lastPollAt = null
        lastPollSucceeded = false
        polling = scope.launch {
            // Using MIN_VALUE / 2 sends presence on the first pass without overflow. For example,
            // now − Long.MIN_VALUE would wrap negative, while now + 2^62 stays positive.
            var lastPresence = Long.MIN_VALUE / 2
            while (isActive && shown) {
                val now = SystemClock.elapsedRealtime()
                // Presence is refreshed at most every 20 seconds, failures are ignored.
                if (now - lastPresence >= 20_000) {
                    runCatching { client.presence() }
                    lastPresence = now
                }
                if (TouchPollCadence.due(
                        now, lastPollAt, _state.value != null, _link.value.ready,
                        SyncScheduler.changeFeedHealth.healthy(now), lastPollSucceeded,
                    )
                ) poll()
                // With no session the deadline counts as MAX_VALUE. LinkCollector also sets
                // MAX_VALUE once connected, so only waiting sessions time out. An invitation set
                // to expire 30 000 ms ahead is caught within one 700 ms tick after it passes.
                if ((_state.value?.deadline ?: Long.MAX_VALUE) < now) {
                    end()
                    _notice.value = uiText(R.string.copy_4bd8b5eb30fb, "Пока без ответа. Попробуй позже")
                }
                delay(if (_state.value != null) 700 else 5_000)
            }
        }
    }

    fun start(chat: String, name: String) {
        // Only one session can exist. A second start for the same chat is ignored without a
        // notice.
        if (!shown) return
        val current = _state.value
        if (current != null) {
            if (current.chat != chat) _notice.value = uiText(R.string.copy_7055a4c94eea, "Сначала заверши текущие касания")
            return
        }
        // A live audio call in the same chat gets attached to the session. A live call in another
        // chat blocks the start.
        val audio = calls.state.value?.takeIf { it.live }
        if (audio != null && audio.chat != chat) {
            _notice.value = uiText(R.string.copy_4951f7578597, "Сейчас идёт разговор с другим человеком")
            return
        }
        // The session id doubles as the offer's signal id, since it is passed twice to send below.
        val sessionId = UUID.randomUUID().toString()
        _state.value = TouchUi(
            id = sessionId, chat = chat, name = name, incoming = false,
            stage = "Готовим касания…", attachedCall = audio?.id,
        )
        processed.clear()
        offer = null
        val transport = client
        setup = scope.launch {
            // Remote cleanup is only needed once the offer may have reached the server.
            var offered = false
            try {
                // coroutineScope ties the presence call and the connection build to this setup
                // job, so cancelling setup cancels both.
                val sdp = coroutineScope { SdpNegotiator(this@TouchSessions, sessionId, transport).run(this) }
                // Each check after a suspension throws CancellationException if the session ended
                // or the screen was hidden. That lands in the first catch.
                ensureCurrent(sessionId)
                offered = true
                transport.send(chat, sessionId, sessionId, "offer", sdp)
                ensureCurrent(sessionId)
                // The invitee gets 30 seconds to answer before the polling loop ends the session.
                _state.value = _state.value?.copy(stage = "Ждём приглашённого", deadline = SystemClock.elapsedRealtime() + 30_000)
            } catch (error: CancellationException) {
                // offered is set before send, so even a send interrupted mid-way is followed by an
                // end signal. StartSend swallows any failure of that end signal.
                if (offered) {
                    withContext(NonCancellable) {
                        StartSend(transport, chat, sessionId).run()
                    }
                }
                throw error
            } catch (error: Exception) { fail(sessionId, error) }
        }
    }

    fun accept() {
        val current = _state.value ?: return
        // Only an incoming invitation that is still at its invitation stage and before its
        // deadline can be accepted, and only with a stored offer.
        if (!current.incoming || current.stage != "Приглашение к касаниям" ||
            current.deadline <= SystemClock.elapsedRealtime()
        ) return
        val sdp = offer ?: return
        // Changing the stage first makes a second accept call fail the stage check.
        _state.value = current.copy(stage = "Соединяемся…")
        val transport = client
        setup = scope.launch {
            try {
                val connection = create(current.id, false, transport)
                val answer = connection.answer(sdp)
                ensureCurrent(current.id)
                transport.send(current.chat, current.id, UUID.randomUUID().toString(), "answer", answer)
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) { fail(current.id, error) }
        }
    }

    internal suspend fun create(sessionId: String, caller: Boolean, transport: TouchSignalTransport): TouchConnection {
        // The ICE servers are fetched before the session check, so a session that ended during the
        // fetch builds nothing.
        val servers = transport.ice()
        ensureCurrent(sessionId)
        // The connection is always fully built, even when the caller was cancelled. It is then
        // closed if the caller was cancelled or the session changed, so it never dangles.
        var built: TouchConnection? = null
        val connection = try {
            withContext(NonCancellable + Dispatchers.Default) {
                // The end callback may fire off the main thread. It hops back onto scope, and
                // EndedHandler ends the session only if this id is still current.
                val ended: () -> Unit = {
                    scope.launch { EndedHandler(this@TouchSessions, sessionId).run() }
                }
                (connectionFactory?.invoke(servers, sessionId, caller, ended)
                    ?: TouchPeer(context, servers, sessionId, caller, ended = ended)).also { built = it }
            }
        } catch (error: CancellationException) {
            // built is set only once the factory has returned. A connection finished after the
            // caller was cancelled is closed here.
            built?.close()
            throw error
        }
        // The session may have ended while the connection was being built. The new connection is
        // then closed instead of replacing peer.
        if (_state.value?.id != sessionId) {
            connection.close()
            throw CancellationException()
        }
        peer = connection
        // Only the newest connection's link is mirrored, so the previous watcher is cancelled.
        monitor?.cancel()
        monitor = scope.launch {
            LinkWatcher(connection, this@TouchSessions, sessionId).run()
        }
        return connection
    }

    /** True when the transport still belongs to this device's activated account. */
    private fun currentAccount(transport: TouchSignalTransport): Boolean {
        // With an injected transport the account check is skipped.
        if (suppliedTransport != null) return true
        return transport.identity == DeviceIdentity(context).id && ActivationStore(context).isActivated
    }

    internal suspend fun poll(fromEvent: Boolean = false) {
        if (!shown) return
        // pollAgain is set before tryLock, so an event that arrives during a running poll is not
        // lost. tryLock returns at once instead of queueing a second poll.
        if (fromEvent) pollAgain = true
        if (!pollLock.tryLock()) return
        pollAgain = false
        val transport = client
        val effectiveEpoch = epoch
        lastPollAt = SystemClock.elapsedRealtime()
        // Early returns and errors leave this false. Only a full pass over the list sets it true
        // below.
        lastPollSucceeded = false
        try {
            val active = transport.listActive(_state.value?.id)
            for (raw in active) {
                if (!shown || effectiveEpoch != epoch || !currentAccount(transport)) return
                val id = raw.getString("id")
                if (id in seen) continue
                val current = _state.value
                // A server-side end is applied without sending a signal back, and its id is
                // remembered so it is skipped from then on.
                if (raw.getString("state") == "ended") {
                    if (current?.id == id) end(remote = true)
                    remember(id)
                    continue
                }
                val signals = raw.getJSONArray("signals").objects()
                if (current == null) {
                    // With no session, only ringing sessions that name this device as callee are
                    // considered.
                    if (raw.getString("callee") != transport.identity ||
                        raw.getString("state") != "ringing"
                    ) continue
                    // If no offer signal exists, first throws, and the catch below abandons the
                    // rest of this poll.
                    val openedOffer = signals.first { it.getString("kind") == "offer" }
                    val sdp = transport.open(raw, openedOffer)
                    // open suspends, so visibility, account and idle state are checked again
                    // before acting.
                    if (!shown || !currentAccount(transport) || _state.value != null) continue
                    val chat = raw.getString("conversationId")
                    val existingAudio = calls.state.value?.takeIf { it.live }
                    if (existingAudio != null && existingAudio.chat != chat) {
                        // A busy device rejects the invitation and remembers it, so it is not
                        // reconsidered.
                        transport.send(chat, id, UUID.randomUUID().toString(), "reject")
                        remember(id)
                        continue
                    }
                    val name = transport.name(chat)
                    if (!shown || effectiveEpoch != epoch || !currentAccount(transport) || _state.value != null) continue
                    // The server's wall-clock expiry is clamped to 0..30 000 ms. For example,
                    // expiresAt 12 s ahead gives 12 000 ms, 45 s ahead gives 30 000 ms, and an
                    // already expired invitation gives 0, so it is remembered and skipped.
                    val duration = (raw.getLong("expiresAt") - System.currentTimeMillis())
                        .coerceIn(0L, 30_000)
                    if (duration == 0L) { remember(id); continue }
                    offer = sdp
                    // The offer signal is marked processed, so it is not opened again on later
                    // polls.
                    processed.clear(); processed += openedOffer.getString("id")
                    _state.value = TouchUi(id, chat, name, true, "Приглашение к касаниям",
                        existingAudio?.id, SystemClock.elapsedRealtime() + duration)
                } else {
                    // While a session exists, entries for other sessions are ignored.
                    if (current.id != id) continue
                    signals.forEach { item ->
                        val signalId = item.getString("id")
                        if (item.getString("sender") == transport.identity || signalId in processed) return@forEach
                        val data = transport.open(raw, item)
                        val live = _state.value
                        // This return leaves poll entirely, not just this signal, and
                        // lastPollSucceeded stays false.
                        if (live?.id != id || !shown) return
                        if (item.getString("kind") == "end") end(remote = true)
                        else if (item.getString("kind") == "reject") end(remote = true)
                        else if (item.getString("kind") == "answer" && !current.incoming &&
                            current.deadline > SystemClock.elapsedRealtime()
                        ) peer?.accept(data)
                        // Every signal that was read is marked processed, including ones that were
                        // ignored.
                        processed += signalId
                    }
                }
            }
            lastPollSucceeded = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Loss of authentication, a revoked device or changed touch keys ends the session
            // without signaling. Other errors only leave lastPollSucceeded false.
            if (error is TransportException && (error.authenticationRequired ||
                    error.errorCode in setOf("device_revoked", "touch_keys_changed"))
            ) end(remote = true)
        } finally {
            // The lock is released before the follow-up poll launches, so that poll can take it.
            pollLock.unlock()
            if (pollAgain) {
                pollAgain = false
                scope.launch { poll() }
            }
        }
    }

    fun points(points: List<ContactPoint>, immediate: Boolean = false) {
        // Points are dropped when no connection exists.
        peer?.points(points, immediate)
    }

    fun end(remote: Boolean = false) {
        // Returns at once when no session exists, so repeated ends do nothing.
        val current = _state.value ?: return
        _state.value = null
        _link.value = TouchLink()
        offer = null
        // Remembering the id keeps poll from reopening this session.
        remember(current.id)
        setup?.cancel(); setup = null
        monitor?.cancel(); monitor = null
        // The connection and transport are captured before being cleared, so the teardown below
        // acts on this session's objects.
        val connection = peer
        peer = null
        val transport = client
        scope.launch {
            // NonCancellable lets EndRunner's retries and delays finish.
            withContext(NonCancellable) { EndRunner(connection, remote, transport, current).run() }
        }
    }

    private fun remember(id: String) {
        seen += id
        // The set is capped at 256 ids, so adding a 257th drops the oldest. apply writes the
        // preferences asynchronously.
        while (seen.size > 256) seen.remove(seen.first())
        finished.edit().putStringSet("ids", seen.toSet()).apply()
    }

    /** Throws [CancellationException] unless [id] is the current session and the screen is shown. */
    private fun ensureCurrent(id: String) {
        if (_state.value?.id != id || !shown) throw CancellationException()
    }

    /**
     * Errors from a session that is no longer current are ignored. Otherwise the session ends with
     * a notice chosen by the transport error code.
     */
    private fun fail(id: String, error: Exception) {
        if (_state.value?.id != id) return
        end()
        val code = (error as? TransportException)?.errorCode
        _notice.value = when (code) {
            "call_busy" -> uiText(R.string.copy_e8363ee0678d, "Собеседник сейчас занят")
            "touch_peer_unavailable" -> uiText(R.string.copy_a33a23e21496, "Для касаний откройте shumIM на обоих телефонах. Нужна новая версия")
            "touch_peer_busy" -> uiText(R.string.copy_e8363ee0678d, "Собеседник сейчас занят")
            else -> uiText(R.string.copy_7c8f787b6f32, "Не получилось соединить касания. Проверь связь и попробуй ещё раз")
        }
    }

    companion object {
        @Volatile
        private var instance: TouchSessions? = null

        /**
         * Double-checked locking over the volatile field builds at most one instance.
         * applicationContext keeps the singleton from holding a shorter-lived context.
         */
        fun get(context: Context): TouchSessions =
            instance ?: synchronized(this) {
                instance ?: TouchSessions(context.applicationContext).also { instance = it }
            }
    }
}

/**
 * Ends the touch session when its attached call stops, or when a live call runs in another chat. A
 * live call in the same chat is attached if none is yet.
 */
class CallUiCollector(private val sessions: TouchSessions) : FlowCollector<CallUi?> {

    override suspend fun emit(ui: CallUi?) {
        val current = sessions._state.value ?: return
        if (ui == null || !ui.live) {
            if (current.attachedCall != null) sessions.end()
        } else if (ui.chat != current.chat) {
            sessions.end()
        } else if (current.attachedCall == null) {
            sessions._state.value = current.copy(attachedCall = ui.id)
        }
    }
}

/**
 * Closes the connection and, unless the end came from the remote side, sends reject for a pending
 * invitation or end otherwise. The same signal id is reused on every attempt.
 */
class EndRunner(
    private val connection: TouchConnection?,
    private val remote: Boolean,
    private val transport: TouchSignalTransport,
    private val current: TouchUi,
) {

    suspend fun run() {
        connection?.close()
        if (remote) return
        val signalId = UUID.randomUUID().toString()
        // Up to four attempts with exponential backoff; non-retryable transport errors stop at once.
        var attempt = 0
        while (attempt < 4) {
            try {
                transport.send(
                    current.chat,
                    current.id,
                    signalId,
                    if (current.incoming && current.stage == "Приглашение к касаниям") "reject" else "end",
                )
                return
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (error is TransportException && !error.retryable) return
                // The waits are 1 s, 2 s and 4 s after the first three failures. No wait follows
                // the fourth.
                if (attempt < 3) delay(1_000L shl attempt)
            }
            attempt++
        }
    }
}

/**
 * Runs when a connection reports it ended. It ends the session only if the id still matches, so an
 * old connection cannot end a newer session.
 */
class EndedHandler(
    private val sessions: TouchSessions,
    private val id: String,
) {

    fun run() {
        if (sessions._state.value?.id == id) sessions.end()
    }
}

/**
 * Emissions for a session that is no longer current are dropped. A ready link marks the session
 * connected and removes its deadline.
 */
class LinkCollector(
    private val sessions: TouchSessions,
    private val id: String,
) : FlowCollector<TouchLink> {

    override suspend fun emit(link: TouchLink) {
        if (sessions._state.value?.id == id) {
            sessions._link.value = link
            if (link.ready) {
                sessions._state.value = sessions._state.value?.copy(
                    stage = "Вы вместе",
                    deadline = Long.MAX_VALUE,
                )
            }
        }
    }
}

/**
 * Runs until create or end cancels the monitor job.
 */
class LinkWatcher(
    private val connection: TouchConnection,
    private val sessions: TouchSessions,
    private val id: String,
) {

    // Collecting a StateFlow never completes normally.
    suspend fun run() {
        connection.link.collect(LinkCollector(sessions, id))
    }
}

class PresencePublisher(private val transport: TouchSignalTransport) {

    /**
     * A single presence call. SdpNegotiator runs it alongside building the offer.
     */
    suspend fun run() {
        transport.presence()
    }
}

class SdpNegotiator(
    private val sessions: TouchSessions,
    private val id: String,
    private val transport: TouchSignalTransport,
) {

    /**
     * Presence runs alongside building the connection and offer. await rethrows a presence
     * failure, which makes start fail, unlike the ignored presence failures in the polling loop.
     */
    suspend fun run(scope: CoroutineScope): String {
        val presence = scope.async { PresencePublisher(transport).run() }
        val connection = sessions.create(id, true, transport)
        val offer = connection.offer()
        presence.await()
        return offer
    }
}

class ShownPollCollector(private val sessions: TouchSessions) : FlowCollector<Unit> {

    /**
     * Polls are skipped while the screen is hidden. fromEvent makes a busy poll schedule a rerun
     * instead of losing the event.
     */
    override suspend fun emit(value: Unit) {
        if (sessions.shown) sessions.poll(true)
    }
}

class StartSend(
    private val transport: TouchSignalTransport,
    private val chat: String,
    private val id: String,
) {

    /**
     * Failures are kept in the returned Result, which start discards.
     */
    suspend fun run(): Result<JSONObject> = runCatching {
        transport.send(chat, id, UUID.randomUUID().toString(), "end")
    }
}
