/*
 * Runs at most one call at a time, held in _state, and brings every change of that call to the
 * screen, the ringtone, the notifications and the foreground service. An outgoing call begins in
 * start. An incoming call arrives as an "offer" that poll finds on the server and hands to handle,
 * which opens each new signal and routes it by kind. Two sources trigger poll: each emission of
 * the server change feed, and pollLoop, which is restarted whenever audioModeOf's mode changes.
 * createMedia builds the WebRTC session and its monitoring jobs. finish is the single teardown
 * path: it cancels those jobs, closes the media and, if asked, signals the other side.
 */
package com.welrilio.messenger.calls

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.network.SyncScheduler
import com.welrilio.messenger.network.TransportException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.PeerConnection

/**
 * The one call of this process: its state, its signalling polls and its media session. Pieces of
 * the flow live beside it as extensions (recover, applyConnectionState, expireAfterDelay, ...).
 */
class AudioCalls internal constructor(
    context: Context,
    internal val client: CallTransport = CallClient(context),
    internal val platformEffects: Boolean = true,
) {
    /**
     * Only the application context is stored, because this object outlives any activity that asks
     * for it.
     */
    internal val context: Context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest. Main.immediate runs
     * launched work on the main thread, and at once when the caller is already there.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Null means no call screen at all. An ended call stays here, no longer live, until dismiss
     * clears it.
     */
    internal val _state = MutableStateFlow<CallUi?>(null)
    val state: StateFlow<CallUi?> = _state.asStateFlow()
    private val _expanded = MutableStateFlow(false)
    val expanded: StateFlow<Boolean> = _expanded.asStateFlow()
    private val _videoWindowHosted = MutableStateFlow(false)
    val videoWindowHosted: StateFlow<Boolean> = _videoWindowHosted.asStateFlow()
    internal val recordingState = MutableStateFlow(RecordingUi())
    val recording: StateFlow<RecordingUi> = recordingState.asStateFlow()
    /**
     * Combined with _state to choose the poll mode, so showing or hiding the app can restart the
     * poll loop.
     */
    private val shown = MutableStateFlow(false)
    internal val visible: Boolean get() = shown.value

    /**
     * The non-null assertion throws during construction when the service is missing.
     */
    internal val connectivity: ConnectivityManager = this.context.getSystemService(ConnectivityManager::class.java)!!
    private val audio: AudioManager by lazy { this.context.getSystemService(AudioManager::class.java)!! }
    internal val sounds by lazy { CallSounds(this.context) }
    private val history by lazy { CallHistory.get(this.context) }

    /**
     * The current WebRTC session. Only createMedia sets it and finish clears it.
     */
    internal var media: WebRtcAudio? = null
    internal var lastNetwork: Network? = null
    /**
     * Generation of the restart offer that still awaits its answer. restartAccepted ignores
     * answers for any other generation.
     */
    internal var pendingRestart: String? = null
    internal var pendingRestartData: String? = null
    internal var disconnect: Job? = null
    internal var recovery: Job? = null
    /**
     * Reset by createMedia for each new session.
     */
    internal var videoPrepared = false
    internal var upgradeVideo = false
    /**
     * Set from supportsVideo on the peer's offer or answer SDP.
     */
    internal var peerCanRestart = false
    internal var serverCanRestart = false
    private var setup: Job? = null
    private var expiry: Job? = null
    private var monitor: Job? = null
    private var videoJob: Job? = null
    /**
     * SDP of the ringing incoming call, held until accept answers it. start and finish clear it.
     */
    private var offer: String? = null
    /**
     * Call id and result of the last audioFocusResult. preferSpeaker compares only the id.
     */
    private var focusGrant: Pair<String, Boolean>? = null
    /**
     * Serialises poll, because the change feed and the poll loop can both call it at once.
     */
    private val pollLock = Mutex()
    /**
     * Ids of signals already opened, in insertion order. Capped at 512, and the oldest is dropped
     * first.
     */
    private val processed = LinkedHashSet<String>()
    /**
     * Ids of calls that were ended or rejected as busy. incoming ignores their offers. Capped at
     * 256.
     */
    private val seen = LinkedHashSet<String>()
    /**
     * Tokens of the video views now on screen. updateCamera turns the camera on only while this
     * set is not empty.
     */
    private val visibleVideo = mutableSetOf<Any>()

    init {
        // Each emission of the server change feed is one chance to poll, filtered by
        // AudioCallsPollCollector.
        scope.launch { SyncScheduler.serverChanges.collect(AudioCallsPollCollector(this@AudioCalls)) }
        scope.launch {
            // Mode 0 means hidden with no live call, 1 means shown, 2 means a live call. Only a
            // change of mode passes distinctUntilChanged, and collectLatest then cancels the old
            // loop. For example, a call going live while the app is shown moves the mode from 1 to
            // 2, and the new loop polls at once.
            combine(shown, _state) { remote, ui -> audioModeOf(remote, ui) }
                .distinctUntilChanged()
                .collectLatest { mode -> coroutineScope { pollLoop(this, mode) } }
        }
        // Registration errors are swallowed, and without platformEffects no callback is
        // registered.
        if (platformEffects) runCatching {
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // The callbacks are launched into scope, so the handlers run on its main
                // dispatcher.
                override fun onAvailable(network: Network) { scope.launch { onNetworkAvailable(network) } }
                override fun onLost(network: Network) { scope.launch { onNetworkLost(network) } }
            })
        }
    }

    val videoMedia: CallVideo? get() = media?.video

    /** The app's screen is shown (true) or hidden; a hidden app polls only during a live call. */
    fun visible(value: Boolean) { shown.value = value }

    fun expand() { _expanded.value = true }

    fun minimize() { _expanded.value = false }

    fun hostVideoWindow(hosted: Boolean) { _videoWindowHosted.value = hosted }

    /** The touch overlay shows the call controls itself, so the call screen steps aside. */
    suspend fun observeVideoControls() = minimize()

    /**
     * Only a live call brings the call screen back.
     */
    fun hideVideoControls() { if (_state.value?.live == true) expand() }

    fun videoVisible(token: Any, visible: Boolean) {
        if (visible) visibleVideo += token else visibleVideo -= token
        updateCamera()
    }

    /**
     * A live call blocks a new one; a second start for the same chat only reopens its screen. An
     * ended call still on screen is replaced.
     */
    fun start(chat: String, name: String, video: Boolean, mode: CallConnectionMode = CallConnectionMode.RELAY) {
        val existing = _state.value
        if (existing?.live == true) {
            if (existing.chat == chat) expand()
            return
        }
        // The call id also serves as the id of the offer signal in the send below.
        val id = UUID.randomUUID().toString()
        val ui = CallUi(id, chat, name, false, CallStage.CONNECTING, videoCall = video, cameraWanted = video, connectionMode = mode)
        _state.value = ui
        _expanded.value = true
        // Drops any offer left from an earlier incoming call.
        offer = null
        setup = scope.launch {
            try {
                // Without a usable transport the call ends locally, and nothing is signalled.
                if (!client.available()) {
                    finish(id, CallStage.UNAVAILABLE, signal = false)
                    return@launch
                }
                serverCanRestart = client.supportsRestart()
                val avatar = client.avatar(chat)
                _state.value = _state.value?.takeIf { it.id == id }?.copy(avatarId = avatar)
                val session = createMedia(ui)
                val sdp = offerSdp(session)
                // Throws CancellationException if the call ended or was replaced while a
                // suspending step ran. The catch below rethrows it, so it is not reported as a
                // failure.
                ensureActive(id)
                client.send(chat, id, id, "offer", withVideoFlags(sdp, video))
                ensureActive(id)
                _state.value = _state.value?.copy(stage = CallStage.RINGING)
                updateRingtone()
                startService()
                // finish cancels setup, which also ends this wait early once the call is answered,
                // rejected or hung up.
                delay(45_000)
                // Unanswered after 45 s: the caller gives up and tells the other side.
                if (_state.value?.let { it.id == id && it.stage == CallStage.RINGING } == true) finish(id, CallStage.NO_ANSWER, signal = true)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that finish cancelling setup never turns into a
                // FAILED stage.
                throw error
            } catch (error: Exception) {
                fail(id, error)
            }
        }
    }

    /** Answers the ringing incoming call, with the camera when [video] is true. */
    fun accept(video: Boolean) {
        // Only an incoming call still in INCOMING is accepted. A second tap, made when the stage
        // is already ANSWERING, returns here.
        val ui = _state.value?.takeIf { it.incoming && it.live && it.stage == CallStage.INCOMING } ?: return
        val sdp = offer ?: return
        // Stops the timer that would otherwise turn the unanswered call into NO_ANSWER.
        expiry?.cancel()
        // videoCall stays true once either side asked for video.
        _state.value = ui.copy(stage = CallStage.ANSWERING, cameraWanted = video, videoCall = ui.videoCall || video)
        _expanded.value = true
        updateRingtone()
        if (platformEffects) CallNotifications.cancel(context)
        setup = scope.launch {
            try {
                val session = createMedia(ui)
                val answer = session.answerSdp(sdp)
                ensureActive(ui.id)
                // The answer declares video support but never asks for video.
                client.send(ui.chat, ui.id, UUID.randomUUID().toString(), "answer", withVideoFlags(answer, false))
                startService()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                fail(ui.id, error)
            }
        }
    }

    /** Hangs up a live call; a ringing incoming call is declined. */
    fun end() {
        val ui = _state.value?.takeIf { it.live } ?: return
        // Declining finishes locally first. The reject runs in a NonCancellable coroutine so that
        // cancelling scope cannot stop it, and a failed send is ignored.
        if (ui.incoming && ui.stage == CallStage.INCOMING) {
            finish(ui.id, CallStage.DECLINED, signal = false)
            scope.launch(NonCancellable) { runCatching { client.send(ui.chat, ui.id, UUID.randomUUID().toString(), "reject") } }
        } else {
            // With signal set to true, finish tells the other side the call ended.
            finish(ui.id, CallStage.ENDED, signal = true)
        }
    }

    /** Clears the call screen; a call still live is ended first. */
    fun dismiss() {
        // end does nothing for a call that is no longer live, so dismiss also clears an already
        // ended screen.
        end()
        _state.value = null
        _expanded.value = false
        recordingState.value = RecordingUi()
    }

    fun mute() {
        val ui = _state.value?.takeIf { it.live } ?: return
        // The toggle uses the value from before the copy. When media is still null, createMedia
        // applies the mute once the session exists.
        _state.value = ui.copy(muted = !ui.muted)
        media?.mute(!ui.muted)
    }

    fun camera(enabled: Boolean) {
        val ui = _state.value?.takeIf { it.live } ?: return
        _state.value = ui.copy(cameraWanted = enabled, videoCall = ui.videoCall || enabled)
        updateCamera()
    }

    fun switchCamera() {
        // switchingCamera is set before the launch, so repeated taps during a switch are ignored.
        val ui = _state.value?.takeIf { it.live && !it.switchingCamera } ?: return
        val session = media ?: return
        _state.value = ui.copy(switchingCamera = true)
        scope.launch { runSwitchCamera(session, this@AudioCalls, ui) }
    }

    fun toggleRecording() {
        val session = media ?: return
        if (_state.value?.live != true) return
        // The current active flag tells runToggleRecording whether to start or stop.
        scope.launch { runToggleRecording(recordingState.value.active, session, this@AudioCalls) }
    }

    fun cycleAudioRoute() {
        val ui = _state.value?.takeIf { it.live } ?: return
        val routes = ui.audioRoutes.ifEmpty { return }
        // The next route wraps around the list. With routes [EARPIECE, SPEAKER, BLUETOOTH] and
        // route SPEAKER, the index is (1 + 1) % 3 = 2, which is BLUETOOTH. A route missing from
        // the list gives indexOf -1, so index 0 follows.
        applyRoute(routes[(routes.indexOf(ui.route) + 1) % routes.size])
        // The route is read back from the platform, because applyRoute may not have taken effect.
        refreshAudioRoute()
    }

    fun refreshAudioRoute() {
        val ui = _state.value?.takeIf { it.live } ?: return
        val route = CallAudioRoute.current(audio)
        val routes = CallAudioRoute.available(audio)
        // State is written only on a change, so collectors see no duplicate values.
        if (route != ui.route || routes != ui.audioRoutes) {
            _state.value = ui.copy(route = route, speaker = route == CallAudioRoute.SPEAKER, audioRoutes = routes)
        }
    }

    /** Video is watched on the loudspeaker unless the user already left the earpiece. */
    fun preferSpeaker() {
        val ui = _state.value?.takeIf { it.live } ?: return
        // Requires focus recorded for this call and the earpiece still in use, so a route the user
        // chose is kept.
        if (!focusGrant.isFocusGrantedTo(ui.id) || ui.route != CallAudioRoute.EARPIECE) return
        applyRoute(CallAudioRoute.SPEAKER)
        refreshAudioRoute()
    }

    /** The call service reports whether it got audio focus; without it the call cannot go on. */
    fun audioFocusResult(id: String, focused: Boolean) {
        // The result is recorded even when focus was refused; finish then clears it.
        focusGrant = id to focused
        if (!focused) finish(id, CallStage.AUDIO_BUSY, signal = true)
    }

    /**
     * From API 31 the matching communication device is selected, and when no device matches
     * nothing changes. Earlier versions switch Bluetooth SCO and the speakerphone. Errors are
     * swallowed.
     */
    private fun applyRoute(route: CallAudioRoute) {
        runCatching {
            if (Build.VERSION.SDK_INT >= 31) {
                audio.availableCommunicationDevices.firstOrNull { CallAudioRoute.fromType(it.type) == route }
                    ?.let { audio.setCommunicationDevice(it) }
            } else {
                @Suppress("DEPRECATION")
                if (route == CallAudioRoute.BLUETOOTH) audio.startBluetoothSco() else audio.stopBluetoothSco()
                @Suppress("DEPRECATION")
                audio.isBluetoothScoOn = route == CallAudioRoute.BLUETOOTH
                @Suppress("DEPRECATION")
                audio.isSpeakerphoneOn = route == CallAudioRoute.SPEAKER
            }
        }
    }

    /** Reads the server's call list and acts on every signal not handled yet. */
    suspend fun poll() = pollLock.withLock {
        try {
            // Without a usable transport this poll is skipped silently.
            if (!client.available()) return@withLock
            serverCanRestart = client.supportsRestart()
            // An exception on one call or signal aborts the rest of this list until the next poll.
            for (raw in client.list()) handle(raw)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A transport this device can no longer use ends the live call; other failures wait for
            // the next poll.
            if (error is TransportException && (error.authenticationRequired || error.errorCode == "call_keys_changed")) {
                // Only the live call is failed; a call already ended is left as it is.
                _state.value?.takeIf { it.live }?.let { fail(it.id, error) }
            }
        }
    }

    private suspend fun handle(raw: JSONObject) {
        // raw is one call on the server, with all of its signals.
        val id = raw.getString("id")
        for (signal in raw.getJSONArray("signals").objects()) {
            val signalId = signal.getString("id")
            // Skips this device's own signals and any signal already opened.
            if (signal.getString("sender") == client.identity || signalId in processed) continue
            val kind = signal.getString("kind")
            // Apart from offers, only signals of the current call are looked at.
            if (kind != "offer" && _state.value?.id != id) continue
            val frame = try {
                // If opening throws, finally still records the signal id and the exception ends
                // this poll.
                client.open(raw, signal)
            } finally {
                // A signal that cannot be opened is not retried on every poll.
                processed += signalId
                // Trims the oldest ids until at most 512 remain.
                while (processed.size > 512) processed.remove(processed.first())
            }
            val ui = _state.value
            // Offers are handled in any state. Every other kind needs a live call with this id,
            // and the branches after that need it too.
            when {
                kind == "offer" -> incoming(raw, frame)
                ui == null || ui.id != id || !ui.live -> Unit
                // An answer counts only for an outgoing call whose session exists.
                kind == "answer" && !ui.incoming && media != null -> {
                    val sdp = frame.getString("data")
                    peerCanRestart = supportsVideo(sdp)
                    _state.value = ui.copy(stage = CallStage.CONNECTING, videoSupported = supportsVideo(sdp))
                    updateRingtone()
                    acceptFrame(requireNotNull(media), frame)
                }
                // A reject whose data equals CallStage.BUSY shows BUSY. Any other reject shows
                // DECLINED.
                kind == "reject" -> finish(id, if (frame.optString("data") == CallStage.BUSY) CallStage.BUSY else CallStage.DECLINED, signal = false)
                // An incoming call ended before it connected counts as NO_ANSWER, and any other
                // end counts as ENDED.
                kind == "end" -> finish(id, if (ui.connectedAt == null && ui.incoming) CallStage.NO_ANSWER else CallStage.ENDED, signal = false)
                // The caller runs restarts: it acts on restart_request and restart_answer, while
                // the callee answers restart_offer.
                kind == "restart_request" && !ui.incoming -> recover()
                kind == "restart_offer" && ui.incoming -> restartAnswer(ui, JSONObject(frame.getString("data")))
                kind == "restart_answer" && !ui.incoming -> restartAccepted(ui, JSONObject(frame.getString("data")))
            }
        }
    }

    private suspend fun incoming(raw: JSONObject, frame: JSONObject) {
        val id = raw.getString("id")
        val chat = raw.getString("conversationId")
        // An offer for a call that already ended or was rejected is dropped.
        if (id in seen) return
        val current = _state.value
        // A repeated offer for the current live call is ignored without a reply.
        if (current?.live == true) {
            // Busy with another call: that caller hears the busy stage.
            if (current.id != id) {
                remember(id)
                client.send(chat, id, UUID.randomUUID().toString(), "reject", CallStage.BUSY)
            }
            return
        }
        val sdp = frame.getString("data")
        val name = client.name(chat)
        val avatar = client.avatar(chat)
        // Checked again after the suspending name and avatar lookups, since another call may have
        // gone live in the meantime.
        if (_state.value?.live == true || id in seen) return
        offer = sdp
        peerCanRestart = supportsVideo(sdp)
        val ui = CallUi(
            id, chat, name, true, CallStage.INCOMING,
            avatarId = avatar,
            videoCall = requestsVideo(sdp),
            videoSupported = supportsVideo(sdp),
            connectionMode = if (hasIceRoutes(sdp, relayOnly = true)) CallConnectionMode.RELAY else CallConnectionMode.DIRECT,
        )
        _state.value = ui
        _expanded.value = true
        updateRingtone()
        if (platformEffects) CallNotifications.incoming(context, ui)
        // accept and finish cancel this timer.
        expiry = scope.launch { expireAfterDelay(frame, id) }
    }

    internal fun expireIncoming(id: String) {
        // Acts only if this call is still ringing; an answered call or a different call is left
        // untouched.
        val ui = _state.value?.takeIf { it.id == id && it.stage == CallStage.INCOMING } ?: return
        finish(ui.id, CallStage.NO_ANSWER, signal = false)
    }

    private suspend fun restartAnswer(ui: CallUi, data: JSONObject) {
        val session = media ?: return
        // A videoOnly restart adds video over the same path and prepares video once per session.
        // Any other restart renegotiates ICE with servers fetched fresh.
        val answer = if (data.optBoolean("videoOnly")) {
            if (!videoPrepared) {
                prepareVideoSession(session)
                videoPrepared = true
            }
            AudioCallsPollAnswer(session, data)
        } else {
            AudioCallsPollAnswerIce(session, client.ice(), data)
        }
        ensureActive(ui.id)
        client.send(ui.chat, ui.id, UUID.randomUUID().toString(), "restart_answer",
            JSONObject().put("generation", data.getString("generation")).put("sdp", answer).toString())
    }

    private suspend fun restartAccepted(ui: CallUi, data: JSONObject) {
        // Answers of an older restart generation are ignored.
        if (data.getString("generation") != pendingRestart) return
        acceptSdp(media ?: return, data)
        pendingRestart = null
        pendingRestartData = null
        // The restart is done, so the delayed switch to RECONNECTING is cancelled and the recovery
        // job is stopped.
        recovery?.cancel()
        recovery = null
        disconnect?.cancel()
        _state.value = _state.value?.let { if (it.id == ui.id && it.stage == CallStage.RECONNECTING) it.copy(stage = CallStage.CONNECTED) else it }
    }

    /** Starts restarting the media path of the connected call, unless a restart already runs. */
    fun recover(videoUpgrade: Boolean = false) {
        // Needs a live call with media, and it must be connected unless this is a video upgrade.
        val current = _state.value?.takeIf { it.live && media != null && (it.connectedAt != null || videoUpgrade) } ?: return
        // Only one recovery runs at a time.
        if (recovery?.isActive == true) return
        if (!videoUpgrade) {
            disconnect?.cancel()
            // RECONNECTING appears only when the restart takes over one second, since
            // restartAccepted cancels this job.
            disconnect = scope.launch {
                delay(1_000)
                _state.value = _state.value?.takeIf { it.id == current.id && it.live }?.copy(stage = CallStage.RECONNECTING)
            }
        }
        // This calls the recover extension with the job scope, not this method.
        recovery = scope.launch { this@AudioCalls.recover(this, videoUpgrade, current) }
    }

    internal suspend fun prepareVideo(session: WebRtcAudio) = AudioCallsRecoverPrepare(session)

    internal suspend fun createOffer(session: WebRtcAudio) = AudioCallsRecoverOffer(session)

    internal suspend fun createOffer(session: WebRtcAudio, servers: List<PeerConnection.IceServer>) =
        AudioCallsRecoverRestart(session, servers)

    internal fun updateCamera() {
        val ui = _state.value ?: return
        val session = media ?: return
        // For example, the camera stays off for a live, ready call that wants the camera while no
        // video view is visible.
        val on = ui.live && ui.cameraWanted && ui.video.ready && visibleVideo.isNotEmpty()
        // The change runs asynchronously, and errors are ignored.
        scope.launch { runCatching { runUpdateCamera(session, on) } }
    }

    internal fun updateRingtone() {
        if (!platformEffects) return
        val ui = _state.value?.takeIf { it.live }
        when {
            // The incoming ring plays for a ringing incoming call, ringback for an outgoing call
            // in RINGING, and otherwise ringing stops.
            ui?.incoming == true && ui.stage == CallStage.INCOMING -> sounds.incoming(ui.ringingSilenced)
            ui?.incoming == false && ui.stage == CallStage.RINGING -> sounds.ringback()
            else -> sounds.stopRinging()
        }
    }

    /** Saves the call to history; until the call has ended the record carries no duration. */
    internal fun rememberCall(ui: CallUi, outcome: String) {
        // Duration in whole seconds, or -1 until both ends are known. For example, connectedAt
        // 10_000 and endedAt 75_500 give 65_500 ms, which is 65 s.
        val duration = ui.endedAt?.let { ended -> ui.connectedAt?.let { (ended - it).coerceAtLeast(0) / 1_000 } } ?: -1
        // The last argument marks whether the record is final.
        history.save(CallRecord(ui.id, ui.chat, ui.name, ui.avatarId, ui.incoming, ui.startedAt, duration, outcome, ui.hasVideo, ui.endedAt != null))
    }

    internal fun ensureActive(id: String) {
        // CancellationException is the abort signal here, which every caller's catch rethrows.
        if (_state.value?.id != id || _state.value?.live != true) throw CancellationException()
    }

    internal fun fail(id: String, error: Exception) {
        val ui = _state.value?.takeIf { it.id == id } ?: return
        val stage = when ((error as? TransportException)?.errorCode) {
            "call_protocol_upgrade_required" -> CallStage.UPGRADE
            "call_busy" -> CallStage.BUSY
            else -> CallStage.FAILED
        }
        // A failed direct call offers the way through the server, which needs the user's choice.
        val issue = ui.connectionMode.description.takeIf { stage == CallStage.FAILED && ui.connectionMode == CallConnectionMode.DIRECT }
        finish(id, stage, signal = true, issue = issue)
    }

    private suspend fun createMedia(ui: CallUi): WebRtcAudio {
        // ICE servers are fetched before the session is built.
        val servers = client.ice()
        ensureActive(ui.id)
        // A session built after the call was cancelled is closed, as is one whose call has ended.
        var built: WebRtcAudio? = null
        // The constructor runs under NonCancellable so it finishes. withContext still throws if
        // the caller was cancelled, and the catch then closes the built session.
        val session = try {
            withContext(NonCancellable + Dispatchers.Default) {
                // The connection-state callback is launched into scope, so its handling runs on
                // the main dispatcher.
                WebRtcAudio(context, servers, ui.connectionMode == CallConnectionMode.RELAY) { state ->
                    scope.launch { applyConnectionState(ui.id, state) }
                }.also { built = it }
            }
        } catch (error: CancellationException) {
            built?.close()
            throw error
        }
        // The call ended or was replaced while the session was being built.
        if (_state.value?.id != ui.id || _state.value?.live != true) {
            session.close()
            throw CancellationException()
        }
        // Each new session resets the video and restart state of the previous one.
        media = session
        videoPrepared = false
        upgradeVideo = false
        pendingRestart = null
        pendingRestartData = null
        // Applies a mute chosen before the session existed.
        if (_state.value?.muted == true) session.mute(true)
        videoJob = scope.launch { session.collectVideoState(this@AudioCalls, ui.id) }
        // Samples every 2 s, but only once the call is connected. A failed sample skips that
        // round, and a sample without a route keeps the previous one.
        monitor = scope.launch {
            while (isActive) {
                delay(2_000)
                if (_state.value?.let { it.id == ui.id && it.connectedAt != null } != true) continue
                val sample = runCatching { session.sampleMedia() }.getOrNull() ?: continue
                _state.value = _state.value?.takeIf { it.id == ui.id }?.let {
                    it.copy(quality = sample.quality.label, mediaRoute = sample.route ?: it.mediaRoute)
                }
            }
        }
        return session
    }

    private fun startService() {
        // The service starts only for a live call.
        val ui = _state.value?.takeIf { it.live } ?: return
        if (!platformEffects) return
        runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, AudioCallService::class.java).putExtra("callId", ui.id).putExtra("camera", ui.cameraWanted),
            )
        }
    }

    /**
     * Returns for a call already ended, so repeat calls are harmless. The state is changed first,
     * which makes ensureActive in running jobs abort. Jobs and fields are cleared next, then
     * platform effects and history. Media is closed last, in a NonCancellable coroutine.
     */
    private fun finish(id: String, stage: String, signal: Boolean, issue: String? = null) {
        val ui = _state.value?.takeIf { it.id == id && it.live } ?: return
        val ended = ui.copy(stage = stage, endedAt = SystemClock.elapsedRealtime(), connectionIssue = issue, switchingCamera = false)
        _state.value = ended
        remember(id)
        // setup may be the job that is calling finish; nothing suspends after this point.
        listOf(setup, expiry, recovery, disconnect, monitor, videoJob).forEach { it?.cancel() }
        offer = null
        pendingRestart = null
        pendingRestartData = null
        focusGrant = null
        val session = media
        media = null
        if (platformEffects) {
            sounds.stopRinging()
            // The end sound plays only for a call that connected.
            if (ui.connectedAt != null) sounds.ended()
            CallNotifications.cancel(context)
            context.stopService(Intent(context, AudioCallService::class.java))
        }
        rememberCall(ended, stage)
        scope.launch(NonCancellable) {
            session?.closeMedia()
            // The end signal goes out only after the media has closed.
            if (signal) endCall(ui.chat, id)
        }
    }

    private fun remember(id: String) {
        seen += id
        // Drops the oldest ids until at most 256 remain.
        while (seen.size > 256) seen.remove(seen.first())
    }

    companion object {
        @Volatile
        private var instance: AudioCalls? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists.
         */
        fun get(context: Context): AudioCalls =
            instance ?: synchronized(this) {
                // The application context is kept, so the singleton never holds an activity.
                instance ?: AudioCalls(context.applicationContext).also { instance = it }
            }
    }
}

