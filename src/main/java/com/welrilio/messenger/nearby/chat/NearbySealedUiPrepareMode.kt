/*
 * Suspends while mode.prepare runs with the given chat and owner.
 */
package com.welrilio.messenger.nearby.chat

private suspend fun NearbySealedUi.prepareMode(chat: String, owner: String) {
    mode.prepare(chat, owner)
}
