/*
 * On each emission, forces a repository sync with true, but only while the app is visible.
 */
package com.welrilio.messenger

import kotlinx.coroutines.flow.FlowCollector

internal class ForegroundSyncCollector(
    private val model: ChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (model.repository.isAppVisible()) model.repository.syncNow(true)
    }
}
