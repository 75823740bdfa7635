package com.welrilio.messenger.nearby

/**
 * One timer bounds all attempts; its expiry does not depend on how many
 * attempts or pauses happen.
 */
class NearbyWaitPolicy(private val started: Long) {
    companion object {
        const val WINDOW = 10 * 60_000L

        /**
         * An unknown or out-of-range battery level denies; otherwise the device must be charging
         * or above 20%.
         */
        fun powerAllows(battery: Int?, charging: Boolean, powerSave: Boolean) =
            !powerSave && battery != null && battery in 0..100 && (charging || battery > 20)
    }

    private var stopped = false
    private var attempts = 0
    private var inFlight = false
    private var earliest = started

    /** Remaining time of the window, or 0 once stopped, expired or before the start. */
    fun remaining(now: Long): Long =
        if (now < started || stopped) 0L else (WINDOW - (now - started)).coerceAtLeast(0L)

    /**
     * The checks short-circuit, so a refused call neither counts an attempt nor marks one in
     * flight.
     */
    fun begin(now: Long, battery: Int?, charging: Boolean, powerSave: Boolean): Boolean =
        !inFlight &&
            remaining(now) != 0L &&
            attempts < 3 &&
            now >= earliest &&
            powerAllows(battery, charging, powerSave) &&
            run { attempts++; inFlight = true; true }

    /** Handshake timeout for the host; the third attempt gets a shorter one. */
    fun hostHandshakeMillis(): Long = if (attempts >= 3) 90_000L else 120_000L

    /**
     * Ends the running attempt and returns the pause before the next one, or null when
     * no attempt was running or no further attempt fits into the remaining window.
     */
    fun pauseAfterAttempt(now: Long, host: Boolean = false): Long? {
        if (!inFlight) return null
        inFlight = false
        // After the third attempt no pause is returned.
        if (attempts !in 1..2 || remaining(now) == 0L) return null
        // The host always pauses 30 s; the joiner pauses 20 s after the first attempt and 250 s
        // after the second.
        val delay = if (host) 30_000L else if (attempts == 1) 20_000L else 250_000L
        // The pause must end before the window does: with 60 s left, a 250 s pause gives null.
        if (remaining(now) <= delay) return null
        // Throws on overflow rather than wrapping.
        earliest = Math.addExact(now, delay)
        return delay
    }

    fun stop() { stopped = true }
}
