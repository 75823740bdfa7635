/*
 * Publishes a counter that queued raises by one, retrying compare-and-set so that each concurrent
 * call is counted.
 */
package com.welrilio.messenger.nearby

import kotlinx.coroutines.flow.MutableStateFlow

object NearbyChanges {
    val outbox = MutableStateFlow(0L)

    fun queued() {
        do {
            val current = outbox.value
        } while (!outbox.compareAndSet(current, current + 1))
    }
}
