package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.network.Participant

import org.json.JSONObject

/**
 * Lazy-list item for the member at an index: a row and, when expanded, an actions dialog.
 */
class MemberItem(private val items: List<Participant>,private val onProfile: (Participant) -> Unit,private val own: String,private val owner: Boolean,private val busy: Boolean,private val onCommand: (String, JSONObject) -> Unit,private val chat: SocialConversation,private val admin: Boolean) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
var dirty = changedFlags
// Scope is compared only when the caller has not already reported its state.
if (changedFlags and 6 == 0) {
   dirty = dirty or (if (composer.changed(scope)) 4 else 2)
}
// Index is handled the same way: 32 marks it changed and 16 unchanged.
if (changedFlags and 0x30 == 0) {
   dirty = dirty or (if (composer.changed(index)) 32 else 16)
}
if(composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
 if(isTraceInProgress()) {
   traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
}
val participant = items[index]
composer.startReplaceGroup(-245273002)
// Whether the member's action dialog is shown
var expandedState = composer.rememberedValue()
// Created once and then kept across recompositions of this item.
if (expandedState === Composer.Empty) {
   expandedState = mutableStateOf(false)
   composer.updateRememberedValue(expandedState)
}
val expanded = expandedState as MutableState<Boolean>
// The tag carries the deviceId so each member row can be found on its own.
ChatInfoSection(Modifier.testTag("group-member-" + participant.deviceId),
rememberComposableLambda(-1738203622, true, GroupMemberRow(participant, onProfile, own, expanded), composer, 54), composer, 48, 0)
if (expanded.value) {
   composer.startReplaceGroup(
1516144054
)
val title = participant.displayName
var closeDialog = composer.rememberedValue()
// Captures only expanded, which is itself remembered, so it is built once.
if (closeDialog === Composer.Empty) {
   closeDialog = CloseMemberDialog(expanded)
   composer.updateRememberedValue(closeDialog)
}
// The panel shares the same expanded state as the row and the dialog.
val content = rememberComposableLambda(-1535164797, true, GroupMemberActionsPanel(participant, onProfile, own, owner, busy, onCommand, chat, admin, expanded), composer, 54)
ShumPanelDialog(title, closeDialog as () -> Unit, ShumIcons.Person, false, "group-member-actions",  content, composer, 221616, 8)
} else {
   composer.startReplaceGroup(
-255098267
)
}
// Closes the branch group, then the group opened after reading the participant.
composer.endReplaceGroup()
composer.endReplaceGroup()
if(isTraceInProgress()) {
   traceEventEnd()
}
} else {
   composer.skipToGroupEnd()
}
}
}
