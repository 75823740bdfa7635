/*
 * Polls every 200 ms until authentication completes, throwing IllegalStateException if the
 * connection stops first.
 */
package com.welrilio.messenger.nearby.chat

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun authWait(
    authenticated: CompletableDeferred<Unit>,
    connection: NearbyChatConnection,
) {
    while (!authenticated.isCompleted) {
        check(!connection.stopped.get())
        delay(200)
    }
}
