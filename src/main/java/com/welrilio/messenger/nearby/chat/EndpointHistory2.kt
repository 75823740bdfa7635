/*
 * Suspends while the connection's changedHistory callback runs, then returns.
 */
package com.welrilio.messenger.nearby.chat

internal suspend fun endpointHistory2(connection: NearbyChatConnection) {
    connection.changedHistory()
}
