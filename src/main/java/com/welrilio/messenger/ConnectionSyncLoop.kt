/*
 * Keeps the repository syncing while the scope is active. It syncs once at once, then repeatedly
 * waits and syncs again, with each wait chosen from the connection state, pending messages and
 * realtime health.
 */
package com.welrilio.messenger

import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.network.SyncCadence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ConnectionSyncLoop(
    private val model: ChatViewModel,
    private val scope: CoroutineScope,
) {
    suspend fun run(authenticated: Boolean) {
        // Unauthenticated callers get no sync at all.
        if (!authenticated) return
        model.repository.syncNow()
        while (scope.isActive) {
            // Rechecked on every pass, so the wait follows the latest state.
            val hasPending = model.messages.value.any { it.status == MessageStatus.PENDING }
            delay(SyncCadence.delayMillis(model.connectionState.value, hasPending, model.repository.realtimeHealthy()))
            model.repository.syncNow()
        }
    }
}
