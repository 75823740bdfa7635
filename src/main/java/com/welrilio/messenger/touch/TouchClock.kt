package com.welrilio.messenger.touch

/**
 * Relates the peer's elapsed-time clock to ours from ping/pong pairs, keeping the sample with the
 * shortest round trip of the last eight, and judges whether a remote frame is still fresh.
 */
class TouchClock {
    private val samples = ArrayDeque<Pair<Long, Long>>()

    /** Round-trip time of the best recent sample, null until one pong arrived. */
    var rtt: Long? = null
        private set
    private var offset: Long? = null

    /** [sent] and [now] are ours, [remote] is the peer's clock when it answered. */
    fun observe(sent: Long, remote: Long, now: Long) {
        val roundTrip = now - sent
        if (roundTrip < 0) return
        samples.addLast(roundTrip to remote - (sent + roundTrip / 2))
        while (samples.size > 8) samples.removeFirst()
        val best = samples.minBy { it.first }
        rtt = best.first
        offset = best.second
    }

    /** A frame stamped [sent] by the peer is fresh when it is at most 300 ms old here. */
    fun fresh(sent: Long, now: Long): Boolean {
        val shift = offset ?: return true
        return now - (sent - shift) <= MAX_AGE_MS
    }

    private companion object {
        const val MAX_AGE_MS = 300L
    }
}
