package com.welrilio.messenger.ui

/**
 * Per-band magnitudes with an attack/release follower (fast rise, slow
 * settle — the meter "breathes" instead of strobing), held peaks with a slow
 * fall-back, and a small time ring of history rows receding in depth.
 *
 * No Android types; [step] takes an injected dt.
 */
class FrequencyLandscape(
    val bands: Int = 24,
    /** Receding history rows, nearest first. */
    val depth: Int = 6
) {
    val current = FloatArray(bands)
    val peaks = FloatArray(bands)
    /** history[0] is the most recent row. */
    val history: Array<FloatArray> = Array(depth) { FloatArray(bands) }

    private val peakHold = DoubleArray(bands)
    private var historyTime = 0.0

    /**
     * Advance one frame. Missing or non-finite [targets] values read as 0;
     * the rest are clamped into [0,1]. [dtMs] is the real elapsed time since
     * the last call, clamped into [0,100].
     */
    fun step(targets: FloatArray?, dtMs: Double) {
        val dt = (dtMs.takeIf { it.isFinite() } ?: 0.0).coerceIn(0.0, 100.0)
        for (i in 0 until bands) {
            val target = targets?.getOrNull(i)?.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 0f
            // Time-corrected one-pole follower: fast attack, slow release.
            val rate = 1 - Math.exp(-dt / if (target > current[i]) 8.0 else 100.0)
            current[i] += (target - current[i]) * rate.toFloat()
            // Snap to exactly zero so decay ends rather than approaching zero forever.
            if (current[i] < 1e-4f) current[i] = 0f

            if (current[i] >= peaks[i]) {
                peaks[i] = current[i]
                peakHold[i] = 180.0
            } else {
                // A null frame cancels the hold, so peaks start falling at once.
                peakHold[i] = if (targets == null) 0.0 else (peakHold[i] - dt).coerceAtLeast(0.0)
                if (peakHold[i] == 0.0) {
                    // Falls 1/1100 per ms (full scale in 1.1 s) and never drops below the live
                    // level.
                    peaks[i] = (peaks[i] - (dt / 1100.0).toFloat()).coerceAtLeast(current[i])
                }
            }
        }

        historyTime += dt
        // Advance the ring at a fixed 70 ms pace, independent of frame rate.
        while (historyTime >= 70.0) {
            historyTime -= 70.0
            // Shift from the oldest end so each row is copied before it is overwritten.
            for (j in depth - 1 downTo 1) history[j - 1].copyInto(history[j])
            current.copyInto(history[0])
        }
    }

    /** True when every band, peak and history value has fully decayed. */
    val silent: Boolean
        get() {
            for (v in current) {
                if (!(v < 1e-3f)) return false
            }
            for (v in peaks) {
                if (!(v < 1e-3f)) return false
            }
            for (row in history) for (v in row) {
                if (!(v < 1e-3f)) return false
            }
            return true
        }

    fun clear() {
        current.fill(0f)
        peaks.fill(0f)
        peakHold.fill(0.0)
        for (row in history) row.fill(0f)
        historyTime = 0.0
    }
}
