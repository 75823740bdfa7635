package com.welrilio.messenger.ui

import com.welrilio.messenger.data.Message

/**
 * Pins the reader's place to an actual message rather than to a list index.
 */
data class ChatHistoryAnchor(
    val messageId: String,
    val offset: Int,
) {
    /** Null once that message has left [messages] entirely. */
    fun resolveIndex(messages: List<Message>): Int? =
        messages.indexOfFirst { it.clientId == messageId }.takeIf { it >= 0 }
}
