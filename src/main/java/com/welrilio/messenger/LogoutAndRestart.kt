/*
 * Logs the account out and restarts the activity. It refuses while a live call or a touch session
 * exists. If leaving fails but storage reports a logout under way, the activity is recreated
 * instead of the failure being rethrown. On success, calls and touch notices are dismissed, sync
 * is cancelled, notifications are cleared and a fresh task is started.
 */
package com.welrilio.messenger

import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.SyncScheduler

internal suspend fun logoutAndRestart(activity: MainActivity) {
    val call = activity.audioCalls.state.value
    val touch = activity.touchSessions.state.value
    check(call?.live != true && touch == null) {
        uiText(R.string.copy_7c2e93395ca9, "Сначала заверши звонок или касание").toString()
    }
    try {
        AccountLogout(activity.applicationContext).leave()
    } catch (failure: Exception) {
        val loggingOut = runCatching { AccountStorage.loggingOut(activity.applicationContext) }
        // Rethrow only when storage confirms no logout is in progress; a failed read counts as in progress.
        if (!loggingOut.getOrDefault(true)) throw failure
        activity.recreate()
        return
    }
    activity.audioCalls.dismiss()
    activity.touchSessions.visible(false)
    activity.touchSessions.dismissNotice()
    SyncScheduler.cancel(activity.applicationContext)
    NotificationManagerCompat.from(activity.applicationContext).cancelAll()
    // Clearing the task drops the current back stack, so the new instance starts alone.
    activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    activity.finish()
}
