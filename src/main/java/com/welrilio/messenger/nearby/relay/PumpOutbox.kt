/*
 * Forwards every outbox change into a wake channel so the encounter loop can stop waiting early.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyChanges
import kotlinx.coroutines.channels.Channel

internal suspend fun pumpOutbox(pending: Channel<Unit>) {
    // trySend never suspends; on the conflated channel, extra signals merge into one pending wake.
    NearbyChanges.outbox.collect { pending.trySend(Unit) }
}
