/*
 * Manages the local camera track and the remote video of a WebRTC call. prepare must run first: it
 * adds a disabled local track to the peer connection and, for the caller, opens the control data
 * channel. camera and switchCamera start and stop capture under cameraLock, while callbacks from
 * WebRTC threads go through the events queue and run one at a time under lock. The local camera
 * on/off flag is exchanged with the peer as single-byte messages on that channel, and the camera
 * starts only once the channel is open. close stops capture, disposes every resource, drains the
 * queue, and must come last.
 */
package com.welrilio.messenger.calls

import android.content.Context
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpSender
import org.webrtc.ShumimPhysicalCamera2Capturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Sets the encoder cap in bits per second that adapt uses; for example, LIMITED limits each
 * encoding to 350 kbps.
 */
val CallQuality.videoBitrate: Int
    get() = when (this) {
        CallQuality.GOOD -> 800_000
        CallQuality.LIMITED -> 350_000
        CallQuality.POOR -> 120_000
    }

/**
 * Matches an SDP line exactly after trimming, so a value other than 1 or any extra text does not
 * count.
 */
fun supportsVideo(sdp: String): Boolean {
    return sdp.lineSequence().any { it.trim() == "a=x-shumim-video:1" }
}

fun requestsVideo(sdp: String): Boolean {
    return sdp.lineSequence().any { it.trim() == "a=x-shumim-video-request:1" }
}

/**
 * When capturerFactory is non-null, lens discovery is skipped: camera passes no lens, and
 * switchCamera relies on the capturer's own switchCamera.
 */