/** Marks the SDP with this build's video support and, for a video call, the wish for video. */
private fun withVideoFlags(sdp: String, request: Boolean): String =
    sdp.trimEnd() + "\r\na=x-shumim-video:1\r\n" + if (request) "a=x-shumim-video-request:1\r\n" else ""

private class AudioCallsPollCollector(
    private val calls: AudioCalls
) : FlowCollector<Unit> {
    /**
     * Calls made while hidden with no live call are dropped, and poll itself serialises the rest.
     */
    override suspend fun emit(value: Unit) {
                // Skip the poll while hidden, unless a call is live.
                if (!calls.visible && calls._state.value?.live != true) return
                calls.poll()
            }
}

/**
 * collectLatest cancels this loop on a mode change, during either the delay or a poll.
 */
private suspend fun AudioCalls.pollLoop(scope: CoroutineScope, mode: Int) {
        // Mode 0 disables polling entirely.
        if (mode == 0) return
        if (!scope.isActive) return
        // The first poll runs at once, before any delay.
        poll()
        while (true) {
            // Poll every second during a live call, otherwise every 30 seconds.
            delay(if (_state.value?.live == true) 1000L else 30000L)
            // The loop ends only once the scope is no longer active.
            if (!scope.isActive) return
            poll()
        }
    }

/**
 * A live call gives 2 even when remote is false; a null ui counts as not live.
 */
private suspend fun audioModeOf(remote: Boolean, ui: CallUi?): Int =
    if (ui?.live == true) 2 else if (remote) 1 else 0

/**
 * A null pair gives false; only the id is compared, and the Boolean is ignored.
 */
private fun Pair<String, Boolean>?.isFocusGrantedTo(id: String): Boolean =
    this?.first == id

/**
 * Every video state change goes to VideoStateCollector together with this call's id.
 */
private suspend fun WebRtcAudio.collectVideoState(calls: AudioCalls, id: String) {
        // Suspends while collecting and returns only if the flow completes.
        video.state.collect(VideoStateCollector(calls, id))
    }

/**
 * Delegates to close and returns its result.
 */
private suspend fun WebRtcAudio.closeMedia() = close()

/**
 * Delegates to sample and returns its result.
 */
private suspend fun WebRtcAudio.sampleMedia() =
    sample()

/**
 * Returns what answer produces for the given SDP.
 */
private suspend fun WebRtcAudio.answerSdp(sdp: String): String =
    answer(sdp)
