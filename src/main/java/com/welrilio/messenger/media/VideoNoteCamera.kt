/*
 * Records square video notes from a WebRTC camera capturer. `start` creates one shared EGL context
 * and two renderers on it: one draws into the encoder's output surface and one into a preview
 * texture. It then discovers the lenses and opens one, and every current frame goes to both
 * renderers. A generation counter, raised on each open and stop, lets callbacks from a replaced
 * capturer be dropped. `switch` moves to the next usable lens and reopens the previous one if that
 * fails.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface

import com.welrilio.messenger.calls.CallCameraLens
import com.welrilio.messenger.calls.RtcRuntime
import com.welrilio.messenger.calls.discoverCallCameraLenses

import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.ShumimPhysicalCamera2Capturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.ThreadUtils
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

internal class VideoNoteCamera(private val context: Context, private val failure: () -> Unit) {
    /**
     * Keys of lenses that failed during a switch; `lensCount` and later switches skip them.
     */
    private val unavailable = linkedSetOf<String>()
    private lateinit var enumerator: CameraEnumerator
    private var capturer: VideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    private var egl: EglBase? = null
    private var recording: EglRenderer? = null
    @Volatile private var preview: EglRenderer? = null
    private var lenses: List<CallCameraLens> = emptyList()
    private var selected: CallCameraLens? = null
    // Bumped on every open and stop so callbacks from a replaced capturer are ignored.
    @Volatile private var generation = 0

    val lens get() = selected
    val lensCount get() = lenses.count { it.key !in unavailable }

    suspend fun start(output: Surface, texture: SurfaceTexture) {
        RtcRuntime.initialize(context)
        val base = EglBase.create().also { egl = it }
        recording = EglRenderer("shumim-note-encoder").apply {
            init(base.eglBaseContext, EglBase.CONFIG_RECORDABLE, GlRectDrawer())
            setLayoutAspectRatio(1f); createEglSurface(output)
        }
        // With layout aspect ratio 1f, both renderers crop the 640x480 capture to a square,
        // matching this 480x480 preview buffer.
        texture.setDefaultBufferSize(480, 480)
        preview = EglRenderer("shumim-note-preview").apply {
            init(base.eglBaseContext, EglBase.CONFIG_RGBA, GlRectDrawer())
            setLayoutAspectRatio(1f); createEglSurface(texture)
        }
        val camera2 = Camera2Enumerator.isSupported(context)
        enumerator = if (camera2) Camera2Enumerator(context) else Camera1Enumerator(true)
        lenses = discoverCallCameraLenses(context, enumerator, camera2)
        // Prefers the first front lens; if none is found at all, `first()` throws
        // `NoSuchElementException`.
        open(lenses.firstOrNull { it.front } ?: lenses.first())
    }

    private suspend fun open(lens: CallCameraLens) {
        // Every callback below checks this token against `generation`, so they go stale once
        // `stopCapture` or a later `open` runs.
        val token = ++generation
        val opened = CompletableDeferred<Unit>()
        val events = object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(error: String) = openFailed(token, this@VideoNoteCamera, opened)
            override fun onCameraDisconnected() = openFailed(token, this@VideoNoteCamera, opened)
            override fun onCameraFreezed(error: String) = openFailed(token, this@VideoNoteCamera, opened)
            override fun onCameraOpening(name: String) = Unit
            override fun onCameraClosed() = Unit
            override fun onFirstFrameAvailable() = Unit
        }
        preview?.setMirror(lens.front)
        capturer = if (lens.physicalId == null) requireNotNull(enumerator.createCapturer(lens.cameraName, events))
        else ShumimPhysicalCamera2Capturer(context, lens.cameraName, lens.physicalId, events)
        helper = requireNotNull(SurfaceTextureHelper.create("shumim-note-camera", requireNotNull(egl).eglBaseContext))
        capturer!!.initialize(helper, context, object : CapturerObserver {
            override fun onCapturerStarted(ok: Boolean) { if (!ok) openFailed(token, this@VideoNoteCamera, opened) }
            override fun onCapturerStopped() = Unit
            override fun onFrameCaptured(frame: VideoFrame) {
                // Frames from a superseded capturer are dropped. The first current frame completes
                // `opened`, which ends the wait below.
                if (token != generation) return
                recording?.onFrame(frame); preview?.onFrame(frame); opened.complete(Unit)
            }
        })
        capturer!!.startCapture(640, 480, 24)
        // Throws `TimeoutCancellationException` after 8 seconds without a frame, or the
        // `IllegalStateException` from `openFailed`. `selected` changes only when a frame arrives.
        withTimeout(8_000) { opened.await() }
        selected = lens
    }

    private fun openFailed(token: Int, camera: VideoNoteCamera, opened: CompletableDeferred<Unit>) {
        // During an open, an error fails the pending wait. Once a frame has already completed
        // `opened`, `completeExceptionally` returns false, so a later error reaches the `failure`
        // callback instead.
        if (token == camera.generation && !opened.completeExceptionally(IllegalStateException("Camera unavailable"))) camera.failure()
    }

    suspend fun switch(): Boolean {
        val current = selected ?: return false
        val available = lenses.filter { it.key !in unavailable }
        if (available.size < 2) return false
        // Cycles to the next usable lens, e.g. current at index 2 of 3 gives index 0.
        val target = available[(available.indexOf(current) + 1) % available.size]
        stopCapture()
        return try { open(target); true }
        catch (cause: CancellationException) {
            // Only a timeout marks the lens unusable; other cancellations are rethrown. If
            // reopening the previous lens also fails, that exception escapes.
            if (cause is TimeoutCancellationException) { unavailable += target.key; stopCapture(); open(current); false } else throw cause
        }
        catch (error: Exception) { unavailable += target.key; stopCapture(); open(current); false }
    }

    fun detachPreview() {
        val renderer = preview ?: return
        val done = CountDownLatch(1)
        // The release runs on the renderer's own thread, so the latch holds the caller until the
        // surface is gone.
        renderer.releaseEglSurface { done.countDown() }
        ThreadUtils.awaitUninterruptibly(done)
    }

    private fun stopCapture() {
        // Raised before stopping so that late frames or errors from the old capturer are ignored.
        // `runCatching` ensures `dispose` still runs if `stopCapture` throws.
        generation++
        val old = capturer; capturer = null
        runCatching { old?.stopCapture() }; runCatching { old?.dispose() }
        helper?.dispose(); helper = null
    }

    fun close() {
        // Capture stops first, before the renderers and the EGL context it feeds are released.
        stopCapture(); recording?.release(); recording = null; preview?.release(); preview = null; egl?.release(); egl = null
    }
}
