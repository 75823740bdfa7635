/*
 * Starts visible background notifications for the activity, but only when the activation state
 * currently reads true.
 */
package com.welrilio.messenger

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.notifications.BackgroundNotifications

internal suspend fun startNotificationsIfActivated(activity: MainActivity, activated: MutableState<Boolean>) {
    if (activated.value) {
        BackgroundNotifications.startVisible(activity)
    }
}
