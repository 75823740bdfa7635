/*
 * Tells the view model that the conversation is visible only on the chat screen while no
 * navigation is under way.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.runtime.State
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.notifications.NotificationHelper

internal fun updateConversationVisibility(
    viewModel: ChatViewModel,
    screen: String,
    navigating: Boolean,
    context: Context,
    currentId: State<String>
) {
    val visible = screen == "chat" && !navigating
    viewModel.setConversationVisible(visible)
    // This check uses only the screen, so it also runs during navigation.
    if (screen == "chat") NotificationHelper.dismissConversation(context, currentId.value)
}
