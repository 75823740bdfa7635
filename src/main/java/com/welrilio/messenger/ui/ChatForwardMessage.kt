/*
 * Sends one message on to a target id through the view model and returns the view model's Boolean
 * result.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal suspend fun forwardMessageTo(
    viewModel: ChatViewModel,
    message: Message,
    targetId: String,
): Boolean = viewModel.forwardMessage(message, targetId)
