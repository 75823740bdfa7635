/*
 * Suspending helper that emits one Unit into any Unit flow collector.
 */
package com.welrilio.messenger.nearby.chat

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.emitUnit() {
    emit(Unit)
}
