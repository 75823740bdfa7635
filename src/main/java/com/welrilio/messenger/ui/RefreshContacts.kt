package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import kotlinx.coroutines.delay

internal suspend fun refreshContacts(screen: String, viewModel: ChatViewModel) {
    if (screen != "contacts") return
    // Keeps polling for as long as the contacts screen is shown.
    while (true) {
        viewModel.refreshContactsIfVisible()
        // delay is cancellable, so the loop ends only when the calling coroutine is cancelled.
        delay(10000L)
    }
}
