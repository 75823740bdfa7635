package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant

// Content of the group details list: info section, materials, participants,
// contacts that can be added and the leave, close and delete actions.
private fun LazyListScope.groupDetailsList(
    participants: List<Participant>,
    canAddMembers: Boolean,
    contacts: List<PersonalContact>,
    conversation: SocialConversation,
    showMaterials: Boolean,
    isLoading: Boolean,
    membersExpanded: MutableState<Boolean>,
    onAction: (Any?, String) -> Unit,
    nameState: MutableState<String>,
    muteState: MutableState<Boolean>,
    pinState: MutableState<Boolean>,
    materials: Any?,
    rolesDialogState: MutableState<Boolean>,
    onParticipantClick: (Participant) -> Unit,
    title: String,
    isOwner: Boolean,
    addMembersExpanded: MutableState<Boolean>
) {
    item {
        SettingsCard {
            groupInfoSection(
                conversation = conversation,
                showMaterials = showMaterials,
                isLoading = isLoading,
                canAddMembers = canAddMembers,
                membersExpanded = membersExpanded,
                onAction = onAction,
                nameState = nameState,
                muteState = muteState,
                pinState = pinState
            )
        }
    }

    item {
        ChatMaterialPreviews(
            conversation.conversationId,
            conversation.title,
            materials,
            true
        )
    }

    item {
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // With no role the header reads as available history rather than a participant count.
            androidx.compose.material3.Text(
                text = if (conversation.role == null) uiText(R.string.copy_1e9d949cc5a8, "Доступная история") else uiText(
                    R.string.copy_e3e5a28e8955,
                    "Участники · {0}",
                    participants.size
                ),
                modifier = androidx.compose.ui.Modifier.weight(1f),
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
            // The roles button is shown whatever the user's role.
            androidx.compose.material3.TextButton(
                onClick = { rolesDialogState.value = true },
                modifier = Modifier.testTag("group-roles"),
                content = { groupRolesButtonContent() }
            )
        }
    }

    items(
        count = participants.size,
        key = { index -> participants[index].deviceId }) { index ->
        GroupDetailsParticipantItem(
            participant = participants[index],
            onParticipantClick = onParticipantClick,
            title = title,
            isOwner = isOwner,
            isLoading = isLoading,
            onAction = onAction,
            conversation = conversation,
            canAddMembers = canAddMembers
        )
    }

    // Contacts that can be added
    if (canAddMembers && participants.size < 100) {
        // A contact is offered only if accepted, active and not already a participant by deviceId.
        // The whole section is skipped once the group has 100 or more participants.
        val availableContacts = contacts.filter { contact ->
            contact.status == "accepted" && 
            contact.participant.active && 
            participants.none { it.deviceId == contact.participant.deviceId }
        }
        // No candidates means no header either, so an empty section is never shown.
        if (availableContacts.isNotEmpty()) {
            item {
                SettingsCard {
                    addMembersHeader(isLoading, addMembersExpanded)
                }
            }

            // When collapsed the header stays but no rows are emitted, so the header can still
            // expand it.
            val visibleContacts = if (addMembersExpanded.value) availableContacts else emptyList()

            // The "add:" prefix keeps these keys apart from the bare deviceId keys of the
            // participant rows in the same list.
            items(visibleContacts.size, key = { index -> "add:" + visibleContacts[index].participant.deviceId }) { index ->
                GroupDetailsAddItem(visibleContacts[index], isLoading, onAction, conversation)
            }
        }
    }

    // Destructive Actions
    item {
        androidx.compose.material3.HorizontalDivider(
            modifier = androidx.compose.ui.Modifier.padding(vertical = 8.dp)
        )
        SettingsCard {
            androidx.compose.foundation.layout.Column(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
                    8.dp
                ),
                horizontalAlignment = androidx.compose.ui.Alignment.Start
            ) {
                androidx.compose.material3.Text(
                    text = uiText(R.string.copy_f82eb00b2985, "Выход и удаление"),
                    style = androidx.compose.material3.MaterialTheme.typography.titleMedium
                )
                // Owners get no leave action. With other participants present they are told to
                // transfer ownership first.
                if (isOwner) {
                    if (participants.size > 1) {
                        androidx.compose.material3.Text(
                            text = uiText(R.string.copy_164ccf0ccc0a, "Перед выходом передай владение: меню ⋮ рядом с нужным участником."),
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                    }
                    // Like every action row here, this one is disabled while isLoading so a second
                    // action cannot start mid-request.
                    ShumActionRow(title = uiText(R.string.copy_0985931727bb, "Закрыть группу"), subtitle = uiText(R.string.copy_8b5b7785c122, "Для всех участников, без возврата"), icon = ShumIcons.Block, onClick = { onAction(conversation.conversationId, "close") }, enabled = !isLoading, destructive = true)
                } else if (conversation.role != null && !conversation.closed) {
                    ShumActionRow(title = uiText(R.string.copy_936c75e2e664, "Выйти из группы"), subtitle = uiText(R.string.copy_9705fb3e3037, "Доступная история останется у тебя"), icon = ProfileIcons.Logout, onClick = { onAction(conversation.conversationId, "leave") }, enabled = !isLoading, destructive = true)
                }
                // Delete is offered only when the group is closed or the user has no role. An
                // owner of an open group whose role is set therefore sees only the close action.
                if (!conversation.closed && conversation.role != null) {
                    // Actions are shown above.
                } else {
                    ShumActionRow(
                        title = uiText(R.string.copy_e0fd239b85b0, "Удалить чат у себя"),
                        subtitle = uiText(R.string.copy_c9ac84794d32, "Удалить сохранённую переписку с устройства"),
                        icon = ShumIcons.Trash,
                        onClick = { onAction(conversation.conversationId, "delete") },
                        enabled = !isLoading,
                        destructive = true
                    )
                }
            }
        }
    }
}
