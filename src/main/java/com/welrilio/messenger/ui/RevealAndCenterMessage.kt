/*
 * Scrolls the chat to a message by client id and highlights it. If the message is not loaded, the
 * view model reveals it first. The message is then centered, leaving space given by the padding's
 * before value.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal suspend fun revealAndCenterMessage(
    viewModel: ChatViewModel,
    target: String,
    listState: LazyListState,
    targetViewportPadding: ChatTargetPadding,
    currentMessages: State<List<Message>>,
    highlightedMessageId: MutableState<String?>
) {
    // Only a target missing from the loaded messages is revealed first.
    if (currentMessages.value.none { it.clientId == target }) {
        viewModel.revealMessage(target)
        // Waiting one frame gives the revealed messages a chance to appear in currentMessages
        // before the lookup below.
        withFrameNanos {}
    }
    val targetIndex = currentMessages.value.indexOfFirst { candidate ->
        candidate.clientId == target
    }
    // A target that is still absent after revealing gets no scroll and no highlight.
    if (targetIndex >= 0) {
        // List items sit one past their message index, so message 0 is list item 1.
        val listItemIndex = targetIndex + 1
        listState.centerMessage(listItemIndex, target, targetViewportPadding.before)
        highlightedMessageId.value = target
    }
}
