/*
 * Turns decoded audio peaks into a short list of 0 to 100 levels and into a waveform outline.
 * PcmPeaks keeps the loudest sample of each fixed time window. finish turns those windows into
 * levels and shrinks them with compact. trace maps the levels to x/y points with x in [0, 1] and y
 * in [-1, 1].
 */
package com.welrilio.messenger.media

import kotlin.math.sqrt

internal object VoiceEnvelope {
    internal const val PEAKS = 64
    internal const val WINDOW_US = 10_000L
    internal const val MAX_US = 301_500_000L
    internal class PcmPeaks {
        /**
         * There is one slot per window up to MAX_US, which makes 30151 slots; the check on
         * frameEndUs in add keeps every index inside the array.
         */
        private val peaks = FloatArray((MAX_US / WINDOW_US).toInt() + 1)
        private var endUs = 0L
        fun add(absolutePeak: Float, timeUs: Long, frameEndUs: Long) {
            require(absolutePeak.isFinite() && timeUs >= 0 && frameEndUs > timeUs && frameEndUs <= MAX_US)
            val index = (timeUs / WINDOW_US).toInt()
            // Several frames that fall in one window keep only the loudest, clamped peak.
            peaks[index] = maxOf(peaks[index], absolutePeak.coerceIn(0f, 1f))
            endUs = maxOf(endUs, frameEndUs)
        }
        fun finish(): List<Int> {
            require(endUs > 0)
            // This rounds up so a partial last window counts: an endUs of 25_000 gives 3 windows.
            // The square root lifts quiet peaks, so 0.25 becomes 50.
            val count = ((endUs + WINDOW_US - 1) / WINDOW_US).toInt()
            return compact(List(count) { index ->
                (sqrt(peaks[index].toDouble()) * 100).toInt().coerceIn(0, 100)
            })
        }
        fun clear() {
            peaks.fill(0f)
            endUs = 0
        }
    }
    fun compact(samples: List<Int>, limit: Int = PEAKS): List<Int> {
        require(limit > 0)
        if (samples.size <= limit) return samples.map { it.coerceIn(0, 100) }
        return List(limit) { index ->
            val start = samples.size * index / limit
            // Samples are split into limit ranges of nearly equal size, and each range keeps its
            // maximum; 100 samples into 64 gives the ranges [0,1), [1,3) and so on.
            val end = samples.size * (index + 1) / limit
            (start until end).maxOfOrNull { samples[it].coerceIn(0, 100) } ?: 0
        }
    }
    /**
     * This is true for fewer than two samples or a flat list such as [50, 50, 51].
     */
    fun needsRepair(samples: List<Int>): Boolean =
        samples.size < 2 || (samples.maxOrNull() ?: 0) - (samples.minOrNull() ?: 0) <= 1
    // Points as x/y pairs: starts at (0, 0), ends at (1, 0), with an upper and a lower point per peak.
    fun trace(samples: List<Int>): FloatArray {
        val points = compact(samples)
        if (points.isEmpty()) return floatArrayOf(0f, 0f, 1f, 0f)
        val result = FloatArray((points.size * 2 + 2) * 2)
        points.forEachIndexed { index, level ->
            val offset = (index * 2 + 1) * 2
            // With 2 levels, the x values are 0.125, 0.375, 0.625 and 0.875, and the last y stays
            // 0.
            result[offset] = (index + 0.25f) / points.size
            result[offset + 1] = level / 100f
            result[offset + 2] = (index + 0.75f) / points.size
            result[offset + 3] = -level / 100f
        }
        result[result.size - 2] = 1f
        return result
    }
    /**
     * NaN and infinite values give null; other values are clamped to [0, 1].
     */
    fun fraction(value: Float): Float? =
        value.takeIf(Float::isFinite)?.coerceIn(0f, 1f)
}
