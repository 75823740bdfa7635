/*
 * Turns each outbox value into a Unit signal. trySend never suspends, so a signal is silently lost
 * if the channel is full or closed.
 */
package com.welrilio.messenger.nearby.relay

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class PendingCollector(private val pending: Channel<Unit>) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        pending.trySend(Unit)
    }
}
