/*
 * Collector that ignores each emitted value and refreshes the ui with its fixed token.
 */
package com.welrilio.messenger.nearby.chat

import kotlinx.coroutines.flow.FlowCollector

internal class RenderRefreshCollector(private val ui: NearbySealedUi, private val token: Long) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        ui.refresh(token)
    }
}
