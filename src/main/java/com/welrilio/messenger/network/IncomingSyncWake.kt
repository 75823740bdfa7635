/*
 * A process-wide counter: changed bumps it, and a revision differing from one read earlier shows a
 * change occurred.
 */
package com.welrilio.messenger.network

import java.util.concurrent.atomic.AtomicLong

object IncomingSyncWake {
    private val revision = AtomicLong()

    fun revision(): Long = revision.get()

    fun changed() {
        revision.incrementAndGet()
    }
}
