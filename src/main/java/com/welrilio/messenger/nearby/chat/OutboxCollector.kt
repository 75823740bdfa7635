/*
 * Treats each emitted value purely as a signal and calls changed() to wake the pump.
 */
package com.welrilio.messenger.nearby.chat

import kotlinx.coroutines.flow.FlowCollector

internal class OutboxCollector(private val connection: NearbyChatConnection) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        connection.changed()
    }
}
