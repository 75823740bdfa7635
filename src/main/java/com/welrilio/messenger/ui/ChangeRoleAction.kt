/*
 * Builds the confirmation text for flipping a member between admin and member, and passes it to
 * onCommand together with the group "role" command that targets that member's device.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import org.json.JSONObject

internal fun confirmRole(
    chat: SocialConversation,
    member: Participant,
    onCommand: (String, JSONObject) -> Unit
) {
    // The role toggles: "admin" becomes "member", and any other value, such as "member", becomes
    // "admin". The new role's label and description fill the template's {1} and {3}.
    val role = if (member.role == "admin") "member" else "admin"
    onCommand(
        uiText(
            R.string.copy_797f7b53226e,
            "{0} \u2192 {1} \u0432 \u00ab{2}\u00bb.\n\n{3}",
            member.displayName,
            groupRoleLabel(role),
            chat.title,
            groupRoleDescription(role)
        ),
        groupCommand(chat, "role")
            .put("targetDeviceId", member.deviceId)
            .put("role", role)
    )
}
