/*
 * Retries sending one message by passing it to the view model.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal class RetryMessageAction(
    private val viewModel: ChatViewModel,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // Each call retries the same message.
        viewModel.retryMessage(message)
    }
}
