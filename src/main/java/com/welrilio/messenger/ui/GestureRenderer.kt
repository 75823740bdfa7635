/*
 * Paints one frame of a gesture animation onto an Android Canvas at a given time in milliseconds.
 * Each frame first lays a black backdrop whose opacity comes from the scene curve, then draws
 * every animation layer as a cropped bitmap placed by its sampled pose. Kind-specific vector
 * effects are then drawn on top: impact rays and coffee steam in logical-viewport scenes, or a
 * heart or a burst in the others. The paint, rects, path and sample arrays are reused on every
 * call, so one instance must not draw on two threads at once.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.welrilio.messenger.gestures.GestureAnimation
import com.welrilio.messenger.gestures.GestureKind
import com.welrilio.messenger.gestures.GestureLayer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

internal class GestureRenderer(
    private val bitmaps: List<Bitmap>,
    private val animation: GestureAnimation,
) {
    /**
     * Shared by every draw step; each step sets its own style, colour and alpha before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()
    private val source = Rect()
    private val steam = Path()
    /**
     * Filled by each layer curve as x and y fractions, width fraction, rotation in degrees,
     * opacity and vertical scale.
     */
    private val pose = DoubleArray(6)
    /**
     * Only index 1, the backdrop opacity, is read here.
     */
    private val scene = DoubleArray(3)
    /**
     * Heart outline spanning about x -21..25 and y -30..13 around the origin, which is why the hug
     * scale divides by 40.
     */
    private val heart = Path().apply {
        moveTo(0f, 13f)
        cubicTo(-4f, 6f, -21f, -5f, -18f, -15f)
        cubicTo(-13f, -28f, -1f, -16f, 0f, -9f)
        cubicTo(8f, -30f, 25f, -21f, 19f, -8f)
        cubicTo(15f, 0f, 8f, 7f, 0f, 13f)
        close()
    }
    /**
     * Each row is one line segment as x1, y1, x2, y2, all above the origin, scaled outward by the
     * burst factor.
     */
    private val rays = arrayOf(
        floatArrayOf(-34f, -15f, -48f, -22f),
        floatArrayOf(1f, -25f, 2f, -46f),
        floatArrayOf(31f, -18f, 44f, -31f),
    )

    fun draw(
        canvas: Canvas,
        width: Float,
        height: Float,
        time: Double,
        kind: GestureKind,
    ) {
        animation.scene.sample(time, scene)
        paint.style = Paint.Style.FILL
        paint.color = 0xFF000000.toInt()
        paint.alpha = (scene[1] * 255.0).toInt().coerceIn(0, 255)
        canvas.drawRect(0f, 0f, width, height, paint)

        // Scenes are laid out on a 390x844 logical canvas.
        val unit = if (animation.logicalViewport) {
            // For example, 1080x1920 gives min(1080, 1920*390/844 ≈ 887) = 887, so offsetX ≈ 96
            // and the scene fills the height exactly.
            minOf(width, height * (390f / 844f))
        } else if (width > height) {
            height * (390f / 844f)
        } else {
            width
        }
        val offsetX = (width - unit) / 2f
        canvas.save()
        canvas.translate(
            offsetX,
            if (animation.logicalViewport) {
                (height - unit * (844f / 390f)) / 2f
            } else {
                0f
            },
        )
        // In a logical viewport the scene keeps the 390:844 ratio; otherwise vertical poses
        // stretch over the full height.
        val sceneHeight = if (animation.logicalViewport) unit * (844f / 390f) else height

        // Layers and bitmaps are paired by index, so bitmaps needs at least one entry per layer.
        animation.layers.forEachIndexed { index, layer ->
            layer.curve.sample(time, pose)
            // The negated test also skips a layer whose opacity samples as NaN.
            if (!(pose[4] > 0.001)) return@forEachIndexed
            val bitmap = bitmaps[index]
            // Source fractions x, y, w, h become pixels; for example [0, 0, 0.5, 1] on a 512-wide
            // bitmap crops 0..256.
            source.set(
                (layer.source[0] * bitmap.width).roundToInt(),
                (layer.source[1] * bitmap.height).roundToInt(),
                ((layer.source[0] + layer.source[2]) * bitmap.width).roundToInt(),
                ((layer.source[1] + layer.source[3]) * bitmap.height).roundToInt(),
            )
            val drawWidth = unit * pose[2].toFloat()
            // Height follows the crop's aspect ratio, so only the width is animated directly.
            val drawHeight = drawWidth * source.height() / source.width()
            canvas.save()
            canvas.translate(unit * pose[0].toFloat(), sceneHeight * pose[1].toFloat())
            canvas.rotate(pose[3].toFloat())
            // Mirroring and vertical squash apply after rotation, in the rotated frame.
            canvas.scale(if (layer.mirror) -1f else 1f, pose[5].toFloat())
            // The rect is offset so the pivot lands on the translated origin; pivotX 0.5 and width
            // 100 give -50..50.
            val left = -drawWidth * layer.pivotX
            val top = -drawHeight * layer.pivotY
            rect.set(
                left,
                top,
                (1f - layer.pivotX) * drawWidth,
                (1f - layer.pivotY) * drawHeight,
            )
            paint.alpha = (pose[4] * 255.0).toInt().coerceIn(0, 255)
            canvas.drawBitmap(bitmaps[index], source, rect, paint)
            canvas.restore()
        }

        // This branch draws in 390x844 logical units and returns early, restoring both its own
        // save and the viewport save.
        if (animation.logicalViewport) {
            canvas.save()
            val logicalScale = unit / 390f
            canvas.scale(logicalScale, logicalScale)

            if (kind.reciprocal) {
                // Time is measured from the impact, or from zero when none is set; the rays live
                // for 400 ms.
                val elapsed = time - (animation.impactMs?.toInt() ?: 0)
                if (elapsed in 0.0..400.0) {
                    val progress = elapsed / 400.0
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = 3f
                    paint.strokeCap = Paint.Cap.ROUND
                    paint.color = 0xFFE4CA8C.toInt()
                    paint.alpha = ((1.0 - smooth(progress)) * 255.0).toInt()
                    // Angles run from -π to 0 in π/4 steps, fanning five rays across the upper
                    // half around the contact point.
                    repeat(5) { index ->
                        val angle = -Math.PI + index * Math.PI / 4.0
                        val inner = 48.0 + 25.0 * progress
                        val outer = 73.0 + 40.0 * progress
                        canvas.drawLine(
                            (animation.contact[0].toDouble() + cos(angle) * inner).toFloat(),
                            (animation.contact[1].toDouble() + sin(angle) * inner).toFloat(),
                            (animation.contact[0].toDouble() + cos(angle) * outer).toFloat(),
                            (animation.contact[1].toDouble() + sin(angle) * outer).toFloat(),
                            paint,
                        )
                    }
                }
            }

            if (kind == GestureKind.COFFEE) {
                // The cup layer switches from index 1 to index 2 at 1750 ms, and the lift factor
                // switches with it.
                val cupCurve = animation.layers[if (time < 1750.0) 1 else 2].curve
                cupCurve.sample(time, pose)
                // Converts the cup pose to logical units and lifts the steam origin above the cup
                // by a fraction of its width.
                val x = (pose[0] * 390.0 - 12.0).toFloat()
                val y = (pose[1] * 844.0 -
                    pose[2] * 390.0 * if (time < 1750.0) 0.51 else 0.72).toFloat()
                val fadeIn = smooth(time / 180.0)
                // Steam fades in over the first 180 ms and out over the last 280 ms of the
                // animation.
                val fadeOut = 1.0 - smooth((time - animation.durationMs + 280.0) / 280.0)
                val alpha = fadeIn * fadeOut
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2.4f
                paint.strokeCap = Paint.Cap.ROUND
                paint.color = 0xFFE8DFCA.toInt()
                paint.alpha = (alpha * 0.45 * 255.0).toInt()
                repeat(3) { index ->
                    val wave = (sin(time / 500.0 + index) * 9f).toFloat()
                    steam.reset()
                    val startX = x + index * 18f
                    steam.moveTo(startX - 18f, y)
                    steam.cubicTo(
                        startX - 30f + wave,
                        y - 18f,
                        startX + wave,
                        y - 38f,
                        startX - 16f,
                        y - 57f,
                    )
                    canvas.drawPath(steam, paint)
                }
            }
            canvas.restore()
            canvas.restore()
            // Leaves the shared paint in fill style for the next caller.
            paint.style = Paint.Style.FILL
            return
        }

        canvas.save()
        canvas.translate(
            unit / 2f,
            when (kind) {
                // Hugs centre their effect higher than the other kinds.
                GestureKind.HUG -> height * (390f / 844f)
                else -> height * 0.485f
            },
        )
        val logicalScale = unit / 390f
        canvas.scale(logicalScale, logicalScale)
        // The heart's fill relies on the FILL style still set from the backdrop step.
        if (kind == GestureKind.HUG) {
            val local = time - 1200.0
            // Fades in over 350 ms from 1200 ms and out over 400 ms from 2820 ms.
            val opacity = smooth(local / 350.0) * (1.0 - smooth((time - 2820.0) / 400.0))
            val bounce = sin(((local / 1800.0).coerceIn(0.0, 1.0)) * PI)
            canvas.translate(0f, -(bounce * 11.0).toFloat())
            // Pulses between 27/40 and 31/40 of the heart's drawn size.
            val scale = (29.0 + 2.0 * sin(time / 180.0)) / 40.0
            canvas.scale(scale.toFloat(), scale.toFloat())
            paint.color = 0xFFD47859.toInt()
            paint.alpha = (opacity * 255.0).toInt()
            canvas.drawPath(heart, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.5f
            paint.color = 0xFFEDC2A3.toInt()
            paint.alpha = (opacity * 255.0).toInt()
            canvas.drawPath(heart, paint)
        } else {
            // The burst starts at 1480 ms: rays for 470 ms, particles for 680 ms.
            val local = time - 1480.0
            if (local >= 0.0 && local < 470.0) {
                val progress = (local / 470.0).toFloat()
                val burst = 1f + 0.55f * progress
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                paint.strokeCap = Paint.Cap.ROUND
                paint.color = 0xFFE8DEBF.toInt()
                // Alpha falls quadratically, so at halfway the rays are at a quarter of full
                // opacity.
                paint.alpha = ((1f - progress) * (1f - progress) * 255f).toInt()
                rays.forEachIndexed { _, value ->
                    canvas.drawLine(
                        value[0] * burst,
                        value[1] * burst,
                        value[2] * burst,
                        value[3] * burst,
                        paint,
                    )
                }
            }
            if (local >= 0.0 && local < 680.0) {
                val progress = (local / 680.0).toFloat()
                paint.style = Paint.Style.FILL
                paint.color = 0xFFA64446.toInt()
                paint.alpha = ((1.0 - smooth(progress.toDouble())) * 255.0).toInt()
                repeat(3) { index ->
                    canvas.save()
                    canvas.translate(
                        (if (index == 1) -1 else 1) * (12f + index * 9f) * progress,
                        8f - 60f * progress + (100f + index * 18f) * progress * progress,
                    )
                    canvas.rotate((progress * 180f * (index + 1) / PI).toFloat())
                    canvas.drawOval(-2.4f, -4.5f, 2.4f, 4.5f, paint)
                    canvas.restore()
                }
            }
        }
        canvas.restore()
        canvas.restore()
        paint.style = Paint.Style.FILL
    }

    /**
     * Quintic smoothstep clamped to 0..1, with zero slope at both ends; 0.5 maps to 0.5.
     */
    private fun smooth(value: Double): Double {
        val t = value.coerceIn(0.0, 1.0)
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0)
    }
}
