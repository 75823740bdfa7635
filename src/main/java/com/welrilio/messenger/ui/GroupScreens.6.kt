package com.welrilio.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText

// Chat info section of the group details screen: the avatar, the title, the role label and
// the edit controls. The states are owned by the group details screen.
@Composable
private fun GroupChatInfoContent(
    conversation: SocialConversation,
    canChangeAvatar: Boolean,
    isBusy: Boolean,
    canRename: Boolean,
    titleState: MutableState<String>,
    onSave: (String?, String?) -> Unit,
    avatarSheetOpen: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    avatarPickerOpen: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tap opens the avatar sheet even when canChangeAvatar is false.
            GroupAvatar(
                avatarId = conversation.avatarId,
                title = conversation.title,
                modifier = Modifier.size(112.dp).clickable { avatarSheetOpen.value = true }.testTag("group-details-avatar"),
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(conversation.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                if (conversation.role != null) {
                    GroupRoleLabel(conversation.role, uiText(R.string.copy_e895ca8ed2de, "Ты — "))
                }
            }
            // The toggle appears only if at least one edit is permitted, and it is disabled while
            // busy.
            if (canChangeAvatar || canRename) {
                IconButton(
                    onClick = { editing.value = !editing.value },
                    enabled = !isBusy,
                    modifier = Modifier.testTag("group-edit-profile"),
                ) {
                    Icon(
                        imageVector = ProfileIcons.Edit,
                        contentDescription = uiText(R.string.copy_6e83df284a76, "Редактировать"),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // The reason is shown only when sending is blocked and the chat is closed or the user has
        // no role.
        if (!conversation.canSend && (conversation.closed || conversation.role == null)) {
            Text(conversation.readOnlyReason)
        }
        // Each edit control needs both its permission and the editing toggle on.
        if (canChangeAvatar && editing.value) {
            ShumActionRow(
                title = uiText(R.string.copy_e3f64b7c1872, "Сменить аватар группы"),
                icon = ProfileIcons.Avatar,
                onClick = { avatarPickerOpen.value = true },
                enabled = !isBusy,
                testTag = "change-group-avatar",
            )
        }
        if (canRename && editing.value) {
            // Input is cut to 80 characters on every change, so pasted longer text is truncated
            // rather than rejected.
            OutlinedTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy,
                singleLine = true,
                label = { Text(uiText(R.string.copy_3331d7a69a9b, "Название группы")) },
            )
            // Saving needs a non-blank title whose trimmed form differs from the current one, so
            // whitespace-only edits stay disabled. The trimmed title goes as the first argument,
            // null as the second.
            ShumButton(
                text = uiText(R.string.copy_620bc932f669, "Сохранить название"),
                icon = ProfileIcons.Edit,
                onClick = {
                    onSave(titleState.value.trim(), null)
                },
                enabled = !isBusy && titleState.value.isNotBlank() && titleState.value.trim() != conversation.title,
            )
        }
    }
}
