/*
 * Runs one WebRTC peer connection for a call, carrying a microphone audio track and, once
 * prepared, video through CallVideo. The constructor builds the audio module, factory, video
 * helper, peer and audio sender in that order, and releases whatever already exists if a step
 * fails. Offers and answers pass through sdpLock: the description is created, its Opus parameters
 * are rewritten, it is set locally, ICE gathering is awaited through iceChanges, and then the call
 * route is stamped and checked. Native calls run under nativeLock and fail once close has begun,
 * while recording taps the audio callbacks through the volatile recorder field.
 */
package com.welrilio.messenger.calls

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoCapturer
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

// Replaces the parameters of the Opus `a=fmtp` line with fixed voice settings,
// keeping any other parameters the line already had.
fun voiceSdp(sdp: String): String {
    // The payload type comes from the first Opus rtpmap line. With no Opus line the input is
    // returned as is, without its line endings being rewritten.
    val payloadType = Regex("a=rtpmap:(\\d+) opus/", RegexOption.IGNORE_CASE)
        .find(sdp)?.groupValues?.get(1) ?: return sdp
    // Lines are rejoined with CRLF. A trailing CRLF leaves an empty last element, so trimEnd drops
    // it and exactly one CRLF is appended.
    return sdp.lineSequence().joinToString("\r\n") { line ->
        if (!line.startsWith("a=fmtp:$payloadType ")) return@joinToString line
        // Keys are trimmed only for comparison, so " usedtx=0" is dropped while kept parameters
        // keep their spacing. For example, "minptime=10;useinbandfec=0" becomes
        // "minptime=10;useinbandfec=1;usedtx=1;stereo=0;sprop-stereo=0;maxaveragebitrate=32000".
        val kept = line.substringAfter(' ').split(';').filter { param ->
            param.substringBefore('=').trim() !in
                setOf("useinbandfec", "usedtx", "stereo", "sprop-stereo", "maxaveragebitrate")
        }
        "a=fmtp:$payloadType " + (kept + listOf(
            "useinbandfec=1",
            "usedtx=1",
            "stereo=0",
            "sprop-stereo=0",
            "maxaveragebitrate=32000",
        )).joinToString(";")
    }.trimEnd() + "\r\n"
}

/**
 * relayOnly defaults to true. stateChanged is invoked straight from the peer observer, on the
 * thread the library uses for that callback.
 */
