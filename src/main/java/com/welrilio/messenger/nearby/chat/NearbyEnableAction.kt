/*
 * Calls enableNearby on the receiver with no checks of its own.
 */
package com.welrilio.messenger.nearby.chat

private fun NearbySealedUi.enable() {
    enableNearby()
}
