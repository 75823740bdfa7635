/*
 * Tracks whether a change-feed poll has had a recent response, with only the lease from the latest
 * open allowed to record one. invalidate bumps the generation, so responses to requests started
 * earlier are ignored. healthy holds only while the last response is under 40 seconds old.
 */
package com.welrilio.messenger.network

import kotlinx.coroutines.delay

class ChangeFeedHealth {
    companion object {
        const val MAX_AGE_MILLIS = 40_000L
    }

    inner class Lease {
        fun requestStarted(): Long = synchronized(this@ChangeFeedHealth) { generation }

        fun received(now: Long, requestGeneration: Long) {
            synchronized(this@ChangeFeedHealth) {
                // A replaced lease, or a request started before an invalidate, cannot mark the
                // feed healthy.
                if (current !== this || generation != requestGeneration) return@synchronized
                responseAt = now
            }
        }

        suspend fun afterResponse(
            now: Long,
            requestGeneration: Long,
            cursorChanged: Boolean,
            elapsedMillis: Long
        ) {
            // A response that leaves the cursor unchanged within 1 second marks the feed
            // unavailable and backs off 5 seconds. Otherwise the response is recorded, with a 100
            // ms pause when nothing changed.
            if (!cursorChanged && elapsedMillis < 1_000L) {
                unavailable()
                delay(5_000L)
            } else {
                received(now, requestGeneration)
                if (!cursorChanged) delay(100L)
            }
        }

        fun unavailable() {
            synchronized(this@ChangeFeedHealth) {
                if (current === this) responseAt = null
            }
        }

        fun close() {
            synchronized(this@ChangeFeedHealth) {
                if (current !== this) return
                responseAt = null
                current = null
            }
        }
    }

    private var current: Lease? = null
    private var generation = 0L
    private var responseAt: Long? = null

    @Synchronized
    fun open(): Lease {
        return Lease().also {
            current = it
            responseAt = null
        }
    }

    @Synchronized
    fun healthy(now: Long): Boolean {
        val received = responseAt ?: return false
        // A response time later than now gives a negative difference, which counts as unhealthy.
        return now - received in 0L until MAX_AGE_MILLIS
    }

    @Synchronized
    fun invalidate() {
        responseAt = null
        generation++
    }
}
