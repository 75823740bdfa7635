/*
 * Sends a navigation request to the chats list when the open conversation disappears.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.State

import com.welrilio.messenger.data.SocialConversation

import kotlinx.coroutines.channels.Channel

internal fun navigateToChatsIfDone(
    screen: String,
    chats: List<SocialConversation>,
    currentId: State<String>,
    navigation: Channel<List<String>>
) {
    if (screen != "chat" && screen != "details") return
    // Stops unless a chat with the current id is hidden or locally deleted; an unmatched id stops
    // too.
    if (chats.none { it.conversationId == currentId.value && (it.hidden || it.locallyDeleted) }) return
    moveTo(navigation, listOf("chats"))
}
