/*
 * Process-wide change counter that changed() increments atomically and readers compare through
 * revision().
 */
package com.welrilio.messenger.network

import java.util.concurrent.atomic.AtomicLong

object OutgoingSyncWake {
    private val value = AtomicLong()
    fun revision(): Long = value.get()
    fun changed() { value.incrementAndGet() }
}
