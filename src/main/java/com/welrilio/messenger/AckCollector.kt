/*
 * Forwards each emitted pair to the repository's messageAcknowledged, passing the string first and
 * the long second.
 */
package com.welrilio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class AckCollector(
    private val model: ChatViewModel,
) : FlowCollector<Pair<String, Long>> {
    override suspend fun emit(value: Pair<String, Long>) {
        model.repository.messageAcknowledged(value.first, value.second)
    }
}
