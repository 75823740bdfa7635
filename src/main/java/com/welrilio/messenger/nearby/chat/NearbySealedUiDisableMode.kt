/*
 * Suspends while mode.disable runs for the given owner.
 */
package com.welrilio.messenger.nearby.chat

private suspend fun NearbySealedUi.disableMode(owner: String) {
    mode.disable(owner)
}
