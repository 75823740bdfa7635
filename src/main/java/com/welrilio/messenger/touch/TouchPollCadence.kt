package com.welrilio.messenger.touch

/**
 * A null lastPoll is always due. With no session, a failed last poll shortens the wait from 20,000
 * to 5,000 ms. With a session, being disconnected or unhealthy means 700 ms.
 */
object TouchPollCadence {
    /**
     * Poll interval in milliseconds. While a session is active but not connected or its events
     * are unhealthy, keep it below one second; otherwise fall back to a slower, bounded interval.
     */
    fun interval(hasSession: Boolean, connected: Boolean, eventsHealthy: Boolean): Long =
        if (hasSession && (!connected || !eventsHealthy)) 700L
        else if (eventsHealthy) 20_000L
        else 5_000L

    /**
     * Whether the next poll is due. A failed last poll counts as unhealthy events.
     */
    fun due(
        now: Long,
        lastPoll: Long?,
        hasSession: Boolean,
        connected: Boolean,
        eventsHealthy: Boolean,
        lastPollSucceeded: Boolean,
    ): Boolean = lastPoll == null ||
        now - lastPoll >= interval(hasSession, connected, eventsHealthy && lastPollSucceeded)
}
