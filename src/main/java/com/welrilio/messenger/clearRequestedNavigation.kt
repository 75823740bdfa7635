/*
 * Closes the settings and avatar-change panels while the activity holds a contacts request or a
 * requested conversation id, and otherwise leaves both states unchanged.
 */
package com.welrilio.messenger

import androidx.compose.runtime.MutableState

internal fun clearRequestedNavigation(
    activity: MainActivity,
    showSettings: MutableState<Boolean>,
    showAvatarChange: MutableState<Boolean>
): Unit = if (activity.requestedContacts || activity.requestedConversationId != null) {
    showSettings.value = false
    showAvatarChange.value = false
} else {
    Unit
}
