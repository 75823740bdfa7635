/*
 * For each radio change signal, checks whether the Wi-Fi Direct link is still connected and stops
 * the connection as LINK_LOST if it is not, treating a check error as lost; the loop ends when the
 * channel closes.
 */
package com.welrilio.messenger.nearby.chat

import com.welrilio.messenger.nearby.reticulum.WifiDirectSession
import kotlinx.coroutines.channels.Channel

internal suspend fun radioLinkWatch(
    radioChanges: Channel<Unit>,
    connection: NearbyChatConnection,
    session: WifiDirectSession,
    link: WifiDirectSession.Link,
) {
    for (ignored in radioChanges) {
        if (connection.stopped.get()) continue
        val available = runCatching {
            session.isConnected(link, connection.connected.value)
        }.getOrDefault(false)
        if (!available) connection.stop(NearbyChatConnection.End.LINK_LOST)
    }
}
