/*
 * Reads a smoothed value out of a sampled curve at a fraction from 0 to 1. It uses cubic Hermite
 * interpolation with monotone tangents, and the result is clamped between the two neighbouring
 * samples so it never overshoots. Samples are clamped to 0..1, and non-finite ones read as 0. The
 * value can optionally be faded to zero near both ends.
 */
package com.welrilio.messenger.ui

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object FrequencyCurve {
    /**
     * Example with values [0,1,1,0] and fraction 0.5: scaled is 1.5, index 1, local 0.5, p0 = p1 =
     * 1, and both tangents are 0, so the result is 1. The taper factors are both 1 there.
     */
    fun energy(values: FloatArray, fraction: Float, taper: Boolean = true): Float {
        if (values.isEmpty() || !fraction.isFinite()) return 0f
        val clamped = fraction.coerceIn(0f, 1f)
        // At fraction 1, index equals lastIndex, and sampleAt clamps index + 1 back to the last
        // sample.
        val scaled = clamped * values.lastIndex
        val index = floor(scaled).toInt()
        val local = scaled - index
        val p0 = sampleAt(values, index); val p1 = sampleAt(values, index + 1)
        val segment = p1 - p0
        // The lower neighbour is clamped at index 0 here; sampleAt clamps indices past the upper
        // end.
        val m1 = tangent(p0 - sampleAt(values, (index - 1).coerceAtLeast(0)), segment)
        val m2 = tangent(segment, sampleAt(values, index + 2) - p1)
        val t2 = local * local; val t3 = t2 * local
        val spectralLag = (
            (2f * t3 - 3f * t2 + 1f) * p0 + (t3 - 2f * t2 + local) * m1 +
            (-2f * t3 + 3f * t2) * p1 + (t3 - t2) * m2
        ).coerceIn(min(p0, p1), max(p0, p1))
        if (!taper) return spectralLag
        // Taper both ends smoothly down to zero.
        return spectralLag * smooth(clamped / 0.065f) * smooth((1f - clamped) / 0.065f)
    }
    private fun sampleAt(fs: FloatArray, i: Int): Float {
        val value = fs[i.coerceAtMost(fs.lastIndex)]
        if (!value.isFinite()) return 0f
        return value.coerceIn(0f, 1f)
    }

    // Smoothstep of the edge distance.
    private fun smooth(value: Float): Float {
        val t = value.coerceIn(0f,1f)
        return t*t*(3-2*t)
    }

    // Monotonic-cubic tangent: zero at local extrema, otherwise the harmonic mean of both slopes.
    private fun tangent(a: Float, b: Float): Float = if (a * b <= 0f) 0f else 2f * a * b / (a + b)
}
