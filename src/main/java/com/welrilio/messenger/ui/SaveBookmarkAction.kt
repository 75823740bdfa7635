/*
 * Calls save with the message's clientId, passing true only when no bookmarked message already has
 * that clientId.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message

internal class SaveBookmarkAction(
    private val bookmarks: MessageBookmarksState,
    private val message: Message
) : (() -> Unit) {
    override fun invoke() {
        bookmarks.save(message.clientId, bookmarks.messages.none { it.clientId == message.clientId })
    }
}
