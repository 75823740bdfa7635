package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal class RevealAndCenterMessage(
    private val viewModel: ChatViewModel,
    private val target: String,
    private val listState: LazyListState,
    private val targetViewportPadding: ChatTargetPadding,
    currentMessagesState: State<List<Message>>,
    private val highlightedMessageId: MutableState<String?>,
) {
    private val currentMessages = currentMessagesState

    suspend operator fun invoke() {
        // A reveal is requested only when the target isn't loaded, and then one frame is awaited
        // so the list can update.
        if (currentMessages().none { it.clientId == target }) {
            viewModel.revealMessage(target)
            withFrameNanos(FrameTickAction)
        }
        // Re-read after the wait, because the earlier list may predate the reveal.
        val index = currentMessages().indexOfFirst { it.clientId == target }
        // If the target is still absent, nothing is centered or highlighted.
        if (index >= 0) {
            // The index is shifted by one, so the message at index 3 is passed as 4.
            listState.centerMessage(
                index + 1,
                target,
                targetViewportPadding.before,
            )
            highlightedMessageId.value = target
        }
    }

    private fun currentMessages(): List<Message> =
        currentMessages.value
}
