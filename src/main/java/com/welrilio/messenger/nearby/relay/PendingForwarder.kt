/*
 * Forwards every outbox emission as a Unit signal into the pending channel until the collection is
 * cancelled.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyChanges
import kotlinx.coroutines.channels.Channel

internal class PendingForwarder(private val pending: Channel<Unit>) {
    suspend fun run(): Unit = NearbyChanges.outbox.collect(PendingCollector(pending))
}
