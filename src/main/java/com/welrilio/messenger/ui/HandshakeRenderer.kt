/*
 * Draws one frame of a hand animation from a single bitmap atlas. Each polygon in
 * HandshakeFrames.outlines becomes a clip mask and a pivot point, built once and indexed by frame
 * number. draw picks a frame from the elapsed time, moves that frame's pivot to the view center,
 * scales, tilts and bobs it, and then draws the whole atlas through the mask. The shared paint
 * keeps the alpha set by the last call.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.sin

/**
 * Paints one frame of the pre-cut handshake atlas.
 */
internal class HandshakeRenderer(private val bitmap: Bitmap) {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val atlas = RectF(0f, 0f, 1536f, 1024f)
    /**
     * Each outline is a flat list of x, y pairs in atlas units, and it needs at least one pair and
     * an even length.
     */
    private val masks = HandshakeFrames.outlines.map { outline ->
        Path().apply {
            moveTo(outline[0], outline[1])
            var index = 2
            while (index < outline.size) {
                lineTo(outline[index], outline[index + 1])
                index += 2
            }
            close()
        }
    }
    private val centers = HandshakeFrames.outlines.map { outline ->
        val x = outline.filterIndexed { i, _ -> i % 2 == 0 }
        val y = outline.filterIndexed { i, _ -> i % 2 == 1 }
        // A bounding-box center, not a centroid: the crop is compensated by
        // this value and the rotation swings around the same point.
        (x.min() + x.max()) / 2 to (y.min() + y.max()) / 2
    }
    /**
     * Approach frames skip 4, the middle phase covers frames 6 to 16, and release uses frames 17
     * to 23.
     */
    private val approach = intArrayOf(0, 1, 2, 3, 5)
    private val release = intArrayOf(17, 18, 19, 20, 21, 22, 23)

    /**
     * The fade in and out is applied through the paint alpha.
     */
    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        time: Float,
        thumbnail: Boolean = false,
    ) {
        // For example, time 250 gives 250/120 = 2, so frame 2. Time 1000 gives 400/118 = 3, so
        // frame 9. Time 2000 gives release[1], which is 18.
        val frame = when {
            thumbnail -> 7
            time < 600f -> approach[(time / 120).toInt().coerceIn(0, 4)]
            time < 1900f -> 6 + ((time - 600) / 118).toInt().coerceIn(0, 10)
            else -> release[((time - 1900) / 100).toInt().coerceIn(0, 6)]
        }
        val size = if (thumbnail) minOf(width, height)
        else minOf(width * 0.94f, height * 0.88f)
        // This local hides the field. It is progress from 0 at 650 ms to 1 at 1800 ms.
        val approach = ((time - 650) / 1150).coerceIn(0f, 1f)
        val wiggle = if (thumbnail) 0f
        else (approach * PI).let { angle -> sin(4 * angle) * sin(angle) }.toFloat()
        // Opacity fades in over the first 180 ms and fades out between 2380 and 2600 ms. At 90 ms
        // the alpha is 127.
        val visibility = (time / 180).coerceIn(0f, 1f) *
            ((2600 - time) / 220).coerceIn(0f, 1f)
        paint.alpha = if (thumbnail) 255 else (255 * visibility).toInt()
        canvas.save()
        // The transforms apply to the bitmap in reverse order. The pivot goes to the origin, then
        // gets scaled, rotated and moved to the view center.
        canvas.translate(width / 2f, height / 2f + wiggle * size * 0.035f)
        canvas.rotate(wiggle * 2f)
        val scale = size / 300f
        canvas.scale(scale, scale)
        canvas.translate(-centers[frame].first, -centers[frame].second)
        // The clip comes after the transforms, so the mask is read in atlas coordinates.
        canvas.clipPath(masks[frame])
        // A null source rect stretches the whole bitmap into 1536×1024 atlas units, whatever its
        // pixel size.
        canvas.drawBitmap(bitmap, null, atlas, paint)
        canvas.restore()
    }
}
