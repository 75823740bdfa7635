/*
 * Draws one gesture bitmap on a canvas, either as a fixed, centred thumbnail or as one frame of an
 * animation in which amount sets opacity, size and position. For SHAKE, the bitmap is split into
 * left and right halves that slide in from the canvas sides. Every other kind scales and rises as
 * a single image. Paint, source and target are reused on each call, so one instance should be
 * drawn from one thread.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.welrilio.messenger.gestures.GestureKind
import kotlin.math.min

internal class PresenceRenderer(
    private val kind: GestureKind,
    private val bitmap: Bitmap
) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val source = Rect()
    private val target = RectF()

    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        amount: Float,
        thumbnail: Boolean = false
    ) {
        if (thumbnail) {
            // The scale fits the whole bitmap inside the canvas. For example, a 200x100 bitmap in
            // a 100x100 canvas gets scale 0.5 and is drawn 100x50, centred from y 25 to 75.
            val scale = min(width / bitmap.width, height / bitmap.height)
            val scaledWidth = bitmap.width * scale
            val scaledHeight = bitmap.height * scale
            target.set(
                (width - scaledWidth) / 2f,
                (height - scaledHeight) / 2f,
                (width + scaledWidth) / 2f,
                (height + scaledHeight) / 2f
            )
            paint.alpha = 255
            canvas.drawBitmap(bitmap, null, target, paint)
            return
        }

        // Only the opacity is clamped. An amount outside 0..1 still changes the geometry below. An
        // amount of 0.5 gives alpha 127.
        val alpha = (255 * amount).toInt().coerceIn(0, 255)
        paint.alpha = alpha
        if (kind == GestureKind.SHAKE) {
            val splitWidth = width * (0.52f + amount * 0.14f)
            val splitHeight = splitWidth * bitmap.height / (bitmap.width / 2f)
            val top = height * 0.46f - splitHeight / 2f
            // At amount 0 the halves start 0.6 of the width outward. At amount 1 they meet, and
            // each half hangs 24% of its width past its canvas edge.
            val separation = width * 0.6f * (1f - amount)

            source.set(0, 0, bitmap.width / 2, bitmap.height)
            target.set(
                -separation - splitWidth * 0.24f,
                top,
                splitWidth * 0.76f - separation,
                top + splitHeight
            )
            canvas.drawBitmap(bitmap, source, target, paint)

            source.set(bitmap.width / 2, 0, bitmap.width, bitmap.height)
            target.set(
                width - splitWidth * 0.76f + separation,
                top,
                width + splitWidth * 0.24f + separation,
                top + splitHeight
            )
            canvas.drawBitmap(bitmap, source, target, paint)
        } else {
            // As amount goes from 0 to 1, the image grows from 0.85 to 1.45 of the canvas width
            // and rises from 0.48 to 0.42 of its height. Its height keeps the bitmap's aspect
            // ratio.
            val drawWidth = width * (0.85f + amount * 0.6f)
            val drawHeight = drawWidth * bitmap.height / bitmap.width
            val centerY = height * 0.42f + height * 0.06f * (1f - amount)
            target.set(
                (width - drawWidth) / 2f,
                centerY - drawHeight / 2f,
                (width + drawWidth) / 2f,
                centerY + drawHeight / 2f
            )
            canvas.drawBitmap(bitmap, null, target, paint)
        }
    }
}
