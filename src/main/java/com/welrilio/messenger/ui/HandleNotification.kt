/*
 * When a notification asked for contacts, navigates to the chats then contacts stack, retries
 * sync, and only then reports the notification handled.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import kotlinx.coroutines.channels.Channel

internal fun handleNotification(requestedContacts: Boolean, viewModel: ChatViewModel, onNotificationHandled: () -> Unit, navigation: Channel<List<String>>) {
    if (requestedContacts) {
        moveTo(navigation, listOf("chats", "contacts"))
        viewModel.retrySync()
        onNotificationHandled()
    }
}
