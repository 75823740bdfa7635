/*
 * Forwards the stop action to stop() on the receiver, adding nothing.
 */
package com.welrilio.messenger.nearby.chat

private fun NearbySealedUi.stopAction() {
    stop()
}
