/*
 * Renders one group member as a settings card, plus an actions dialog. One remembered expanded
 * flag is shared by the row content, the dialog's dismiss handler and GroupMemberActionsPanel,
 * whose actions each clear it.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.network.Participant

import org.json.JSONObject

@Composable
internal fun LazyItemScope.MemberItem(items: List<Participant>, index: Int, onProfile: (Participant) -> Unit, own: String, owner: Boolean, busy: Boolean, onCommand: (String, JSONObject) -> Unit, chat: SocialConversation, admin: Boolean) {
    // The index must lie within items, or this lookup throws.
    val participant = items[index]
    // Whether the member's action dialog is shown
    val expanded = remember { mutableStateOf(false) }
    // The tag joins "group-member-" with the device id, so each member's card gets its own tag.
    SettingsCard(Modifier.testTag("group-member-" + participant.deviceId)) { MemberRowContent(participant, own, expanded, onProfile) }
    if (expanded.value) {
        val title = participant.displayName
        ShumPanelDialog(title, { expanded.value = false }, ShumIcons.Person, testTag = "group-member-actions") {
            GroupMemberActionsPanel(participant, onProfile, own, owner, busy, onCommand, chat, admin, expanded)
        }
    }
}
