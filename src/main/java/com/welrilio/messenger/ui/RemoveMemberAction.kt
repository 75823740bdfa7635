/*
 * Asks for confirmation before removing a member from the group. It pairs localized text naming
 * the member ({0}) and the chat title ({1}) with the group "remove" command, and passes both to
 * onCommand.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import org.json.JSONObject

internal fun confirmRemove(
    chat: SocialConversation,
    member: Participant,
    onCommand: (String, JSONObject) -> Unit
) {
    onCommand(
        uiText(
            R.string.copy_48f6dbf197ff,
            "\u0423\u0434\u0430\u043b\u0438\u0442\u044c {0} \u0438\u0437 \u00ab{1}\u00bb? \u0423\u0436\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430\u044f \u0435\u043c\u0443 \u0438\u0441\u0442\u043e\u0440\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u0441\u044f.",
            member.displayName,
            chat.title
        ),
        groupCommand(chat, "remove").put("targetDeviceId", member.deviceId)
    )
}
