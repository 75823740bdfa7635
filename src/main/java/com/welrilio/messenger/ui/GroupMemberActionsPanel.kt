package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant

import org.json.JSONObject

/**
 * Body of one member's action dialog. Which actions appear depends on the viewer's owner and admin
 * flags and on the member's role and state. Each action closes the dialog before it acts.
 */
@Composable
internal fun ColumnScope.GroupMemberActionsPanel(member: Participant, onProfile: (Participant) -> Unit, own: String, owner: Boolean, busy: Boolean, onCommand: (String, JSONObject) -> Unit, chat: SocialConversation, admin: Boolean, expanded: MutableState<Boolean>) {
    GroupRoleLabel(member.role)
    ShumActionRow(uiText(R.string.copy_359497aff53e, "Профиль"), ShumIcons.Person, { expanded.value = false; onProfile(member) })
    // Only the owner can hand over ownership or change the admin role, and only for other active members
    if (member.deviceId!=own && owner && member.active) {
        val transferText = uiText(R.string.copy_fc620b24ae54, "Передать владение")
        val crown = ShumIcons.Crown
        // Ownership transfer stays disabled while busy is true.
        val transferEnabled = busy.not()
        val transferSupportingText = uiText(R.string.copy_a8517eaaf156, "Участник станет владельцем группы")
        ShumActionRow(transferText, crown, { expanded.value = false; confirmTransfer(chat, member, onCommand) }, transferSupportingText, transferEnabled)
        // The label follows the member's current role, so one row either grants or removes the admin role.
        val adminText = if (member.role=="admin") uiText(R.string.copy_a5200163ad8d, "Снять администратора") else uiText(R.string.copy_fb257dd5e7d9, "Назначить администратором")
        val shield = ShumIcons.Shield
        ShumActionRow(adminText, shield, { expanded.value = false; confirmRole(chat, member, onCommand) }, enabled = busy.not())
    }
    // Admins may remove other members except the owner; only the owner may remove admins
    if (member.deviceId!=own && admin && member.role!="owner" && (owner || member.role!="admin")) {
        // A faint divider sets the remove action apart from the rows above it.
        HorizontalDivider(color = numberInk.copy(alpha = 0.22f))
        val removeText = uiText(R.string.copy_53f319d45446, "Удалить из группы")
        val remove = ShumIcons.Remove
        val removeEnabled = busy.not()
        val removeSupportingText = uiText(R.string.copy_9b19671d4fc2, "Прежняя история у участника сохранится")
        ShumActionRow(removeText, remove, { expanded.value = false; confirmRemove(chat, member, onCommand) }, removeSupportingText, removeEnabled, true)
    }
}
