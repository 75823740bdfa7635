/*
 * On each emission, reloads repository data if the app is visible, ignoring load errors but
 * letting cancellation through.
 */
package com.welrilio.messenger

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class VisibilityLoadCollector(
    private val model: ChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (model.repository.isAppVisible()) {
            try {
                model.repository.load()
            } catch (e: CancellationException) {
                // Rethrown so cancellation still stops the collecting coroutine.
                throw e
            } catch (_: Exception) {
                // Load failures are ignored here.
            }
        }
    }
}
