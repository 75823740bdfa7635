/*
 * Draws WebRTC video frames onto this TextureView through an EglRenderer. It then scales the
 * texture so each frame either fits inside the view or fills it. Frames arrive in onFrame and go
 * to the renderer, and a new aspect ratio triggers a refit. Drawing needs the EGL surface made in
 * onSurfaceTextureAvailable. After release, incoming frames are dropped.
 */
package com.welrilio.messenger.calls

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.TextureView.SurfaceTextureListener
import java.util.concurrent.CountDownLatch
import kotlin.math.max
import kotlin.math.min
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class CallVideoView(context: Context, egl: EglBase.Context) : TextureView(context), VideoSink, SurfaceTextureListener {
    private val renderer = EglRenderer("shumim-video-texture")
    @Volatile
    private var released = false
    private var fillFrame = false
    @Volatile
    private var frameRatio = 0f

    init {
        isOpaque = false
        renderer.init(egl, EglBase.CONFIG_RGBA, GlRectDrawer())
        renderer.setLayoutAspectRatio(0f)
        surfaceTextureListener = this
    }

    fun fill(value: Boolean) {
        if (fillFrame != value) {
            fillFrame = value
            fit()
        }
    }

    fun mirror(value: Boolean) = renderer.setMirror(value)

    override fun onFrame(frame: VideoFrame) {
        if (released || frame.rotatedWidth <= 0 || frame.rotatedHeight <= 0) return
        val ratio = frame.rotatedWidth.toFloat() / frame.rotatedHeight.toFloat()
        if (frameRatio != ratio) {
            frameRatio = ratio
            // Frames can arrive off the UI thread, so the refit is posted there. The released flag
            // is checked again because release may run before the posted task.
            post { if (!released) fit() }
        }
        renderer.onFrame(frame)
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        if (!released) {
            renderer.createEglSurface(texture)
            fit()
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = fit()

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        if (!released) {
            // Returning true lets the SurfaceTexture be freed, so this blocks until the renderer
            // has stopped using its EGL surface.
            val released = CountDownLatch(1)
            renderer.releaseEglSurface { released.countDown() }
            ThreadUtils.awaitUninterruptibly(released)
        }
        return true
    }

    fun release() {
        if (released) return
        released = true
        surfaceTextureListener = null
        renderer.release()
    }

    // Scales the texture around the view centre so the frame either fits inside the view or fills it.
    private fun fit() {
        if (width == 0 || height == 0 || frameRatio == 0f) return
        val viewRatio = width.toFloat() / height.toFloat()
        // Example: a 1080x1920 view (ratio 0.5625) showing a 16:9 frame (1.778) gives
        // frameRatio/viewRatio ≈ 3.16. In fit mode that yields scaleX 1 and scaleY ≈ 0.316, which
        // letterboxes. In fill mode it yields scaleX ≈ 3.16 and scaleY 1, which crops the sides.
        val scaleX = if (fillFrame) max(1f, frameRatio / viewRatio) else min(1f, frameRatio / viewRatio)
        val scaleY = if (fillFrame) max(1f, viewRatio / frameRatio) else min(1f, viewRatio / frameRatio)
        val matrix = Matrix()
        matrix.setScale(scaleX, scaleY, width / 2f, height / 2f)
        setTransform(matrix)
    }
}
