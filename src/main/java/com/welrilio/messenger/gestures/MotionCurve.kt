/*
 * Computes cubic coefficients for every key interval once at construction, then evaluates them by
 * time into an array the caller supplies. Keys need at least two entries, strictly rising finite
 * times and finite value arrays of equal length. The value arrays are copied, so later edits to
 * the input leave the curve unchanged. With smoother set, sampling skips the coefficients and
 * blends the endpoints through a quintic easing.
 */
package com.welrilio.messenger.gestures

/// Shape-preserving cubic interpolation for the small numeric keyframe
/// curves used by gesture animations. Every interval keeps its sampled
/// component inside the surrounding endpoints, so compact keyframes do not
/// overshoot.
class MotionCurve(keys: List<Pair<Double, DoubleArray>>, private val smoother: Boolean = false) {
    private val times = keys.map(Pair<Double, DoubleArray>::first).toDoubleArray()
    private val values = keys.map { it.second.copyOf() }
    val dimensions = values.first().size
    private val coefficients: Array<Array<DoubleArray>>

    init {
        require(keys.size >= 2 && dimensions > 0)
        require(times.all(Double::isFinite))
        require(times.toList().zipWithNext().all { it.second > it.first })
        require(values.all { it.size == dimensions && it.all(Double::isFinite) })
        // Each entry holds a, b, c and d of a + b·t + c·t² + d·t³ over local t in 0..1. Slopes are
        // multiplied by the interval length to match that normalized time.
        coefficients = Array(times.size - 1) { interval ->
            Array(dimensions) { component ->
                val length = times[interval + 1] - times[interval]
                val start = values[interval][component]
                val finish = values[interval + 1][component]
                val startSlope = tangent(interval, component) * length
                val finishSlope = tangent(interval + 1, component) * length
                doubleArrayOf(
                    start,
                    startSlope,
                    -3 * start - 2 * startSlope + 3 * finish - finishSlope,
                    2 * start + startSlope - 2 * finish + finishSlope
                )
            }
        }
    }

    private fun tangent(index: Int, dimension: Int): Double {
        if (index == 0 || index == times.lastIndex) return 0.0
        val leftDuration = times[index] - times[index - 1]
        val rightDuration = times[index + 1] - times[index]
        val leftSlope = (values[index][dimension] - values[index - 1][dimension]) / leftDuration
        val rightSlope = (values[index + 1][dimension] - values[index][dimension]) / rightDuration
        // A sign change or a flat neighbouring segment gives a zero tangent, so the interval stays
        // between its endpoints.
        if (leftSlope * rightSlope <= 0) return 0.0
        val leftWeight = 2 * rightDuration + leftDuration
        val rightWeight = rightDuration + 2 * leftDuration
        // Example: with times 0, 1, 2 and values 0, 1, 3, both weights are 3, so the tangent is 6
        // / (3/1 + 3/2) ≈ 1.33.
        return (leftWeight + rightWeight) / (leftWeight / leftSlope + rightWeight / rightSlope)
    }

    fun sample(timeMs: Double, result: DoubleArray) {
        require(result.size == dimensions)
        if (timeMs <= times.first()) {
            values.first().copyInto(result)
            return
        }
        if (timeMs >= times.last()) {
            values.last().copyInto(result)
            return
        }
        // The early returns keep timeMs strictly inside the range, so a match always exists. A
        // time exactly on an interior key picks the interval ending there, with local 1.
        val interval = times.indices.first { times[it + 1] >= timeMs }
        val local = (timeMs - times[interval]) / (times[interval + 1] - times[interval])

        if (smoother) {
            // Computes 6t⁵ − 15t⁴ + 10t³, which maps 0 to 0, 0.5 to 0.5 and 1 to 1.
            val eased = local * local * local * (local * (local * 6 - 15) + 10)
            for (component in 0 until dimensions) {
                result[component] = values[interval][component] +
                    (values[interval + 1][component] - values[interval][component]) * eased
            }
            return
        }

        for (component in 0 until dimensions) {
            val curve = coefficients[interval][component]
            // Evaluates the cubic in Horner form. At local 1 the four coefficients sum to finish.
            result[component] = curve[0] + local * (curve[1] + local * (curve[2] + local * curve[3]))
        }
    }
}
