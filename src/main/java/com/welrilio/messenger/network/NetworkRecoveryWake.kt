/*
 * Wakes retry loops early after connectivity recovers: callers read revision, recovered() bumps
 * it, and pause() sleeps until the revision differs or the delay ends.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class NetworkRecoveryWake {
    private val revisions = MutableStateFlow(0L)

    val revision: Long
        get() = revisions.value

    @Synchronized
    fun recovered() {
        revisions.value += 1L
    }

    // Returns true if a recovery happened while waiting; HTTP failures wait out the full delay instead.
    suspend fun pause(observed: Long, delayMillis: Long, error: Exception? = null): Boolean {
        require(delayMillis > 0)
        val transport = (error as? TransportException)
            ?.takeIf { transport -> transport.httpStatus != null }
            ?: return withTimeoutOrNull(delayMillis) { revisions.first { it != observed } } != null
        // An enforced retryAfterMillis longer than delayMillis lengthens the sleep.
        val retryAfterFloorMillis =
            (if (transport.retryAfterEnforced) transport.retryAfterMillis else null) ?: 0L
        delay(maxOf(delayMillis, retryAfterFloorMillis))
        return false
    }
}
