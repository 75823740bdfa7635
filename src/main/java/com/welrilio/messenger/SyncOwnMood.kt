/*
 * Sends the mood (null allowed), saves the returned result under this device's id, then retries
 * sync.
 */
package com.welrilio.messenger

internal suspend fun MainActivity.syncOwnMood(mood: String?) {
    val result = inviteClient.updateMood(mood)
    chatViewModel.saveOwnMood(deviceIdentity.id, result)
    chatViewModel.retrySync()
}
