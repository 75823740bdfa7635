/*
 * Asks the view model to sync again only while a conversation is requested.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel

internal fun retryRequestedSync(requestedConversationId: String?, viewModel: ChatViewModel) {
    if (requestedConversationId != null) viewModel.retrySync()
}
