/*
 * Adapts observeDiscovery to a (String, Long, Int) callback and forwards each event unchanged to
 * the given connection.
 */
package com.welrilio.messenger.nearby.chat

internal class DiscoveryFinder1(private val receiver: NearbyChatConnection) : (String, Long, Int) -> Unit {
    override operator fun invoke(event: String, elapsed: Long, value: Int) {
        receiver.observeDiscovery(event, elapsed, value)
    }
}
