/*
 * Suspends until one pending signal arrives, consumes it, then returns true.
 */
package com.welrilio.messenger.nearby.relay

import kotlinx.coroutines.channels.Channel

internal class PendingWaiter(private val pending: Channel<Unit>) {
    suspend fun await() = true.also { pending.receive() }
}
