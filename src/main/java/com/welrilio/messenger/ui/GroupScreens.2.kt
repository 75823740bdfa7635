package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.i18n.uiText

@Composable
fun CreateGroupScreen(
    contacts: List<PersonalContact>,
    busy: Boolean,
    onCreate: (name: String, avatarId: String, participantIds: Set<String>) -> Unit,
) {
    val name = rememberSaveable { mutableStateOf("") }
    val avatarId = rememberSaveable { mutableStateOf(BuiltInGroupAvatars.default.id) }
    val pickAvatar = rememberSaveable { mutableStateOf(false) }
    // Held as a list of ids so it can be kept in saved instance state; duplicates are not removed
    // here.
    val selected = rememberSaveable { mutableStateOf(listOf<String>()) }
    // Only contacts with accepted status whose participant is still active can be added;
    // selections are keyed by participant deviceId.
    val groupableContacts = contacts.filter { it.status == "accepted" && it.participant.active }

    // Keep only selections that still belong to an eligible contact.
    LaunchedEffect(groupableContacts) {
        val allowed = groupableContacts.map { it.participant.deviceId }
        // Runs again whenever the eligible list changes, keeping the existing order; if every pick
        // is dropped, the create button turns off.
        selected.value = selected.value.filter { it in allowed }
    }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LazyColumn(
            Modifier.weight(1f).testTag("group-create-list"),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            buildMemberList(
                groupableContacts,
                pickAvatar,
                busy,
                name,
                avatarId,
                selected,
                this@LazyColumn,
            )
        }

        Box(Modifier.padding(vertical = 12.dp)) {
            // Enabled only when not busy, the name has a non-blank character and at least one
            // member is picked.
            ShumButton(
                uiText(R.string.copy_663c52481da0, "Создать группу"),
                { confirmAction(onCreate, name, avatarId, selected) },
                icon = ShumIcons.Group,
                enabled = !busy && nameText(name).isNotBlank() && selectedIds(selected).isNotEmpty(),
                testTag = "confirm-create-group",
            )
        }
    }
    // Drawn after the column so the picker sits above the form.
    if (isAvatarPickerShown(pickAvatar)) {
        GroupAvatarPicker(
            selectedAvatarId = avatarIdText(avatarId),
            onAvatarSelected = {
                setAvatarIdText(avatarId, it)
                setAvatarPickerShown(pickAvatar, false)
            },
            onDismiss = { setAvatarPickerShown(pickAvatar, false) },
        )
    }
}
