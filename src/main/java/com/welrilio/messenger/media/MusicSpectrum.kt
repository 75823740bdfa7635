/*
 * Holds the latest spectrum frame shared between an audio processor and its readers, plus a count
 * of readers so producers can skip work when none observe. Each begin() issues a new token, and
 * publish or clear with an older token are ignored.
 */
package com.welrilio.messenger.media

import java.util.concurrent.atomic.AtomicInteger

internal object MusicSpectrum {
    private val observers = AtomicInteger()

    // Only the holder of the latest token from begin() may publish or clear.
    @Volatile
    private var owner = 0L

    @Volatile
    var snapshot = MusicSpectrumFrame()
        private set

    fun observe() {
        observers.incrementAndGet()
    }

    fun unobserve() {
        observers.decrementAndGet()
    }

    val observed: Boolean
        get() = observers.get() > 0

    /**
     * Also resets to the empty frame, so readers never see bands from before the new token.
     */
    @Synchronized
    fun begin(): Long {
        owner += 1L
        snapshot = MusicSpectrumFrame()
        return owner
    }

    @Synchronized
    fun publish(token: Long, bands: FloatArray, presentedAtMs: Long) {
        if (token == owner) snapshot = MusicSpectrumFrame(bands, presentedAtMs)
    }

    @Synchronized
    fun clear(token: Long) {
        if (token == owner) snapshot = MusicSpectrumFrame()
    }
}