class WebRtcAudio(
    context: Context,
    servers: List<PeerConnection.IceServer>,
    private val relayOnly: Boolean = true,
    videoCapturerFactory: ((CameraVideoCapturer.CameraEventsHandler) -> VideoCapturer?)? = null,
    private val stateChanged: (PeerConnection.PeerConnectionState) -> Unit
) {
    /**
     * Used both to stamp outgoing descriptions and to reject incoming ones whose route does not
     * match.
     */
    private val connectionMode = if (relayOnly) {
        CallConnectionMode.RELAY
    } else {
        CallConnectionMode.DIRECT
    }
    private val app = context.applicationContext
    private val recordingLock = Mutex()
    /**
     * Conflated, so a burst of candidate events leaves a single pending wake-up, and trySend never
     * blocks the observer callback.
     */
    private val iceChanges = Channel<Unit>(Channel.CONFLATED)
    /**
     * Updated from the gathering and candidate callbacks, and read together with the peer's
     * gathering state when a description is awaited.
     */
    private val iceProgress = IceGatheringProgress()
    /**
     * Shared by the encoder, decoder and CallVideo, so it is released last.
     */
    private val egl = EglBase.create()
    private val factory: PeerConnectionFactory
    private val peer: PeerConnection
    private val sender: RtpSender
    private val source: AudioSource
    private val track: AudioTrack
    val video: CallVideo
    /**
     * Keeps offer, restartOffer, answer and accept from interleaving their create and set steps.
     */
    private val sdpLock = Mutex()
    /**
     * Guards closed and every native call made through nativeCall.
     */
    private val nativeLock = Any()
    private val quality = CallQualityTracker()
    private val audioModule: JavaAudioDeviceModule
    /**
     * Read on the audio module's sample threads, hence volatile.
     */
    @Volatile
    private var recorder: CallRecording? = null
    @Volatile
    private var micMuted = false
    /**
     * Written under nativeLock in prepareVideo. It gates remote m=video sections and whether video
     * bitrate counts in sample().
     */
    private var videoPrepared = false
    private var closed = false

    init {
        RtcRuntime.initialize(context.applicationContext)
        // While muted, captured samples are not recorded and the recorder is told to pause local
        // audio instead. The playback callback goes through the extension at the end of this file,
        // which does not register it.
        audioModule = JavaAudioDeviceModule.builder(context.applicationContext)
            .setSamplesReadyCallback { samples ->
                if (!micMuted) recorder?.audio(true, samples)
                else recorder?.pauseLocalAudio()
            }
            .setPlaybackSamplesReadyCallback { recorder?.audio(false, it) }
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        // Built before the peer, because the observer's onDataChannel and onTrack callbacks reach
        // into video.
        video = CallVideo(context.applicationContext, factory, egl.eglBaseContext, videoCapturerFactory)
        // createPeerConnection returns null on failure, which releases what was built and throws
        // IllegalArgumentException.
        peer = factory.createPeerConnection(configuration(servers), object : PeerConnection.Observer {
                override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit
                override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

                // Any gathering state change is recorded and wakes the waiter, including a move
                // away from COMPLETE.
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
                    iceProgress.gathering(state == PeerConnection.IceGatheringState.COMPLETE)
                    iceChanges.trySend(Unit)
                }

                // Each candidate is counted first and then signalled, so the waiter sees the
                // updated progress.
                override fun onIceCandidate(candidate: IceCandidate) {
                    iceProgress.candidate()
                    iceChanges.trySend(Unit)
                }

                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
                override fun onAddStream(stream: MediaStream) = Unit
                override fun onRemoveStream(stream: MediaStream) = Unit
                override fun onDataChannel(channel: DataChannel) { video.control(channel) }
                override fun onRenegotiationNeeded() = Unit

                // Only video receivers are handed on. Remote audio needs nothing here.
                override fun onTrack(transceiver: RtpTransceiver) {
                    (transceiver.receiver.track() as? VideoTrack)?.let(video::receive)
                }

                override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                    stateChanged(state)
                }
            }) ?: releaseBuilt(peerBuilt = false)
        // Created after the peer, so if addTrack fails, releaseBuilt(true) disposes the peer,
        // track and source as well.
        source = factory.createAudioSource(MediaConstraints())
        track = factory.createAudioTrack("shumim-audio", source)
        // addTrack throws IllegalStateException when the track cannot be added.
        sender = try {
            peer.addTrack(track, listOf("shumim-voice"))
        } catch (error: IllegalStateException) {
            releaseBuilt(peerBuilt = true, error)
        }
        // Values are min, start and max in bits per second for audio-only calls. The 32,000
        // ceiling matches the maxaveragebitrate written by voiceSdp.
        peer.setBitrate(12_000, 24_000, 32_000)
    }

    /**
     * Returns Nothing, so it can stand in the elvis branch and in the catch as an expression. The
     * default error is the one thrown for a null peer.
     */
    private fun releaseBuilt(peerBuilt: Boolean, error: Exception = IllegalArgumentException("Required value was null.")): Nothing {
        releaseNative(peerBuilt)
        throw error
    }

    // The peer goes before its tracks and source, the factory before the audio module it was
    // built with, and EGL last.
    private fun releaseNative(peerBuilt: Boolean = true) {
        if (peerBuilt) {
            peer.close()
            peer.dispose()
            track.dispose()
            source.dispose()
        }
        factory.dispose()
        audioModule.release()
        egl.release()
    }

    private fun configuration(servers: List<PeerConnection.IceServer>): PeerConnection.RTCConfiguration {
        // Precedence puts the flatMap/let/map chain only in the else branch. Relay mode passes the
        // servers unchanged, while direct mode flattens every URL, filters them through
        // directDiscoveryUrls and rebuilds each without a username or password.
        val rtc = if (relayOnly) servers else servers.flatMap { it.urls }
            .let(::directDiscoveryUrls)
            .map { PeerConnection.IceServer.builder(it).createIceServer() }
        return PeerConnection.RTCConfiguration(rtc).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // RELAY limits candidates to relay servers; ALL also allows host and reflexive ones.
            iceTransportsType = if (relayOnly) {
                PeerConnection.IceTransportsType.RELAY
            } else {
                PeerConnection.IceTransportsType.ALL
            }
            // Candidates are gathered once, not again when the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
    }

    /**
     * Rebuilds the whole configuration, so the relay or direct policy stays as constructed. A
     * false result from setConfiguration raises IllegalStateException.
     */
    fun updateIceServers(servers: List<PeerConnection.IceServer>) = nativeCall {
        check(peer.setConfiguration(configuration(servers))) { "Cannot refresh relay credentials" }
    }

    suspend fun offer(): String = sdpLock.withLock { localDescription(offering = true, restart = false) }

    /**
     * Neither suspends nor takes sdpLock. It raises the bitrate range to 12k–350k–832k and sets
     * videoPrepared, which lets remote descriptions carry video.
     */
    fun prepareVideo(caller: Boolean) = nativeCall {
        video.prepare(peer, caller)
        videoPrepared = true
        peer.setBitrate(12_000, 350_000, 832_000)
    }

    /**
     * restartIce runs under the same sdpLock hold as the offer, so the offer it produces carries
     * the IceRestart constraint.
     */
    suspend fun restartOffer(): String = sdpLock.withLock {
        nativeCall { peer.restartIce() }
        localDescription(offering = true, restart = true)
    }

    /**
     * Applies the caller's offer before creating the local answer.
     */
    suspend fun answer(offer: String): String = sdpLock.withLock {
        remote(SessionDescription.Type.OFFER, offer)
        localDescription(offering = false, restart = false)
    }

    /**
     * Only applies the answer; no local description is created.
     */
    suspend fun accept(answer: String) = sdpLock.withLock {
        remote(SessionDescription.Type.ANSWER, answer)
    }

    /**
     * Disables the outgoing track and flips micMuted, so the samples callback stops feeding the
     * recorder.
     */
    fun mute(muted: Boolean) = nativeCall {
        micMuted = muted
        track.setEnabled(!muted)
    }
    suspend fun startRecording(update: (RecordingUi) -> Unit) = recordingLock.withLock {
        // A recorder left in its stopping state is finished and cleared first, so the check below
        // does not reject a new start.
        recorder?.takeIf { it.stopping }?.let {
            video.localSink.record(null)
            video.remoteSink.record(null)
            it.stop()
            recorder = null
        }
        // Throws IllegalStateException if a recording is still active, or if close has run.
        nativeCall { check(recorder == null) }
        val next = CallRecording(app, update)
        // Published and wired to both sinks before start, so the first audio samples and frames
        // reach it.
        recorder = next
        video.localSink.record(next.local)
        video.remoteSink.record(next.remote)
        try {
            next.start()
        } catch (failure: Exception) {
            video.localSink.record(null)
            video.remoteSink.record(null)
            recorder = null
            withContext(NonCancellable) { next.stop() }
            throw failure
        }
    }

    suspend fun stopRecording() = recordingLock.withLock {
        // recorder is cleared before the sinks are detached and stop is called, so audio callbacks
        // stop feeding it first. With no recording this does nothing.
        recorder?.let {
            recorder = null
            video.localSink.record(null)
            video.remoteSink.record(null)
            it.stop()
        }
    }

    /** Received audio bytes reported by the peer's stats. */
    suspend fun receivedAudioBytes(): Long {
        val deferred = CompletableDeferred<Long>()
        nativeCall {
            peer.getStats { report -> deferred.complete(report.receivedAudioBytes()) }
        }
        // Throws TimeoutCancellationException if stats do not arrive within 5 seconds. The native
        // call itself also throws after close.
        return withTimeout(5_000) { deferred.await() }
    }

    /** Decoded video frames summed over the inbound video streams. */
    suspend fun receivedVideoFrames(): Long {
        val deferred = CompletableDeferred<Long>()
        nativeCall {
            peer.getStats { report ->
                deferred.complete(report.statsMap.values
                    .filter { it.type == "inbound-rtp" && (it.members["kind"] == "video" || it.members["mediaType"] == "video") }
                    .sumOf { (it.members["framesDecoded"] as? Number)?.toLong() ?: 0L })
            }
        }
        return withTimeout(5_000) { deferred.await() }
    }

    suspend fun adapt(): CallQuality = sample().quality

    /** Samples the peer's stats and adapts audio and video bitrates to the measured quality. */
    suspend fun sample(): CallMediaSample {
        val deferred = CompletableDeferred<RTCStatsReport>()
        nativeCall {
            peer.getStats { report -> deferred.complete(report) }
        }
        // A 4-second timeout applies to the stats report.
        val sampled = withTimeout(4_000) { deferred.await() }
        val summary = sampled.mediaSample(quality)
        val next = summary.quality
        nativeCall {
            // Video bitrate counts only once video is prepared. For example, audio 24,000 plus
            // video 300,000 sets both start and max to 324,000, with min 12,000.
            val videoBitrate = if (videoPrepared) next.videoBitrate else 0
            val total = next.bitrate + videoBitrate
            peer.setBitrate(12_000, total, total)
            // The parameters are edited and then passed back through setParameters, which is what
            // applies the changes. Every audio encoding is capped at the measured audio bitrate.
            val params = sender.parameters
            params.encodings.forEach {
                it.maxBitrateBps = next.bitrate
                it.bitratePriority = 4.0
            }
            sender.setParameters(params)
            video.adapt(next)
        }
        return summary
    }

    suspend fun close() {
        // Only the first caller flips closed; later calls return at once. From then on, every
        // nativeCall throws.
        val first = synchronized(nativeLock) {
            if (closed) false else {
                closed = true
                true
            }
        }
        if (!first) return
        // Runs on Default under NonCancellable, so teardown completes even if the caller is
        // cancelled. Recording stops before video closes, video closes before native release, and
        // the ICE channel is closed last.
        withContext(NonCancellable + Dispatchers.Default) {
            stopRecording()
            video.close()
            releaseNative()
            iceChanges.close()
        }
    }

    /**
     * The closed check and the block share one hold of nativeLock. A block that passed the check
     * therefore finishes before close can flip closed, and native release never overlaps it.
     * Blocks cannot suspend.
     */
    private fun <T> nativeCall(block: () -> T): T = synchronized(nativeLock) {
        check(!closed)
        block()
    }

    private suspend fun localDescription(offering: Boolean, restart: Boolean): String {
        val deferred = CompletableDeferred<SessionDescription>()
        val observer = object : SdpAdapter() {
            override fun onCreateSuccess(description: SessionDescription) {
                deferred.complete(description)
            }

            override fun onCreateFailure(reason: String) {
                deferred.completeExceptionally(IllegalStateException(reason))
            }
        }
        val constraints = MediaConstraints().apply {
            // IceRestart is added only for restartOffer.
            if (restart) mandatory += MediaConstraints.KeyValuePair("IceRestart", "true")
        }
        nativeCall {
            if (offering) peer.createOffer(observer, constraints)
            else peer.createAnswer(observer, constraints)
        }
        val description = withTimeout(15_000) { deferred.await() }
        // The rewritten SDP is the one set locally, so what gets advertised matches what the peer
        // applied.
        val advertised = SessionDescription(description.type, voiceSdp(description.description))
        val applied = CompletableDeferred<Unit>()
        nativeCall {
            peer.setLocalDescription(object : SdpAdapter() {
                override fun onSetSuccess() {
                    applied.complete(Unit)
                }

                override fun onSetFailure(reason: String) {
                    applied.completeExceptionally(IllegalStateException(reason))
                }
            }, advertised)
        }
        withTimeout(15_000) { applied.await() }
        // Offers get 15 seconds of gathering budget and answers 8.
        val timeout = if (offering) 15_000L else 8_000L
        val result = awaitIceDescription(iceChanges, relayOnly, {
            // Each wake-up takes a snapshot under nativeLock: the current local SDP, which can be
            // null, with any gathered candidates, plus whether gathering is complete.
            nativeCall {
                IceDescription(
                    peer.localDescription?.description,
                    iceProgress.complete(peer.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE),
                )
            }
        }, directGatheringBudgetMs = timeout)
        // The route is stamped and then checked, so a description without the expected route
        // throws before it is returned.
        val sdp = result.advertiseCallRoute(connectionMode)
        sdp.requireCallRoute(connectionMode)
        return sdp
    }

    private suspend fun remote(type: SessionDescription.Type, sdp: String) {
        // All checks run before the peer is touched. A failed require throws
        // IllegalArgumentException, so, for example, a 40,001-character SDP is refused.
        sdp.requireCallRoute(connectionMode)
        require(sdp.length <= 40_000)
        // A fingerprint is always required; video sections only once video is prepared.
        require(sdp.contains("a=fingerprint:") && (videoPrepared || !sdp.contains("m=video")))
        val deferred = CompletableDeferred<Unit>()
        nativeCall {
            peer.setRemoteDescription(object : SdpAdapter() {
                override fun onSetSuccess() {
                    deferred.complete(Unit)
                }

                override fun onSetFailure(reason: String) {
                    deferred.completeExceptionally(IllegalStateException(reason))
                }
            }, SessionDescription(type, sdp))
        }
        withTimeout(15_000) { deferred.await() }
    }

    /**
     * No-op defaults let each observer override only the callbacks it needs. A callback that is
     * not overridden drops its event, and the caller's deferred then ends only by timeout.
     */
    open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(reason: String) = Unit
        override fun onSetFailure(reason: String) = Unit
    }
}

/**
 * The WebRTC build on Maven Central offers no tap on played-out audio, so the far side's voice
 * cannot reach a recording: the callback is not registered.
 */
internal fun JavaAudioDeviceModule.Builder.setPlaybackSamplesReadyCallback(
    @Suppress("UNUSED_PARAMETER") callback: JavaAudioDeviceModule.SamplesReadyCallback,
): JavaAudioDeviceModule.Builder = this