class CallVideo(
    private val context: Context,
    private val factory: PeerConnectionFactory,
    val egl: EglBase.Context,
    private val capturerFactory: (((CameraVideoCapturer.CameraEventsHandler) -> VideoCapturer?))? = null,
) {
    /**
     * Every write happens while holding lock, either directly or inside a dispatched action.
     */
    private val _state = MutableStateFlow(VideoState())
    val state = _state.asStateFlow()
    val localSink = CallVideoSink()
    val remoteSink = CallVideoSink()
    /**
     * cameraLock serializes camera, switchCamera and close, so only one start or stop sequence
     * runs at a time. lock guards fields that WebRTC callback threads also reach.
     */
    private val cameraLock = Mutex()
    private val lock = Any()
    /**
     * The generation is incremented on every start and stop. cameraError ignores a report tagged
     * with an older generation, so a late failure from a replaced capturer cannot turn off the new
     * camera.
     */
    @Volatile private var cameraGeneration = 0
    /**
     * The channel is unbounded, so trySend fails only after close has closed it.
     */
    private val events = Channel<() -> Unit>(Channel.UNLIMITED)
    // Applies queued state changes one after another on a single coroutine.
    private val eventJob = CoroutineScope(Dispatchers.Default).launch {
        for (action in events) action()
    }
    /**
     * The action is dropped if the queue is already closed, and it is skipped if closed has been
     * set by the time it runs.
     */
    private fun dispatch(action: () -> Unit) {
        events.trySend {
            synchronized(lock) { if (!closed) action() }
        }
    }
    private var enumerator: CameraEnumerator? = null
    private var source: VideoSource? = null
    private var track: VideoTrack? = null
    private var remoteTrack: VideoTrack? = null
    private var sender: RtpSender? = null
    private var capturer: VideoCapturer? = null
    private var texture: SurfaceTextureHelper? = null
    private var channel: DataChannel? = null
    private var closed = false
    /**
     * lenses is filled once, on the first camera start without a capturerFactory.
     * unavailableLenses keeps keys that failed during a switch; they are left out of rotation and
     * lensCount for the life of this object.
     */
    private var lenses: List<CallCameraLens> = emptyList()
    private val unavailableLenses = mutableSetOf<String>()

    /**
     * Repeated calls return early once a track exists, and any call after close fails the check.
     * Only the caller creates the data channel here.
     */
    fun prepare(peer: PeerConnection, caller: Boolean) {
        synchronized(lock) {
            check(!closed)
            if (track != null) return
            val localSource = factory.createVideoSource(false)
            source = localSource
            val localTrack = factory.createVideoTrack("shumim-video", localSource)
            localTrack.setEnabled(false)
            localTrack.addSink(localSink)
            sender = requireNotNull(peer.addTrack(localTrack, listOf("shumim-video")))
            track = localTrack
            if (caller) control(peer.createDataChannel("shumim-video-state-v1", DataChannel.Init()))
        }
    }

    /**
     * The old track is detached before the new one is attached, so remoteSink never receives
     * frames from two tracks at once.
     */
    fun receive(track: VideoTrack) {
        dispatch {
            remoteTrack?.removeSink(remoteSink)
            remoteTrack = track
            track.addSink(remoteSink)
        }
    }

    /**
     * Registration runs on the event queue. A channel with a different label, a second channel, or
     * one that arrives after close is closed and disposed instead. If the queue is already closed,
     * the channel is disposed at once.
     */
    fun control(next: DataChannel) {
        val accepted = events.trySend {
            synchronized(lock) {
                if (closed || next.label() != "shumim-video-state-v1" || channel != null) {
                    next.close()
                    next.dispose()
                    return@synchronized
                }
                channel = next
                next.registerObserver(object : DataChannel.Observer {
                    override fun onBufferedAmountChange(previousAmount: Long) = Unit
                    override fun onStateChange() = dispatch {
                        val ready = next.state() == DataChannel.State.OPEN
                        // When the channel leaves OPEN, ready and remote both become false,
                        // because the peer's flag can no longer arrive. When it reopens, publish
                        // resends the local flag.
                        _state.value = _state.value.copy(ready = ready, remote = _state.value.remote && ready)
                        publish()
                    }
                    override fun onMessage(buffer: DataChannel.Buffer) {
                        // Only non-binary messages of exactly one byte are accepted: 0 or 1 sets
                        // remote, and other values are ignored. The byte is read here, so the
                        // queued action holds only the plain value.
                        if (buffer.binary || buffer.data.remaining() != 1) return
                        val value = buffer.data.get()
                        dispatch {
                            when (value.toInt()) {
                                0 -> _state.value = _state.value.copy(remote = false)
                                1 -> _state.value = _state.value.copy(remote = true)
                            }
                        }
                    }
                })
                // This covers a channel that was already open before the observer was registered.
                if (next.state() == DataChannel.State.OPEN) {
                    _state.value = _state.value.copy(ready = true)
                    publish()
                }
            }
        }
        if (accepted.isFailure) {
            next.close()
            next.dispose()
        }
    }

    // Tells the peer whether the local camera is on, as a single byte (1 or 0).
    private fun publish() {
        // Every caller holds lock or runs on the queue. Nothing is sent until the channel is OPEN.
        val current = channel?.takeIf { !closed && it.state() == DataChannel.State.OPEN } ?: return
        current.send(DataChannel.Buffer(ByteBuffer.wrap(byteArrayOf(if (_state.value.local) 1 else 0)), false))
    }

    /**
     * Turning the camera off always stops it. Turning it on is ignored while the camera is already
     * on, before the channel is ready, or before prepare. TimeoutCancellationException is caught
     * before CancellationException because it is a subclass: a timeout becomes a camera error,
     * while any other cancellation stops the camera and is rethrown.
     */
    suspend fun camera(enabled: Boolean) = withContext(Dispatchers.Default) {
        cameraLock.withLock {
            if (closed) return@withLock
            if (!enabled) {
                stopCamera()
                return@withLock
            }
            if (_state.value.local || !_state.value.ready || source == null) return@withLock
            try {
                if (capturerFactory == null && enumerator == null) {
                    val supported = Camera2Enumerator.isSupported(context)
                    // Camera2 is used when the device supports it; otherwise Camera1 is created
                    // with true.
                    val next = if (supported) Camera2Enumerator(context) else Camera1Enumerator(true)
                    lenses = discoverCallCameraLenses(context, next, supported)
                    enumerator = next
                }
                val selected = if (capturerFactory == null) {
                    // Lens choice falls back in order: the last used key, then a lens on the same
                    // side, then the first lens. If the list is empty, the error is caught below
                    // and reported as a camera error.
                    lenses.find { it.key == _state.value.lensKey }
                        ?: lenses.find { it.front == _state.value.front }
                        ?: lenses.firstOrNull()
                        ?: error("No camera")
                } else {
                    null
                }
                // A capturer left behind by an earlier failure is released before a new one starts.
                stopCamera(false)
                startCamera(selected)
            } catch (error: TimeoutCancellationException) {
                stopCamera()
                cameraError()
            } catch (error: CancellationException) {
                stopCamera()
                throw error
            } catch (_: Exception) {
                stopCamera()
                cameraError()
            }
        }
    }

    private suspend fun startCamera(cameraLens: CallCameraLens?) {
        // Startup succeeds only if a frame arrives within 8000 ms. Before the first frame,
        // startCameraFailed fails firstFrame so that await throws. After it, completing fails and
        // the error is reported with this start's generation. startupFailed also aborts a start
        // whose failure raced the first frame.
        cameraGeneration++
        val generation = cameraGeneration
        val firstFrame = CompletableDeferred<Unit>()
        val startupFailed = AtomicBoolean(false)
        fun startCameraFailed() {
            startupFailed.set(true)
            if (!firstFrame.completeExceptionally(IllegalStateException("Camera unavailable"))) {
                cameraError(generation)
            }
        }
        val events = object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(error: String) = startCameraFailed()
            override fun onCameraDisconnected() = startCameraFailed()
            override fun onCameraFreezed(error: String) = startCameraFailed()
            override fun onCameraOpening(name: String) = Unit
            override fun onCameraClosed() = Unit
            override fun onFirstFrameAvailable() = Unit
        }
        // If the factory or enumerator returns null, requireNotNull throws. A lens with a
        // physicalId gets the physical-camera capturer.
        val next = requireNotNull(
            capturerFactory?.invoke(events) ?: requireNotNull(cameraLens).let { selected ->
                selected.physicalId?.let {
                    ShumimPhysicalCamera2Capturer(context, selected.cameraName, it, events)
                } ?: requireNotNull(enumerator).createCapturer(selected.cameraName, events)
            },
        )
        // capturer and texture are stored before capture starts, so stopCamera can release them if
        // startup throws.
        capturer = next
        val nextTexture = requireNotNull(SurfaceTextureHelper.create("shumim-camera", egl))
        texture = nextTexture
        val nextSource = requireNotNull(source)
        val observer = nextSource.capturerObserver
        next.initialize(
            nextTexture,
            context,
            object : CapturerObserver {
                override fun onCapturerStarted(success: Boolean) {
                    observer.onCapturerStarted(success)
                    if (!success) startCameraFailed()
                }

                override fun onCapturerStopped() = observer.onCapturerStopped()
                override fun onFrameCaptured(frame: VideoFrame) {
                    firstFrame.complete(Unit)
                    observer.onFrameCaptured(frame)
                }
            },
        )
        next.startCapture(640, 480, 24)
        withTimeout(8000) { firstFrame.await() }
        synchronized(lock) {
            if (startupFailed.get()) error("Camera stopped during startup")
            track?.setEnabled(true)
            _state.value = _state.value.copy(
                local = true,
                error = null,
                front = cameraLens?.front ?: _state.value.front,
                lensKey = cameraLens?.key,
                lensLabel = cameraLens?.label,
                lensCount = cameraLens?.let { selected -> lenses.count { it.key !in unavailableLenses } } ?: 2,
            )
            publish()
        }
    }

    /**
     * The default generation is read at call time. The queued action does nothing if a start or
     * stop has changed the generation since then.
     */
    private fun cameraError(generation: Int = cameraGeneration) = dispatch {
        if (generation == cameraGeneration) {
            track?.setEnabled(false)
            _state.value = _state.value.copy(
                local = false,
                error = uiText(
                    R.string.copy_54fa58bfc520,
                    "Камера недоступна. Разговор продолжается без видео.",
                ),
            )
            publish()
        }
    }

    /**
     * announce=false still sets local to false but sends nothing, so a restart that follows
     * immediately does not flash "camera off" to the peer. Errors from stopCapture are ignored.
     */
    private fun stopCamera(announce: Boolean = true) {
        cameraGeneration++
        synchronized(lock) {
            track?.setEnabled(false)
            _state.value = _state.value.copy(local = false)
            if (announce) publish()
        }
        val current = capturer
        capturer = null
        runCatching { current?.stopCapture() }
        current?.dispose()
        texture?.dispose()
        texture = null
    }

    /**
     * Returns a notice only when a new lens failed and the previous one was restored; otherwise it
     * returns null. With capturerFactory, a failed or timed-out switch reports a camera error, and
     * the capturer keeps running.
     */
    suspend fun switchCamera(): String? = withContext(Dispatchers.Default) {
        cameraLock.withLock {
            if (closed || !_state.value.local) return@withLock null
            if (capturerFactory != null) {
                val legacy = capturer as? CameraVideoCapturer ?: return@withLock null
                val switched = CompletableDeferred<Boolean>()
                legacy.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                    override fun onCameraSwitchDone(front: Boolean) {
                        switched.complete(front)
                    }

                    override fun onCameraSwitchError(error: String) {
                        switched.completeExceptionally(IllegalStateException("Camera switch failed"))
                    }
                })
                try {
                    val front = withTimeout(8000) { switched.await() }
                    dispatch { _state.value = _state.value.copy(front = front) }
                } catch (error: Exception) {
                    if (error is CancellationException && error !is TimeoutCancellationException) throw error
                    cameraError()
                }
                return@withLock null
            }
            val current = lenses.find { it.key == _state.value.lensKey } ?: return@withLock null
            val available = lenses.filter { it.key !in unavailableLenses }
            if (available.size < 2) return@withLock null
            // Lenses rotate cyclically: with available lenses A, B and C, B moves to C and C wraps
            // to A. If the current lens is not in the list, indexOf gives -1 and A is chosen.
            val next = available[(available.indexOf(current) + 1) % available.size]
            stopCamera(false)
            try {
                startCamera(next)
                null
            } catch (error: Exception) {
                if (error is CancellationException && error !is TimeoutCancellationException) {
                    stopCamera()
                    throw error
                }
                // The new lens failed: mark it unavailable and go back to the previous one.
                unavailableLenses += next.key
                stopCamera(false)
                try {
                    // If the previous lens also fails, the camera stays off and a camera error is
                    // shown.
                    startCamera(current)
                } catch (previous: Exception) {
                    stopCamera()
                    if (previous is CancellationException && previous !is TimeoutCancellationException) throw previous
                    cameraError()
                    return@withLock null
                }
                uiText(R.string.copy_c393840d7c68, "Этот объектив недоступен. Вернули прежнюю камеру.")
            }
        }
    }

    /**
     * The settings apply to every encoding. For example, POOR gives 120 kbps, 12 fps and half the
     * width and height, while GOOD gives 800 kbps, 24 fps and full size. MAINTAIN_FRAMERATE lowers
     * resolution before frame rate. Nothing happens before prepare or after close.
     */
    fun adapt(quality: CallQuality) {
        synchronized(lock) {
            if (closed) return
            val current = sender ?: return
            val parameters = current.parameters
            parameters.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
            parameters.encodings.forEach { encoding ->
                encoding.maxBitrateBps = quality.videoBitrate
                encoding.bitratePriority = 0.5
                encoding.maxFramerate = if (quality == CallQuality.POOR) 12 else 24
                encoding.scaleResolutionDownBy = if (quality == CallQuality.GOOD) 1.0 else 2.0
            }
            current.setParameters(parameters)
        }
    }

    suspend fun close() = withContext(Dispatchers.Default) {
        cameraLock.withLock {
            if (closed) return@withLock
            // The camera is stopped with announce before closed is set, so the peer still receives
            // "off" while the channel is open.
            stopCamera()
            synchronized(lock) {
                closed = true
                channel?.unregisterObserver()
                channel?.close()
                channel?.dispose()
                channel = null
                localSink.clear()
                remoteSink.clear()
                remoteTrack?.removeSink(remoteSink)
                remoteTrack = null
                track?.removeSink(localSink)
                track?.dispose()
                track = null
                source?.dispose()
                source = null
                _state.value = VideoState()
            }
            // Closing and joining the queue lets pending actions finish; they see closed and skip.
            // A second close returns immediately.
            events.close()
            eventJob.join()
        }
    }
}
