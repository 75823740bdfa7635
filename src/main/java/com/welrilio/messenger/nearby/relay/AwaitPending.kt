/*
 * Suspends until the channel delivers a wake signal, then reports true.
 */
package com.welrilio.messenger.nearby.relay

import kotlinx.coroutines.channels.Channel

internal suspend fun awaitPending(pending: Channel<Unit>): Boolean {
    pending.receive()
    return true
}
