/*
 * Reveals a message by its client id, then scrolls the chat list so that message is centered and
 * highlighted. It stops early if the conversation or the device changed meanwhile.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal suspend fun revealMessageAndCenter(
    viewModel: ChatViewModel,
    target: String,
    ownDeviceId: String,
    listState: LazyListState,
    targetViewportPadding: ChatTargetPadding,
    bookmarks: MessageBookmarksState,
    currentBookmarkConversation: State<String?>,
    conversationId: State<String>,
    currentBookmarkOwner: State<String?>,
    currentMessages: State<List<Message>>,
    highlightedMessageId: MutableState<String?>,
) {
    viewModel.revealMessage(target)
    // Suspends until the next frame, so the list and bookmark state read below come after
    // revealMessage was called.
    withFrameNanos { }
    // Gives up if the bookmark state now belongs to another conversation or device, for example
    // because the user switched chats during the frame wait.
    if (
        currentBookmarkConversation.value != conversationId.value ||
        currentBookmarkOwner.value != ownDeviceId
    ) {
        return
    }
    val index = currentMessages.value.indexOfFirst { it.clientId == target }
    // The target is not in the loaded list yet, so the bookmarks are reloaded and no centering
    // happens this time.
    if (index < 0) {
        bookmarks.reload()
        return
    }
    // List items are one ahead of message indexes, so the message at index 0 is centered as item
    // 1.
    listState.centerMessage(index + 1, target, targetViewportPadding.before)
    highlightedMessageId.value = target
}
