/*
 * Holds measurements of a cassette artwork and the pure math behind its player: a centered crop
 * matching the label's aspect, text-fit checks, progress, reel radii and spin, seek-bar mapping
 * and a three-lamp buffering pulse. radius sizes both reels from one progress value, and turn
 * spins a reel at a speed tied to that radius.
 */
package com.welrilio.messenger.ui

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sqrt

object CassetteGeometry {
    const val CORE = 108f
    const val FULL = 300f
    const val LABEL_LEFT = 139f
    const val LABEL_TOP = 130f
    const val LABEL_RIGHT = 1470f
    const val LABEL_BOTTOM = 676f
    const val WINDOW_CENTER_Y = 0.523f
    const val ARTIST_TOP = 0.67f
    const val TITLE_TOP = 0.775f
    const val CONTROL_CENTER_Y = 0.19f

    fun coverCrop(width: Int, height: Int): FloatArray {
        require(width > 0 && height > 0)
        val w = width.toFloat()
        val h = height.toFloat()
        // Width-to-height ratio of the label area.
        val aspect = (LABEL_RIGHT - LABEL_LEFT) / (LABEL_BOTTOM - LABEL_TOP)
        // For example, a 1000 by 1000 image gives aspect about 2.44, a 1000 by 410 crop and a top
        // of about 295. require throws on a zero or negative size.
        val outputW = min(w, h * aspect)
        val outputH = min(h, w / aspect)
        val left = (w - outputW) / 2f
        val top = (h - outputH) / 2f
        return floatArrayOf(left, top, left + outputW, top + outputH)
    }

    fun labelScale(heightDp: Float, fontScale: Float): Float {
        val fixed = fontScale.coerceAtLeast(0.1f)
        return min(1f, min(heightDp * 0.086f / (14f * fixed), heightDp * 0.087f / (15f * fixed)))
            .coerceAtLeast(0.1f)
    }

    fun inlineLabelsFit(heightDp: Float, fontScale: Float): Boolean =
        fontScale <= 1.3f &&
        heightDp * 0.086f >= 14f * fontScale &&
        heightDp * 0.087f >= 15f * fontScale

    fun progress(positionMs: Int, durationMs: Int): Float {
        // With no known duration, both reels get the same radius, about 225.5.
        if (durationMs <= 0) return 0.5f
        return (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    }

    fun radius(progress: Float, left: Boolean): Float {
        val played = progress.coerceIn(0f, 1f)
        val remaining = if (left) 1f - played else played
        // Radius squared is linear in the remaining fraction, so wound area tracks progress; the
        // left reel empties as playback advances.
        return sqrt(CORE * CORE + remaining * (FULL * FULL - CORE * CORE))
    }

    fun turn(angle: Float, seconds: Float, radius: Float): Float {
        val step = seconds.coerceIn(0f, 0.05f)
        // Speed is 70 degrees per second at full radius and about 194 at the core. Steps above 50
        // ms are clamped, and the result wraps into 0 to 360.
        val speed = 70f * FULL / radius.coerceAtLeast(CORE)
        return ((angle - speed * step) % 360f + 360f) % 360f
    }

    fun seekFraction(x: Float, width: Float, inset: Float): Float {
        if (width <= inset * 2f) return 0f
        return ((x - inset) / (width - inset * 2f)).coerceIn(0f, 1f)
    }

    fun thumbX(progress: Float, width: Float, inset: Float): Float =
        inset + progress.coerceIn(0f, 1f) * (width - inset * 2f).coerceAtLeast(0f)

    fun bufferPulse(phase: Float, lamp: Int): Float {
        val start = lamp / 3f
        val distance = abs(((phase - start + 1.5f) % 1f) - 0.5f)
        return if (distance < 1f / 3f) ((1f + cos(distance * PI * 3f)) * 0.5).toFloat() else 0f
    }
}
