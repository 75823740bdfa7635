/*
 * Runs a WebRTC data-only session with one remote peer that swaps up to four touch contact points
 * and publishes the result as a StateFlow of TouchLink. The constructor builds the peer
 * connection. The caller opens a reliable control channel and an unordered points channel itself,
 * while the other side takes them from onDataChannel. Incoming messages are rate-limited per
 * channel and queued into two channels, which coroutines drain into control() or receive(). A 50
 * ms loop sends pings and snapshots and clears stale remote points. Signaling is offer() then
 * accept() on the caller and answer() on the callee; close() tears everything down once.
 */
package com.welrilio.messenger.touch

import android.content.Context
import android.os.SystemClock

import com.welrilio.messenger.calls.IceDescription
import com.welrilio.messenger.calls.RtcRuntime
import com.welrilio.messenger.calls.awaitIceDescription

import java.nio.ByteBuffer
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * bind keeps only channels with these two labels, at most one of each, so both peers must use the
 * same strings.
 */
private const val CONTROL = "shumim-touch-control-v2"
private const val POINTS = "shumim-touch-points-v2"

class TouchPeer(
    context: Context,
    servers: List<PeerConnection.IceServer>,
    private val sid: String,
    private val caller: Boolean,
    private val relayOnly: Boolean = true,
    private val diagnostic: ((String) -> Unit)? = null,
    private val ended: () -> Unit
) : TouchConnection {

    /**
     * One-thread dispatcher, so the scope coroutines and the withContext signaling calls run one
     * at a time.
     */
    private val dispatcher = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val closed = AtomicBoolean(false)
    /**
     * Counts remote-opened channels; the caller presets it to 2, so any channel the remote side
     * opens is refused.
     */
    private val channelCount = AtomicInteger(0)
    /**
     * Conflated, so only the newest unprocessed points message is kept; each snapshot carries the
     * full point list, so dropping older ones loses nothing.
     */
    private val snapshots = Channel<ByteArray>(Channel.CONFLATED)
    /**
     * Holds 16 control messages; when it is full, onMessage calls ended instead of dropping the
     * message.
     */
    private val controls = Channel<ByteArray>(16)
    /**
     * Conflated wake-up signal passed to awaitIceDescription whenever a candidate arrives or
     * gathering state changes.
     */
    private val iceChanges = Channel<Unit>(Channel.CONFLATED)
    private val _link = MutableStateFlow(TouchLink())
    override val link: StateFlow<TouchLink> = _link.asStateFlow()
    private val local = MutableStateFlow<List<ContactPoint>>(emptyList())
    private val factory: PeerConnectionFactory
    private val peer: PeerConnection
    private var realtime: DataChannel? = null
    private var reliable: DataChannel? = null
    private var hello = false
    private var remoteHello = false
    private var sequence = 0L
    /**
     * Starts at -1 so the first incoming seq, which is 1 because the sender pre-increments from 0,
     * is accepted.
     */
    private var lastSequence = -1L
    private var lastSent = 0L
    private var lastReceived = 0L
    private val clock = TouchClock()
    /**
     * Timestamps of outstanding pings in insertion order, so the first element is the oldest and
     * is evicted first.
     */
    private val pings = LinkedHashSet<Long>()

    init {
        RtcRuntime.initialize(context)
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val configuration = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType = if (relayOnly) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
        }
        peer = requireNotNull(factory.createPeerConnection(
            configuration,
            object : PeerConnection.Observer {
                // Only the candidate category is reported, chosen by whether the SDP line contains
                // " typ relay".
                override fun onIceCandidate(candidate: IceCandidate) { iceChanges.trySend(Unit); diagnostic?.invoke(if (candidate.sdp.contains(" typ relay")) "candidate:relay" else "candidate:other") }
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
                override fun onSignalingChange(state: PeerConnection.SignalingState) {}
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) { diagnostic?.invoke("ice:$state") }
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) { iceChanges.trySend(Unit); diagnostic?.invoke("gather:$state") }
                // The session carries data only, so any incoming media stream ends it.
                override fun onAddStream(stream: MediaStream) = ended()
                override fun onRemoveStream(stream: MediaStream) {}
                override fun onDataChannel(channel: DataChannel) {
                    // The count is incremented before the test, so a third remote channel is
                    // refused; on the caller the first remote channel already makes it 3.
                    if (closed.get() || channelCount.incrementAndGet() > 2) {
                        channel.close()
                        channel.dispose()
                    } else scope.launch { bind(channel) }
                }
                override fun onRenegotiationNeeded() {}
                override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                    diagnostic?.invoke("connection:$state")
                    // close() sets closed before closing the peer, so its own CLOSED transition
                    // does not publish this link or call ended.
                    if (state in setOf(PeerConnection.PeerConnectionState.FAILED, PeerConnection.PeerConnectionState.DISCONNECTED, PeerConnection.PeerConnectionState.CLOSED) && !closed.get()) {
                        _link.value = TouchLink().let { it.copy(it.ready, it.remote, true) }
                        ended()
                    }
                }
                override fun onIceCandidateError(event: IceCandidateErrorEvent) { diagnostic?.invoke("candidate-error:${event.errorCode}:${if (event.url.contains("transport=tcp")) "tcp" else "udp"}") }
            }
        ))
        if (caller) {
            channelCount.set(2)
            bind(peer.createDataChannel(CONTROL, DataChannel.Init()))
            // Unordered, with retransmits limited to 150 ms, so a late snapshot is abandoned
            // rather than holding back newer ones.
            bind(peer.createDataChannel(POINTS, DataChannel.Init().apply { ordered = false; maxRetransmitTimeMs = 150 }))
        }
        scope.launch {
            // Any parse error or failed require in control() ends the session, whereas snapshot
            // errors below are silently dropped.
            for (bytes in controls) runCatching { control(JSONObject(String(bytes))) }.onFailure { ended() }
        }
        scope.launch {
            for (bytes in snapshots) runCatching { receive(JSONObject(String(bytes))) }
        }
        scope.launch {
            // Increments only on ready ticks, so the first ready tick pings at once and later
            // pings follow every 20 ticks, about one per second at 50 ms each.
            var cadence = 0
            while (isActive) {
                updateReady()
                if (_link.value.ready) {
                    // Ping once every 20 ticks to keep the clock estimate current.
                    if (cadence++ % 20 == 0) {
                        val timestamp = now()
                        pings.add(timestamp)
                        // At most four pings stay outstanding; a pong for an evicted timestamp is
                        // ignored in control().
                        while (pings.size > 4) pings.remove(pings.first())
                        sendControl("ping", JSONObject().put("t", timestamp))
                    }
                    sendSnapshot()
                    // After 300 ms, six ticks, without an accepted snapshot, remote points are
                    // cleared and the third field is set while rtt is kept. Because lastReceived
                    // starts at 0, this fires on the first ready tick.
                    if (now() - lastReceived > 300) _link.value = _link.value.copy(_link.value.ready, emptyList(), true, clock.rtt)
                }
                delay(50)
            }
        }
    }

    private fun now(): Long = SystemClock.elapsedRealtime()

    /**
     * Refuses channels when closed, with an unknown label, or whose label already has a channel,
     * then calls updateReady in case the channel is already open.
     */
    private fun bind(channel: DataChannel) {
        if (closed.get() || channel.label() !in setOf(CONTROL, POINTS)) {
            channel.close(); channel.dispose(); return
        }
        val unreliable = channel.label() == POINTS
        if (unreliable) {
            if (realtime != null) { channel.close(); channel.dispose(); return }
            realtime = channel
        } else {
            if (reliable != null) { channel.close(); channel.dispose(); return }
            reliable = channel
        }
        channel.registerObserver(object : DataChannel.Observer {
            private var second = now()
            private var count = 0
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() { scope.launch { updateReady() } }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Binary, empty or oversized payloads are ignored; 2048 bytes matches the limit
                // that send() enforces.
                if (closed.get() || buffer.binary || buffer.data.remaining() !in 1..2048) return
                // Per-second message budget for each channel.
                val now = now()
                // Fixed one-second windows per channel: on the points channel the 81st message
                // within one window is dropped, and on the control channel the 21st is.
                if (now - second >= 1000) { second = now; count = 0 }
                if (++count > if (unreliable) 80 else 20) return
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                if (unreliable) snapshots.trySend(bytes) else if (controls.trySend(bytes).isFailure) ended()
            }
        })
        updateReady()
    }

    private fun updateReady() {
        if (closed.get()) return
        // Despite its name, this requires both channels to be open.
        val realtimeOpen = reliable?.state() == DataChannel.State.OPEN && realtime?.state() == DataChannel.State.OPEN
        // The "ready" hello is sent once and retried on each call until sendControl succeeds. The
        // link is ready only after both channels are open, our hello was sent and the remote hello
        // arrived.
        if (realtimeOpen && !hello) hello = sendControl("ready")
        _link.value = _link.value.copy(ready = realtimeOpen && hello && remoteHello)
    }

    private fun sendControl(type: String, extra: JSONObject = JSONObject()): Boolean {
        val channel = reliable
        // Returns false instead of queueing when the channel is missing, closed or has over 8192
        // bytes buffered.
        if (channel == null || closed.get() || channel.state() != DataChannel.State.OPEN || channel.bufferedAmount() > 8192) return false
        // Mutates extra, and v, sid and type overwrite any same-named keys in it.
        return send(channel, extra.put("v", 2).put("sid", sid).put("type", type))
    }

    private fun send(channel: DataChannel, value: JSONObject): Boolean {
        val bytes = value.toString().encodeToByteArray()
        // Throws IllegalArgumentException above 2048 bytes, the receiver's size limit.
        require(bytes.size <= 2048)
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
    }

    private fun control(value: JSONObject) {
        // A version or sid mismatch throws, and the controls loop turns that into ended(); unknown
        // types are ignored.
        require(value.getInt("v") == 2 && value.getString("sid") == sid)
        when (value.getString("type")) {
            "ready" -> { remoteHello = true; updateReady() }
            "ping" -> sendControl("pong", JSONObject().put("t", value.getLong("t")).put("remote", now()))
            "pong" -> {
                val timestamp = value.getLong("t")
                if (pings.remove(timestamp)) clock.observe(timestamp, value.getLong("remote"), now())
            }
            "end" -> { _link.value = TouchLink(); ended() }
        }
    }

    override fun points(value: List<ContactPoint>, immediate: Boolean) {
        // Validates at most four valid points with distinct ids before publishing.
        require(value.size <= 4 && value.all { it.valid() } && value.map { it.id }.distinct().size == value.size)
        local.value = value
        // An immediate send happens only if the last successful send was at least 20 ms ago;
        // otherwise the next tick sends the new points.
        if (immediate) scope.launch { if (now() - lastSent >= 20) sendSnapshot() }
    }

    private fun sendSnapshot() {
        val channel = realtime ?: return
        // Skips the send when over 2048 bytes are buffered so outdated snapshots don't pile up
        // behind newer ones.
        if (!_link.value.ready || closed.get() || channel.state() != DataChannel.State.OPEN || channel.bufferedAmount() > 2048) return
        val array = JSONArray()
        // Each point becomes a 7-element array of id, x, y, kind, major, minor and angle, the same
        // order receive() reads.
        local.value.forEach { array.put(JSONArray(listOf(it.id, it.x, it.y, it.g.kind, it.g.major, it.g.minor, it.g.angle))) }
        val stamp = now()
        // sequence grows even if the send fails, leaving a gap the receiver tolerates; lastSent
        // changes only on success.
        if (send(channel, JSONObject().put("v", 2).put("sid", sid).put("seq", ++sequence).put("t", stamp).put("points", array))) lastSent = stamp
    }

    private fun receive(value: JSONObject) {
        if (!_link.value.ready || value.getInt("v") != 2 || value.getString("sid") != sid) return
        val sequence = value.getLong("seq")
        // Drops duplicates and reordered packets: with lastSequence 7, seq 6 is dropped, 9 is
        // accepted, and 8 arriving later is then dropped.
        if (sequence <= lastSequence) return
        // Recorded before the freshness and shape checks, so a rejected snapshot still advances
        // it.
        lastSequence = sequence
        if (!clock.fresh(value.getLong("t"), now())) { _link.value = _link.value.copy(_link.value.ready, emptyList(), true); return }
        val array = value.getJSONArray("points")
        // A failed require here is caught by the snapshots loop, which drops the snapshot without
        // ending the session.
        require(array.length() <= 4)
        val points = List(array.length()) {
            val item = array.getJSONArray(it)
            require(item.length() == 7)
            ContactPoint(item.getInt(0), item.getDouble(1).toFloat(), item.getDouble(2).toFloat(), ContactShape(item.getString(3), item.getDouble(4).toFloat(), item.getDouble(5).toFloat(), item.getDouble(6).toFloat())).also { point -> require(point.valid()) }
        }
        require(points.map { point -> point.id }.distinct().size == points.size)
        lastReceived = now()
        _link.value = TouchLink(true, points, false, clock.rtt)
    }

    override suspend fun offer(): String = withContext(dispatcher) { localDescription(true) }

    override suspend fun answer(sdp: String): String = withContext(dispatcher) {
        remote(SessionDescription.Type.OFFER, sdp)
        localDescription(false)
    }

    override suspend fun accept(sdp: String) = withContext(dispatcher) { remote(SessionDescription.Type.ANSWER, sdp) }

    /**
     * Creates the description, sets it locally, then returns whatever awaitIceDescription yields
     * from the lambda's current local SDP and gathering-complete flag.
     */
    private suspend fun localDescription(offer: Boolean): String {
        check(!closed.get())
        val created = CompletableDeferred<SessionDescription>()
        val observer = object : SdpAdapter() {
            override fun onCreateSuccess(description: SessionDescription) { created.complete(description) }
            override fun onCreateFailure(reason: String) { created.completeExceptionally(IllegalStateException(reason)) }
        }
        if (offer) peer.createOffer(observer, MediaConstraints()) else peer.createAnswer(observer, MediaConstraints())
        val description = withTimeout(15_000) { created.await() }
        // close() can interleave while this coroutine is suspended, so closed is checked again
        // after every await.
        check(!closed.get())
        val set = CompletableDeferred<Unit>()
        peer.setLocalDescription(object : SdpAdapter() { override fun onSetSuccess() { set.complete(Unit) }; override fun onSetFailure(reason: String) { set.completeExceptionally(IllegalStateException(reason)) } }, description)
        withTimeout(15_000) { set.await() }
        return awaitIceDescription(iceChanges, relayOnly, {
            check(!closed.get())
            IceDescription(peer.localDescription?.description, peer.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE)
        })
    }

    private suspend fun remote(type: SessionDescription.Type, sdp: String) {
        // Accepts only SDP up to 12,000 characters with a fingerprint and an application section
        // and no audio or video section.
        require(sdp.length <= 12_000 && sdp.contains("a=fingerprint:") && sdp.contains("m=application") && !sdp.contains("m=audio") && !sdp.contains("m=video"))
        check(!closed.get())
        val set = CompletableDeferred<Unit>()
        peer.setRemoteDescription(object : SdpAdapter() { override fun onSetSuccess() { set.complete(Unit) }; override fun onSetFailure(reason: String) { set.completeExceptionally(IllegalStateException(reason)) } }, SessionDescription(type, sdp))
        withTimeout(15_000) { set.await() }
    }

    /**
     * NonCancellable lets teardown finish even if the caller is cancelled.
     */
    override suspend fun close() = withContext(NonCancellable + dispatcher) {
        // "end" is attempted before closed flips, since sendControl refuses afterwards.
        if (!closed.get()) sendControl("end")
        // getAndSet makes only the first close() run the teardown.
        if (closed.getAndSet(true)) return@withContext
        _link.value = TouchLink()
        local.value = emptyList()
        snapshots.close()
        controls.close()
        iceChanges.close()
        scope.cancel()
        listOfNotNull(reliable, realtime).forEach { channel -> channel.unregisterObserver(); channel.close(); channel.dispose() }
        peer.close()
        peer.dispose()
        factory.dispose()
    }

    /**
     * No-op callbacks, so each call site overrides only the success and failure methods it waits
     * on.
     */
    private open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(reason: String) {}
        override fun onSetFailure(reason: String) {}
    }
}
