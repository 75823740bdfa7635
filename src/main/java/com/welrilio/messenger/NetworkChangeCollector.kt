/*
 * Passes each emitted boolean straight to the repository's networkChanged, one call per emission.
 */
package com.welrilio.messenger

import com.welrilio.messenger.data.ChatRepository
import kotlinx.coroutines.flow.FlowCollector

internal class NetworkChangeCollector(
    private val repository: ChatRepository,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = repository.networkChanged(value)
}
