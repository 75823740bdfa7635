/*
 * Suspends while mode.cancel runs for the given id and owner.
 */
package com.welrilio.messenger.nearby.chat

private suspend fun NearbySealedUi.cancelMode(id: String, owner: String) {
    mode.cancel(id, owner)
}
