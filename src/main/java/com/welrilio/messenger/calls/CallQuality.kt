/*
 * Maps measured packet loss and round-trip time to a quality tier with an audio bitrate and an
 * optional warning label. POOR is checked first, so the worse metric wins: loss 0.05 with RTT 0.2
 * s gives LIMITED at 24 kbps.
 */
package com.welrilio.messenger.calls

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/** Audio bitrate and user-facing label for the measured network quality of a call. */
enum class CallQuality(val bitrate: Int, private val labelText: () -> String?) {
    GOOD(32_000, { null }),
    LIMITED(24_000, { uiText(R.string.copy_28f99c2f0a76, "Нестабильная сеть") }),
    POOR(16_000, { uiText(R.string.copy_6cd87d1066ef, "Слабая сеть · экономим трафик") });

    val label: String?
        get() = labelText()

    companion object {
        fun measured(loss: Double, roundTripSeconds: Double): CallQuality = when {
            loss >= .10 || roundTripSeconds >= .8 -> POOR
            loss >= .03 || roundTripSeconds >= .35 -> LIMITED
            else -> GOOD
        }
    }
}
