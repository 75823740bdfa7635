/*
 * Passes picked media URIs for a conversation to the chat view model and records that conversation
 * as the requested one.
 */
package com.welrilio.messenger

import android.net.Uri

import com.welrilio.messenger.i18n.uiText

internal suspend fun chooseMediaForConversation(
    activity: MainActivity,
    uris: List<Uri>,
    conversation: String,
): Boolean {
    // A refusal throws IllegalStateException and skips the assignment below.
    check(activity.chatViewModel.chooseMedia(uris, conversation, activity.incomingMediaType)) {
        uiText(
            R.string.media_feedback_f76beb6c04c8,
            "Сначала отправь или закрой предыдущие вложения",
        )
    }
    activity.requestedConversationId = conversation
    return true
}
