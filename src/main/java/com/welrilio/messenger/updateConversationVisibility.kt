/*
 * Reports conversation visibility to the chat view model unless social mode is on, in which case
 * it does nothing.
 */
package com.welrilio.messenger

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun updateConversationVisibility(
    activity: MainActivity,
    socialEnabled: State<Boolean>,
    showParticipants: MutableState<Boolean>,
    showConversations: MutableState<Boolean>,
    showAvatarChange: MutableState<Boolean>,
    showSettings: MutableState<Boolean>
): Unit = if (socialEnabled.value) {
    Unit
} else {
    // The conversation counts as visible only when none of the four panels is shown, so an open
    // settings panel alone makes it false.
    activity.chatViewModel.setConversationVisible(
        !showParticipants.value &&
            !showConversations.value &&
            !showAvatarChange.value &&
            !showSettings.value
    )
}
