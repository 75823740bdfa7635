package com.welrilio.messenger.ui

import androidx.compose.runtime.State
import com.welrilio.messenger.ChatViewModel
import kotlinx.coroutines.delay

internal suspend fun markDisplayed(
    conversationViewModel: ChatViewModel,
    conversationId: State<String?>,
    clientIds: Set<String>,
) {
    if (clientIds.isNotEmpty()) {
        // Only report messages that stay on screen for a short while.
        delay(400)
        // The conversation id is read after the delay, so any change made during the wait is used.
        conversationViewModel.messagesDisplayed(conversationId.value ?: return, clientIds)
    }
}
