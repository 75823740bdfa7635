/*
 * Prepares the transfer of group ownership to another member. It passes onCommand the localized
 * confirmation text and the "transfer" command for that member's device. Nothing is sent from
 * here. The menu offers this action only for members whose role is not "owner".
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import org.json.JSONObject

internal fun confirmTransfer(
    chat: SocialConversation,
    member: Participant,
    onCommand: (String, JSONObject) -> Unit
) {
    // The template's argument order is the reverse of confirmRemove: here {0} is the chat title
    // and {1} is the member's name.
    onCommand(
        uiText(
            R.string.copy_fd27092ed8a8,
            "\u041f\u0435\u0440\u0435\u0434\u0430\u0442\u044c \u0433\u0440\u0443\u043f\u043f\u0443 \u00ab{0}\u00bb \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0443 {1}? \u041e\u043d \u0441\u043c\u043e\u0436\u0435\u0442 \u043d\u0430\u0437\u043d\u0430\u0447\u0430\u0442\u044c \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u043e\u0432 \u0438 \u0437\u0430\u043a\u0440\u044b\u0442\u044c \u0433\u0440\u0443\u043f\u043f\u0443. \u0422\u044b \u0441\u0442\u0430\u043d\u0435\u0448\u044c \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440\u043e\u043c.",
            chat.title,
            member.displayName
        ),
        groupCommand(chat, "transfer").put("targetDeviceId", member.deviceId)
    )
}
