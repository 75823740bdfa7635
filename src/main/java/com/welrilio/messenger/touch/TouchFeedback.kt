/*
 * Turns successive multi-touch samples into at most one pulse kind per call, or null. update
 * compares each sample with the previous one to smooth a speed, and with a per-id anchor to detect
 * drift, then throttles pulses by the last emission time. clear drops point history and speed but
 * keeps emittedAt.
 */
package com.welrilio.messenger.touch

import kotlin.math.exp
import kotlin.math.hypot

class TouchFeedback(private val aspect: Float = 1.3352941f) {

    private var previous: List<ContactPoint> = emptyList()
    /**
     * Position of each id when last pulsed or first seen, so slow creep accumulates until it
     * crosses the drift threshold.
     */
    private var anchor: List<ContactPoint> = emptyList()

    private var speed = 0f

    private var emittedAt = Long.MIN_VALUE / 2
    private var sampledAt = Long.MIN_VALUE / 2

    fun update(points: List<ContactPoint>, joined: Boolean, now: Long): TouchPulse? {
        val added = points.any { point -> previous.none { it.id == point.id } }

        // Elapsed ms clamped to 1..250, so the first sample after clear counts as 250; a 0.01 step
        // over 16 ms gives a burst of 0.625.
        val dt = (now - sampledAt).coerceIn(1L, 250L).toFloat()
        val peak = points.maxOfOrNull { movement(previous, it) } ?: 0f
        val burst = (peak * 1000f / dt).coerceAtMost(8f)
        // Exponential smoothing of the finger speed
        speed += (burst - speed) * (1f - exp(-dt / 80f))
        sampledAt = now
        previous = points

        if (points.isEmpty()) {
            anchor = emptyList()
            speed = 0f
            return null
        }

        anchor = points.map { point -> anchor.firstOrNull { it.id == point.id } ?: point }
        val drifted = points.any { point ->
            val base = anchor.firstOrNull { it.id == point.id } ?: return@any false
            distance(point, base) >= 0.008f
        }

        // Faster movement shortens the interval between move pulses
        val gap = (320f / (1f + speed * 2.8f)).coerceIn(70f, 300f)

        val fired = when {
            joined -> TouchPulse.CONTACT
            added -> TouchPulse.DOWN
            peak > 0.0002f && drifted && now - emittedAt >= gap -> TouchPulse.MOVE
            else -> return null
        }

        // A DOWN within 100 ms of the last pulse is dropped without updating emittedAt or anchor,
        // but CONTACT is not.
        if (now - emittedAt < 100 && fired == TouchPulse.DOWN) return null

        emittedAt = now
        anchor = points
        return fired
    }

    fun clear() {
        previous = emptyList()
        anchor = emptyList()
        speed = 0f
        sampledAt = Long.MIN_VALUE / 2
    }

    private fun distance(a: ContactPoint, b: ContactPoint): Float =
        hypot((a.x - b.x).toDouble(), ((a.y - b.y) * aspect).toDouble()).toFloat()

    private fun movement(prior: List<ContactPoint>, point: ContactPoint): Float {
        val before = prior.firstOrNull { it.id == point.id } ?: return 0f
        return distance(point, before)
    }
}
