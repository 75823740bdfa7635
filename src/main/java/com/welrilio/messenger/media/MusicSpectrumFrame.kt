/*
 * One published spectrum; the defaults, 24 zero bands at time 0, form the empty frame.
 */
package com.welrilio.messenger.media

internal data class MusicSpectrumFrame(
    val bands: FloatArray = FloatArray(24),
    val presentedAtMs: Long = 0L,
)
