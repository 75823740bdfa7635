package com.welrilio.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.widget.FrameLayout
import com.welrilio.messenger.media.VideoNotePlayback
import kotlin.math.max

/**
 * Circular/hole video note. Drawing happens in a layer over the view bounds:
 *  1. a dark fill, then the child views,
 *  2. the poster, center-cropped to the view, unless the note is [moving],
 *  3. the mask, drawn with DST_IN so only its silhouette stays visible.
 * After the layer is restored the rim is drawn on top.
 *
 * [enableVideo] attaches the playback's render surface to this view with
 * [videoRatio]; [disableVideo] detaches it.
 */
internal class HoleVideoView(
    context: Context,
    private val art: HoleArtwork,
    private val playback: VideoNotePlayback,
) : FrameLayout(context) {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val cut = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        .apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
    var poster: Bitmap? = null
    var moving = false
    var videoRatio = 1f
    fun enableVideo() = playback.renderSurface.attach(this, videoRatio)
    fun disableVideo() = playback.renderSurface.detach(this)

    /** Invalidates this view. */
    fun update() = invalidate()

    override fun dispatchDraw(canvas: Canvas) {
        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // The layer limits the DST_IN mask to what this view draws here; without it the mask would
        // also erase whatever the parent drew behind the view.
        val restore = canvas.saveLayer(bounds, null)
        canvas.drawColor(0xFF201F22.toInt()) // backdrop fill
        super.dispatchDraw(canvas) // child views
        if (!moving) poster?.let { p ->
            val s = max(width / p.width.toFloat(), height / p.height.toFloat())
            val dw = p.width * s
            val dh = p.height * s
            canvas.drawBitmap(
                p, null,
                RectF((width - dw) / 2f, (height - dh) / 2f, (width + dw) / 2f, (height + dh) / 2f),
                paint,
            )
        }
        // The mask comes after the fill, children and poster so all three are trimmed to the
        // silhouette.
        canvas.drawBitmap(art.mask, null, bounds, cut) // mask keeps the silhouette only
        canvas.restoreToCount(restore)
        // The rim is drawn after the restore, so the mask never trims it.
        canvas.drawBitmap(art.rim, null, bounds, paint) // rim over the masked layer
    }
}
