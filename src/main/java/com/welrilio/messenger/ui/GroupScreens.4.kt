package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.network.Participant
import org.json.JSONObject

@Composable
fun GroupDetails(
    chat: SocialConversation,
    members: List<Participant>,
    contacts: List<PersonalContact>,
    own: String,
    busy: Boolean,
    onProfile: (Participant) -> Unit,
    onCommand: (String, JSONObject) -> Unit,
    materialsRevision: Any? = null
) {
    // Keyed on chat.title, so a new title from the chat replaces the unsaved draft; otherwise the
    // draft survives configuration changes.
    val title = rememberSaveable(chat.title) { mutableStateOf(chat.title) }
    // These dialog flags use plain remember, so unlike the title draft they reset to closed when
    // the activity is recreated.
    val avatarPickerShown = remember { mutableStateOf(false) }
    val rolesShown = remember { mutableStateOf(false) }
    val avatarPreviewShown = remember { mutableStateOf(false) }
    val leaveConfirmShown = remember { mutableStateOf(false) }
    val deleteConfirmShown = remember { mutableStateOf(false) }
    // A closed chat grants no owner, manage or avatar rights whatever its role. canManage covers
    // owners and admins, and canChangeAvatar any member with a non-null role.
    val owner = chat.role == "owner" && !chat.closed
    val canManage = (owner || chat.role == "admin") && !chat.closed
    val canChangeAvatar = chat.role != null && !chat.closed
    // Close the avatar picker once it can no longer be used.
    LaunchedEffect(canChangeAvatar, busy) {
        if (!canChangeAvatar || busy) {
            avatarPickerShown.value = false
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .testTag("group-details-list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        groupDetailsContent(
            chat = chat,
            members = members,
            contacts = contacts,
            own = own,
            canManage = canManage,
            owner = owner,
            canChangeAvatar = canChangeAvatar,
            busy = busy,
            title = title,
            avatarPickerShown = avatarPickerShown,
            rolesShown = rolesShown,
            avatarPreviewShown = avatarPreviewShown,
            leaveConfirmShown = leaveConfirmShown,
            deleteConfirmShown = deleteConfirmShown,
            materialsRevision = materialsRevision,
            onProfile = onProfile,
            onCommand = onCommand
        )
    }
    // The picker is gated here as well, because the effect above runs only after composition;
    // without this check it would still draw for a frame after access is lost or busy turns on.
    if (avatarPickerShown.value && canChangeAvatar && !busy) {
        GroupAvatarPicker(
            selectedAvatar = chat.avatarId,
            onSelect = { avatarId -> avatarSelected(chat, onCommand, avatarPickerShown, avatarId) },
            onDismiss = { avatarPickerShown.value = false }
        )
    }
    if (avatarPreviewShown.value) {
        AvatarPreviewDialog(chat.avatarId, chat.title, { avatarPreviewShown.value = false }, true)
    }
    if (rolesShown.value) {
        GroupRolesDialog(chat) { rolesShown.value = false }
    }
}

/**
 * Each group command carries the conversation id and the revision this screen last saw, along with
 * the action name.
 */
internal fun groupCommand(chat: SocialConversation, action: String): JSONObject = JSONObject()
    .put("kind", "group")
    .put("conversationId", chat.conversationId)
    .put("revision", chat.revision)
    .put("action", action)
