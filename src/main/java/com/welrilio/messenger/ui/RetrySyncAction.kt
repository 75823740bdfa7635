/*
 * Wraps the view model's retrySync call as a no-argument action.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel

internal class RetrySyncAction(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.retrySync()
}
