/*
 * Runs the notification conversation-title refresh on the IO dispatcher, suspending the caller
 * until it finishes.
 */
package com.welrilio.messenger.ui

import android.content.Context

import com.welrilio.messenger.notifications.NotificationHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshConversationTitlesOnIo(context: Context) {
    withContext(Dispatchers.IO) {
        NotificationHelper.refreshConversationTitles(context)
    }
}
