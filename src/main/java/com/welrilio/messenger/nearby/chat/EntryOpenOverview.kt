/*
 * Wraps a NearbySealedUi as a no-argument callback that opens its overview.
 */
package com.welrilio.messenger.nearby.chat

internal class EntryOpenOverview(private val receiver: NearbySealedUi) : () -> Unit {
    override fun invoke() {
        receiver.openOverview()
    }
}
