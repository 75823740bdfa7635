/*
 * Computes how long a caller must wait before the next peer read. `requested` marks a read as done
 * and is only allowed once that wait has reached zero.
 */
package com.welrilio.messenger.nearby.reticulum

/** Rate-limits peer reads against a non-decreasing clock. */
internal class PeerReadSchedule {
    private var lastRead: Long? = null
    private var changed = false
    private var lastClock = -1L

    fun delayMillis(nowMs: Long, peerChanged: Boolean = false): Long {
        require(nowMs >= 0 && nowMs >= lastClock)
        lastClock = nowMs
        // A peer change stays pending until the next read and shortens the interval to 250 ms.
        changed = changed || peerChanged
        val at = lastRead ?: return 0
        val interval = if (changed) CHANGE_MS else SOCKET_MS
        // With a read at 1,000 and a change reported at 1,100, the delay is 250 − 100 = 150.
        return (interval - (nowMs - at)).coerceAtLeast(0)
    }

    fun requested(nowMs: Long) {
        check(delayMillis(nowMs) == 0L)
        lastRead = nowMs
        changed = false
    }

    private companion object {
        const val SOCKET_MS = 1_000L
        const val CHANGE_MS = 250L
    }
}
