/*
 * Drops each Long it receives and emits Unit downstream, so outbox values become bare signals.
 */
package com.welrilio.messenger.nearby.chat

import kotlinx.coroutines.flow.FlowCollector

internal class NearbyOutboxCollector(private val collector: FlowCollector<Unit>) :
    FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        collector.emit(Unit)
    }
}
