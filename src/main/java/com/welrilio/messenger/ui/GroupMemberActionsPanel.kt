package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant

import org.json.JSONObject

/**
 * Body of one member's action dialog. Which actions appear depends on the viewer's owner and admin
 * flags and on the member's role and state.
 */
internal class GroupMemberActionsPanel(private val member: Participant,private val onProfile: (Participant) -> Unit,private val own: String,private val owner: Boolean,private val busy: Boolean,private val onCommand: (String, JSONObject) -> Unit,private val chat: SocialConversation,private val admin: Boolean,private val expanded: MutableState<Boolean>) : Function3<ColumnScope, Composer, Int, Unit> {
override fun invoke(scope: ColumnScope, composer: Composer, changedFlags: Int) {
// Runs the body only when the flags allow a change. Otherwise the previous output is kept.
if (composer.shouldExecute(changedFlags and 17 != 16, changedFlags and 1)) {
if (isTraceInProgress()) {
   traceEventStart(-1535164797, changedFlags, -1, "com.welrilio.messenger.ui.GroupDetails.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GroupScreens.kt:164)")
}
GroupRoleLabel(member.role, null, composer, 0, 2)
// Each callback is rebuilt only when a captured input changes, so the row receives the same lambda
// across recompositions.
val profileChanged = composer.changed(onProfile) or composer.changed(member)
var openProfile = composer.rememberedValue()
if (profileChanged || openProfile === Composer.Empty) {
   openProfile = OpenProfile(onProfile, member, expanded)
   composer.updateRememberedValue(openProfile)
}
ShumActionRow(uiText(R.string.copy_359497aff53e, "Профиль"), ShumIcons.Person, openProfile as () -> Unit, null, false, false, null, null, composer, 48, 248)
// Only the owner can hand over ownership or change the admin role, and only for other active members
if (member.deviceId!=own && owner && member.active) {
composer.startReplaceGroup(
-1282432893
)
val transferText = uiText(R.string.copy_fc620b24ae54, "Передать владение")
val crown = ShumIcons.Crown
// Ownership transfer stays disabled while busy is true.
val transferEnabled = busy.not()
val transferSupportingText = uiText(R.string.copy_a8517eaaf156, "Участник станет владельцем группы")
val transferChanged = composer.changed(onCommand) or composer.changed(chat) or composer.changed(member)
var transferOwnership = composer.rememberedValue()
if (transferChanged || transferOwnership === Composer.Empty) {
   transferOwnership = TransferOwnership(onCommand, chat, member, expanded)
   composer.updateRememberedValue(transferOwnership)
}
ShumActionRow(transferText, crown, transferOwnership as () -> Unit, transferSupportingText, transferEnabled,
false, null, null, composer, 48, 224)
// The label follows the member's current role, so one row either grants or removes the admin role.
val adminText = if (member.role=="admin") uiText(R.string.copy_a5200163ad8d, "Снять администратора") else uiText(R.string.copy_fb257dd5e7d9, "Назначить администратором")
val shield = ShumIcons.Shield
val adminChanged = composer.changed(member) or composer.changed(onCommand) or composer.changed(chat)
var toggleAdmin = composer.rememberedValue()
if (adminChanged || toggleAdmin === Composer.Empty) {
   toggleAdmin = ToggleAdmin(member, onCommand, chat, expanded)
   composer.updateRememberedValue(toggleAdmin)
}
ShumActionRow(adminText, shield, toggleAdmin as () -> Unit, null, busy.not(),
false, null, null, composer, 48, 232)
} else {
// An empty group in the other branch keeps groups balanced, so one endReplaceGroup closes either
// branch.
composer.startReplaceGroup(-1293654273)
}
composer.endReplaceGroup()
// Admins may remove other members except the owner; only the owner may remove admins
if (member.deviceId!=own && admin && member.role!="owner" && (owner || member.role!="admin")) {
composer.startReplaceGroup(
-1281179005
)
// A faint divider sets the remove action apart from the rows above it.
HorizontalDivider(modifier = null, thickness = 0.0f, color = numberInk.copy(alpha = 0.22f), composer, 0, 3)
val removeText = uiText(R.string.copy_53f319d45446, "Удалить из группы")
val remove = ShumIcons.Remove
val removeEnabled = busy.not()
val removeSupportingText = uiText(R.string.copy_9b19671d4fc2, "Прежняя история у участника сохранится")
val removeChanged = composer.changed(onCommand) or composer.changed(member) or composer.changed(chat)
var removeMember = composer.rememberedValue()
if (removeChanged || removeMember === Composer.Empty) {
   removeMember = RemoveMember(onCommand, member, chat, expanded)
   composer.updateRememberedValue(removeMember)
}
ShumActionRow(removeText, remove, removeMember as () -> Unit, removeSupportingText, removeEnabled,
true, null, null, composer, 196656, 192)
} else {
// An empty group keeps the single endReplaceGroup below valid when removal is not allowed.
composer.startReplaceGroup(-1293654273)
}
composer.endReplaceGroup()
if (isTraceInProgress()) {
   traceEventEnd()
}
} else {
composer.skipToGroupEnd()
}

}
}
