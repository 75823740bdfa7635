/*
 * Builds the Compose screens for creating a group and for viewing and managing an existing one,
 * plus the roles dialog and the dialog that confirms a group command. CreateGroupScreen keeps the
 * name, avatar id and picked device ids in saveable state. It hands those MutableStates to the
 * list builder and small accessor helpers, and on confirm passes the trimmed name, avatar id and a
 * set of ids to onCreate. GroupDetails works out owner, manage and avatar rights from chat.role
 * and chat.closed, and holds the flags for its dialogs and sections. No change is applied
 * directly: each action gives onCommand a confirmation label and a JSONObject, mostly built by
 * groupCommand. GroupCommandConfirmation then picks its title, icon and destructive styling from
 * that object's "kind" and "action" fields.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.PersonalContact
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant
import java.util.Locale
import org.json.JSONObject

// Selects the theme and content for the group screens.
@Composable
fun SocialDestinationTheme(screen: String, content: @Composable () -> Unit) {
    // Only "chats" gets a MaterialTheme built from ModernChats, and "create", "contacts" and
    // "details" go through NumberDesign. Any other key, including an empty one, renders content
    // with no wrapper, so it inherits whatever theme surrounds it.
    when (screen) {
        "chats" -> MaterialTheme(
            colorScheme = ModernChats.colors,
            typography = ModernChats.typography,
            content = content,
        )
        "create", "contacts", "details" -> NumberDesign(content)
        else -> content()
    }
}

/**
 * Owns all create-group state and calls onCreate only from the confirm button. That button is
 * enabled only when not busy, the name has non-blank text and at least one member is picked. The
 * busy flag also disables the avatar click, the avatar row and the name field.
 */
@Composable
fun CreateGroupScreen(
    contacts: List<PersonalContact>,
    busy: Boolean,
    onCreate: (name: String, avatarId: String, participantIds: Set<String>) -> Unit,
) {
    // Starts empty, so the confirm button stays disabled until something non-blank is typed.
    val name = rememberSaveable { mutableStateOf("") }
    // Defaults to the built-in default avatar, so onCreate always receives an avatar id even if
    // the picker is never opened.
    val avatarId = rememberSaveable { mutableStateOf(BuiltInGroupAvatars.default.id) }
    // Read after the Column to decide whether the picker dialog is drawn on top of the screen.
    val pickAvatar = rememberSaveable { mutableStateOf(false) }
    // Holds device ids as a List; confirmAction turns it into a Set, so any duplicate id is sent
    // only once.
    val selected = rememberSaveable { mutableStateOf(listOf<String>()) }
    // Recomputed on every recomposition; a contact whose status is anything other than "accepted",
    // or whose participant is inactive, never appears and can never be selected.
    val groupableContacts = contacts.filter { it.status == "accepted" && it.participant.active }

    // Keep only selections that still belong to an eligible contact.
    LaunchedEffect(groupableContacts) {
        // Runs again whenever the eligible list changes. For example, if selected is [a, b] and
        // only a is still eligible, selected becomes [a] and the header count drops from 2 to 1.
        val allowed = groupableContacts.map { it.participant.deviceId }
        selected.value = selected.value.filter { it in allowed }
    }

    // The list takes all remaining height through weight(1f), so the confirm button stays pinned
    // below it; imePadding keeps both above the on-screen keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight is available here because this LazyColumn is a child of the Column's ColumnScope.
        LazyColumn(
            Modifier.weight(1f).testTag("group-create-list"),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // buildMemberList is a plain function rather than a LazyListScope extension, so the
            // list scope is passed in explicitly as this@LazyColumn.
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

        // Sits outside the LazyColumn, so the confirm button stays visible however long the
        // contact list is.
        Box(Modifier.padding(vertical = 12.dp)) {
            // Example: busy false, name "  ", one contact picked gives a blank name and a disabled
            // button; name "Team" with nothing picked is also disabled.
            ShumButton(
                uiText(R.string.copy_663c52481da0, "Создать группу"),
                { confirmAction(onCreate, name, avatarId, selected) },
                icon = ShumIcons.Group,
                enabled = !busy && nameText(name).isNotBlank() && selectedIds(selected).isNotEmpty(),
                testTag = "confirm-create-group",
            )
        }
    }
    // Choosing an avatar stores its id and closes the picker. Dismissing only closes it, so the
    // earlier avatar id is kept.
    if (isAvatarPickerShown(pickAvatar)) {
        GroupAvatarPicker(
            selected = avatarIdText(avatarId),
            onSelect = {
                setAvatarIdText(avatarId, it)
                setAvatarPickerShown(pickAvatar, false)
            },
            onDismiss = { setAvatarPickerShown(pickAvatar, false) },
        )
    }
}

/**
 * Rows of the create-group list: the name and avatar card, the count of picked members and one
 * selectable row per eligible contact.
 */
private fun buildMemberList(
    contacts: List<PersonalContact>,
    pickAvatar: MutableState<Boolean>,
    busy: Boolean,
    name: MutableState<String>,
    avatarId: MutableState<String>,
    selected: MutableState<List<String>>,
    scope: LazyListScope,
) = with(scope) {
    // The first row is the card with the avatar preview, the heading texts, an avatar action and
    // the name field.
    item {
            SettingsCard {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Previews the current avatar id together with the typed name. Tapping it
                        // opens the same picker as the action row below, unless busy.
                        GroupAvatar(
                            avatarIdText(avatarId),
                            nameText(name),
                            Modifier
                                .size(72.dp)
                                .clickable(
                                    enabled = !busy,
                                    onClick = { setAvatarPickerShown(pickAvatar, true) },
                                ),
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = uiText(R.string.copy_ee30f5e53989, "Своя компания"),
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                text = uiText(R.string.copy_32adcb3e7c2d, "Имя, аватар — и можно шуметь"),
                                style = MaterialTheme.typography.bodySmall,
                                color = SettingsMuted,
                            )
                        }
                    }
                    // A second, labelled way to open the avatar picker, with the same busy rule as
                    // the avatar tap.
                    ShumActionRow(
                        icon = ProfileIcons.Avatar,
                        title = uiText(R.string.copy_d144cac89edf, "Выбрать аватар"),
                        enabled = !busy,
                        destructive = false,
                        onClick = { setAvatarPickerShown(pickAvatar, true) },
                    )
                    // take(80) caps the name on every edit, so a pasted 100-character name keeps
                    // only its first 80 characters; trimming waits until confirmation.
                    OutlinedTextField(
                        value = nameText(name),
                        onValueChange = { name.value = it.take(80) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("group-name"),
                        enabled = !busy,
                        label = { Text(uiText(R.string.copy_e83a171f50d2, "Название группы")) },
                        singleLine = true,
                    )
                }
            }
    }
    // This header row shows how many device ids are currently picked.
    item {
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(ShumIcons.Group, contentDescription = null, modifier = Modifier.size(24.dp))
                    // The size of the selected list is passed as the value for the {0} placeholder
                    // in the text.
                    Text(
                        uiText(
                            R.string.copy_a8f1df6fc824,
                            "\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0438 \u00b7 \u0432\u044b\u0431\u0440\u0430\u043d\u043e {0}",
                            selectedIds(selected).size
                        ),
                        style = androidx.compose.material3.MaterialTheme.typography.titleMedium
                    )
                }
    }
    // Rows are keyed by deviceId, which the LazyColumn requires to be unique.
    items(contacts.size, key = { contacts[it].participant.deviceId }) { index ->
        CreateGroupItem(contacts, index, busy, selected)
    }
}

// The name is trimmed only when the group is created; the field keeps what was typed.
private fun confirmAction(
    onCreate: (name: String, avatarId: String, participantIds: Set<String>) -> Unit,
    name: MutableState<String>,
    avatarId: MutableState<String>,
    selected: MutableState<List<String>>,
) = onCreate(name.value.trim(), avatarId.value, selected.value.toSet())

/**
 * These helpers only read or write the MutableState value. A read made through them during
 * composition still subscribes the caller to that state, so the button and avatar update on
 * change.
 */
private fun nameText(name: MutableState<String>) = name.value

private fun selectedIds(selected: MutableState<List<String>>) = selected.value

private fun avatarIdText(avatarId: MutableState<String>) = avatarId.value

private fun setAvatarIdText(avatarId: MutableState<String>, id: String) { avatarId.value = id }

private fun isAvatarPickerShown(shown: MutableState<Boolean>) = shown.value

private fun setAvatarPickerShown(shown: MutableState<Boolean>, value: Boolean) { shown.value = value }

/** A contact that can be added: one button with its avatar and name that asks to add it. */
@Composable
private fun GroupDetailsAddItem(
    contact: PersonalContact,
    isLoading: Boolean,
    onAction: (String, JSONObject) -> Unit,
    conversation: SocialConversation,
) {
    // The button is disabled while loading. Its test tag includes the contact's deviceId, so each
    // add row can be found on its own.
    SettingsCard {
        // The click handler comes from AddContactCommand, built from the action callback, this
        // contact and the conversation.
        TextButton(
            onClick = AddContactCommand(onAction, contact, conversation),
            modifier = Modifier.fillMaxWidth().testTag("group-add-" + contact.participant.deviceId),
            enabled = !isLoading,
        ) { AddContactButtonContent(contact) }
    }
}

/**
 * Shows an existing group and turns every management action into a call to onCommand. Rights are
 * worked out here once and passed down as booleans.
 */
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
    // Keyed on chat.title, so a title change arriving from outside resets the edit field to the
    // new title. Otherwise, typed edits survive recomposition and configuration changes.
    val title = rememberSaveable(chat.title) { mutableStateOf(chat.title) }
    // These flags use plain remember, so unlike the title they reset to false when the activity is
    // recreated.
    val avatarPickerShown = remember { mutableStateOf(false) }
    val rolesShown = remember { mutableStateOf(false) }
    val avatarPreviewShown = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val addMembersShown = remember { mutableStateOf(false) }
    // Example: role "owner" in a closed group gives owner false, so a closed group shows no
    // owner-only actions.
    val owner = chat.role == "owner" && !chat.closed
    // Admins and owners can rename and add members while the group is open. Role "admin" with
    // closed true gives false.
    val canManage = (owner || chat.role == "admin") && !chat.closed
    // Any non-null role, including "member", may change the avatar while the group is open; a null
    // role means the user is not a member.
    val canChangeAvatar = chat.role != null && !chat.closed
    // Close the avatar picker once it can no longer be used.
    LaunchedEffect(canChangeAvatar, busy) {
        // Running on both keys closes the picker when a command starts (busy) or when rights are
        // lost, such as after the group is closed.
        if (!canChangeAvatar || busy) {
            avatarPickerShown.value = false
        }
    }
    // Each section of the screen is a row of this single list, built by groupDetailsList.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .testTag("group-details-list"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // canManage is passed on as canAddMembers. Inside, it also controls renaming and the admin
        // flag of member rows.
        groupDetailsList(
            participants = members,
            canAddMembers = canManage,
            contacts = contacts,
            conversation = chat,
            canChangeAvatar = canChangeAvatar,
            isLoading = busy,
            avatarPreviewShown = avatarPreviewShown,
            onAction = onCommand,
            nameState = title,
            editing = editing,
            avatarPickerShown = avatarPickerShown,
            materials = materialsRevision,
            rolesDialogState = rolesShown,
            onParticipantClick = onProfile,
            own = own,
            isOwner = owner,
            addMembersExpanded = addMembersShown
        )
    }
    // All three conditions are checked again, so the picker is not drawn during the frame before
    // the effect above clears the flag.
    if (avatarPickerShown.value && canChangeAvatar && !busy) {
        GroupAvatarPicker(
            selected = chat.avatarId,
            onSelect = { avatarId -> avatarSelectedAction(chat, onCommand, avatarPickerShown, avatarId) },
            onDismiss = { avatarPickerShown.value = false }
        )
    }
    // Tapping the large avatar opens this preview; the picker is opened only through edit mode.
    if (avatarPreviewShown.value) {
        AvatarPreviewDialog(chat.avatarId, chat.title, { avatarPreviewShown.value = false }, true)
    }
    // The roles button in the member header sets this flag, and the dialog's dismiss and confirm
    // both clear it.
    if (rolesShown.value) {
        GroupRolesDialog(chat) { rolesShown.value = false }
    }
}

/**
 * Base command shared by rename, close, leave and avatar. Callers add their own fields with put,
 * which returns this same object. The revision is sent with every group action.
 */
internal fun groupCommand(chat: SocialConversation, action: String): JSONObject = JSONObject()
    .put("kind", "group")
    .put("conversationId", chat.conversationId)
    .put("revision", chat.revision)
    .put("action", action)

// Content of the group details list: info section, materials, participants,
// contacts that can be added and the leave, close and delete actions.
private fun LazyListScope.groupDetailsList(
    participants: List<Participant>,
    canAddMembers: Boolean,
    contacts: List<PersonalContact>,
    conversation: SocialConversation,
    canChangeAvatar: Boolean,
    isLoading: Boolean,
    avatarPreviewShown: MutableState<Boolean>,
    onAction: (String, JSONObject) -> Unit,
    nameState: MutableState<String>,
    editing: MutableState<Boolean>,
    avatarPickerShown: MutableState<Boolean>,
    materials: Any?,
    rolesDialogState: MutableState<Boolean>,
    onParticipantClick: (Participant) -> Unit,
    own: String,
    isOwner: Boolean,
    addMembersExpanded: MutableState<Boolean>
) {
    // onSave ignores both of its arguments; renameGroupAction reads the current nameState itself.
    item {
        SettingsCard {
            GroupChatInfoContent(
                conversation = conversation,
                canChangeAvatar = canChangeAvatar,
                isBusy = isLoading,
                canRename = canAddMembers,
                titleState = nameState,
                onSave = { _, _ -> renameGroupAction(onAction, conversation, nameState) },
                avatarSheetOpen = avatarPreviewShown,
                editing = editing,
                avatarPickerOpen = avatarPickerShown
            )
        }
    }

    // The materials value is passed through unchanged to ChatMaterialPreviews, together with the
    // conversation's id and title.
    item {
        ChatMaterialPreviews(
            conversation.conversationId,
            conversation.title,
            materials,
            true
        )
    }

    // With a null role the header shows a history label; otherwise it shows the member count
    // through the {0} placeholder.
    item {
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            androidx.compose.material3.Text(
                text = if (conversation.role == null) uiText(R.string.copy_1e9d949cc5a8, "Доступная история") else uiText(
                    R.string.copy_e3e5a28e8955,
                    "Участники · {0}",
                    participants.size
                ),
                modifier = androidx.compose.ui.Modifier.weight(1f),
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium
            )
            // The roles button is shown to everyone, members and non-members alike.
            androidx.compose.material3.TextButton(
                onClick = { rolesDialogState.value = true },
                modifier = Modifier.testTag("group-roles"),
                content = { Icon(ShumIcons.Shield, uiText(R.string.copy_f1f143bef186, "Роли и права в группе")) }
            )
        }
    }

    // Member rows are keyed by bare deviceId. The admin flag here is canManage, while owner is the
    // stricter owner-and-open check.
    items(
        count = participants.size,
        key = { index -> participants[index].deviceId }) { index ->
        MemberItem(
            items = participants,
            index = index,
            onProfile = onParticipantClick,
            own = own,
            owner = isOwner,
            busy = isLoading,
            onCommand = onAction,
            chat = conversation,
            admin = canAddMembers
        )
    }

    // Contacts that can be added
    if (canAddMembers && participants.size < 100) {
        // This section exists only for managers in groups with fewer than 100 participants; at 100
        // it disappears. Contacts already in the group are excluded by comparing deviceIds with
        // every participant.
        val availableContacts = contacts.filter { contact ->
            contact.status == "accepted" && 
            contact.participant.active && 
            participants.none { it.deviceId == contact.participant.deviceId }
        }
        // If no contact qualifies, neither the toggle card nor any add row is shown.
        if (availableContacts.isNotEmpty()) {
            item {
                SettingsCard {
                    // The card holds a single row that expands or collapses the list of contacts
                    // below it.
                    addMemberAction(isLoading, addMembersExpanded, this)
                }
            }

            // When collapsed the list is empty, so only the toggle card remains; expanding shows
            // every available contact.
            val visibleContacts = if (addMembersExpanded.value) availableContacts else emptyList()

            // The "add:" prefix keeps these keys distinct from member row keys, which use the bare
            // deviceId in the same LazyColumn.
            items(visibleContacts.size, key = { index -> "add:" + visibleContacts[index].participant.deviceId }) { index ->
                GroupDetailsAddItem(visibleContacts[index], isLoading, onAction, conversation)
            }
        }
    }

    // Destructive Actions
    item {
        // The divider and the card share one item, so they always scroll together.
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
                // The owner never gets a leave row; only close is offered. The hint about
                // transferring ownership appears only when someone else is in the group.
                if (isOwner) {
                    // Example: an owner alone in the group (size 1) sees no hint, only the close
                    // action.
                    if (participants.size > 1) {
                        androidx.compose.material3.Text(
                            text = uiText(R.string.copy_164ccf0ccc0a, "Перед выходом передай владение: меню ⋮ рядом с нужным участником."),
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                    }
                    ShumActionRow(title = uiText(R.string.copy_0985931727bb, "Закрыть группу"), subtitle = uiText(R.string.copy_8b5b7785c122, "Для всех участников, без возврата"), icon = ShumIcons.Block, onClick = { closeGroupAction(onAction, conversation) }, enabled = !isLoading, destructive = true)
                } else if (conversation.role != null && !conversation.closed) {
                    // Non-owners who are members of an open group get the leave action instead.
                    ShumActionRow(title = uiText(R.string.copy_936c75e2e664, "Выйти из группы"), subtitle = uiText(R.string.copy_9705fb3e3037, "Доступная история останется у тебя"), icon = ProfileIcons.Logout, onClick = { leaveGroupAction(onAction, conversation) }, enabled = !isLoading, destructive = true)
                }
                // The local delete row appears only when the group is closed or the user is not a
                // member. An open group's owner or member therefore never sees it.
                if (!conversation.closed && conversation.role != null) {
                    // Actions are shown above.
                } else {
                    // Delete asks for confirmation through onAction, like every other action here.
                    ShumActionRow(
                        title = uiText(R.string.copy_e0fd239b85b0, "Удалить чат у себя"),
                        subtitle = uiText(R.string.copy_c9ac84794d32, "Удалить сохранённую переписку с устройства"),
                        icon = ShumIcons.Trash,
                        onClick = { deleteGroupAction(onAction, conversation) },
                        enabled = !isLoading,
                        destructive = true
                    )
                }
            }
        }
    }
}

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
    // Every control reads states owned by GroupDetails, so toggling edit or the picker here
    // changes that screen's dialogs.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Tapping opens the preview sheet, not the picker; changing the avatar needs edit
            // mode.
            GroupAvatar(
                id = conversation.avatarId,
                title = conversation.title,
                modifier = Modifier.size(112.dp).clickable { avatarSheetOpen.value = true }.testTag("group-details-avatar"),
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(conversation.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // The prefix makes GroupRoleLabel lowercase the role name so it reads as one
                // phrase.
                if (conversation.role != null) {
                    GroupRoleLabel(conversation.role, uiText(R.string.copy_e895ca8ed2de, "Ты — "))
                }
            }
            // The edit toggle is shown if either right is held. It only flips editing; what
            // appears then depends on each right separately.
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
        // The read-only reason is shown only when sending is not allowed because the group is
        // closed or the user is not a member.
        if (!conversation.canSend && (conversation.closed || conversation.role == null)) {
            Text(conversation.readOnlyReason)
        }
        // Sets the picker flag owned by GroupDetails, which still checks rights and busy before
        // drawing the picker.
        if (canChangeAvatar && editing.value) {
            ShumActionRow(
                title = uiText(R.string.copy_e3f64b7c1872, "Сменить аватар группы"),
                icon = ProfileIcons.Avatar,
                onClick = { avatarPickerOpen.value = true },
                enabled = !isBusy,
                testTag = "change-group-avatar",
            )
        }
        // The rename field and save button are shown only to managers in edit mode.
        if (canRename && editing.value) {
            OutlinedTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy,
                singleLine = true,
                label = { Text(uiText(R.string.copy_3331d7a69a9b, "Название группы")) },
            )
            // Enabled only for a non-blank title that differs after trimming. With title "Team",
            // typing " Team " trims to "Team" and stays disabled.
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

/**
 * Nothing is renamed here. onAction receives a label naming the old and trimmed new titles, and a
 * "rename" command carrying the trimmed title.
 */
private fun renameGroupAction(sendAction: (String, JSONObject) -> Unit, chat: SocialConversation, groupTitle: MutableState<String>) {
                    sendAction(
                        uiText(
                            R.string.copy_0681f517a83f,
                            "Переименовать «{0}» в «{1}»?",
                            chat.title,
                            groupTitle.value.trim(),
                        ),
                        groupCommand(chat, "rename").put("title", groupTitle.value.trim()),
                    )
                }

/**
 * An alias for value, so reading or setting pickerOpen reads or sets the same state.
 */
private var MutableState<Boolean>.pickerOpen: Boolean get() = value; set(v) { value = v }

/**
 * The remembered lambda flips the expand flag that decides whether groupDetailsList shows any add
 * rows.
 */
@Composable
private fun addMemberAction(locked: Boolean, groupPicker: MutableState<Boolean>, scope: ColumnScope) = with(scope) {
        ShumActionRow(
            uiText(
                R.string.copy_701cf1c58454,
                "Добавить из своих",
            ),
            ShumIcons.Add,
            remember {
                {
                    groupPicker.pickerOpen = !groupPicker.pickerOpen
                }
            },
            enabled = !locked,
        )
    }

/**
 * The command has action "close" and no other fields; GroupCommandConfirmation styles it as
 * destructive.
 */
private fun closeGroupAction(sendAction: (String, JSONObject) -> Unit, chat: SocialConversation) {
                    sendAction(
                        uiText(
                            R.string.copy_b079582d5f80,
                            "Закрыть «{0}» для всех? Доступная каждому история останется для чтения. Открыть группу снова нельзя.",
                            chat.title,
                        ),
                        groupCommand(chat, "close"),
                    )
                }

/**
 * The label names the group, and the command carries action "leave" with no extra fields.
 */
private fun leaveGroupAction(sendAction: (String, JSONObject) -> Unit, chat: SocialConversation) {
                    sendAction(
                        uiText(R.string.copy_279f155c6ec4, "Выйти из «{0}»? Уже доступная история сохранится.", chat.title),
                        groupCommand(chat, "leave"),
                    )
                }

/**
 * Unlike group actions, this command has kind "delete" and only the conversation id, with no
 * revision. GroupCommandConfirmation treats that kind as critical.
 */
private fun deleteGroupAction(sendAction: (String, JSONObject) -> Unit, chat: SocialConversation) {
                    sendAction(
                        groupDeleteConfirmation(chat),
                        JSONObject()
                            .put("kind", "delete")
                            .put("conversationId", chat.conversationId),
                    )
                }

/**
 * Always closes the picker first. Choosing the current avatar sends nothing, and a different one
 * sends an "avatar" command with the new id.
 */
private fun avatarSelectedAction(
    chat: SocialConversation,
    sendAction: (String, JSONObject) -> Unit,
    groupPicker: MutableState<Boolean>,
    selected: String,
) {
                            groupPicker.pickerOpen = false
                            if (selected != chat.avatarId) {
                                // The label shows the chosen avatar's title looked up with
                                // BuiltInGroupAvatars.find, not its raw id.
                                sendAction(
                                    uiText(
                                        R.string.copy_9c770467c759,
                                        "Сменить аватар «{0}» на «{1}»?",
                                        chat.title,
                                        BuiltInGroupAvatars.find(selected).title,
                                    ),
                                    groupCommand(chat, "avatar").put("avatarId", selected),
                                )
                            }
                        }

/**
 * The same onDismiss is used as the card's confirm action, so its button just closes the dialog.
 */
@Composable
internal fun GroupRolesDialog(chat: SocialConversation, onDismiss: () -> Unit) {
    ShumPanelDialog(
        title = uiText(R.string.copy_f1f143bef186, "Роли и права в группе"),
        onDismiss = onDismiss,
        icon = ShumIcons.Shield,
        testTag = "group-roles-dialog",
    ) {
            GroupRoleBlueCard(chat, onDismiss)
        }
}

// Content of the group roles dialog: current rights, role descriptions and a confirm button.
@Composable
internal fun ColumnScope.GroupRoleBlueCard(
    conversation: SocialConversation,
    onConfirm: () -> Unit,
) {
    // The top panel shows the user's current rights from groupAccessSummary for this conversation.
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = numberBlue,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = uiText(R.string.copy_cae5d14f2872, "Твои права сейчас"),
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = groupAccessSummary(conversation),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("group-current-rights"),
            )
        }
    }
    Text(
        text = uiText(R.string.copy_245ded5da4c2, "Как устроены роли в открытой группе"),
        style = MaterialTheme.typography.titleSmall,
    )
    // The test tag covers the role entries and the closing note together.
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.testTag("group-roles-list"),
    ) {
        // Roles are always listed in this fixed order, each with its label and its description
        // from groupRoleDescription.
        listOf("owner", "admin", "member").forEach { role ->
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                GroupRoleLabel(role)
                Text(
                    text = groupRoleDescription(role),
                    style = MaterialTheme.typography.bodyMedium,
                    color = SettingsMuted,
                )
            }
        }
        Text(
            text = uiText(R.string.copy_6bfa4e7de46e, "Владелец shumIM не получает прав в чужих группах."),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Confirming only calls onConfirm, which GroupRolesDialog wires to dismissing.
    ShumButton(uiText(R.string.copy_e2ce86b38fd5, "Понятно"), onConfirm)
}

/**
 * Any role other than "owner" or "admin", including "member" and unknown values, gets the person
 * icon.
 */
private fun groupRoleIcon(role: String): ImageVector = when (role) {
    "owner" -> ShumIcons.Crown
    "admin" -> ShumIcons.Shield
    else -> ShumIcons.Person
}

@Composable
internal fun GroupRoleLabel(role: String, prefix: String = "") {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = groupRoleIcon(role),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SettingsGreen,
        )
        // With no prefix the label is shown as returned. With a prefix it is lowercased with
        // Locale.ROOT, so the prefix and role read as one phrase and the result does not depend on
        // the device locale.
        Text(
            prefix + if (prefix.isEmpty()) groupRoleLabel(role) else groupRoleLabel(role).lowercase(Locale.ROOT),
            color = SettingsGreen,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Shows the label built by an action helper and picks a title and icon from the command.
 * Confirming is blocked while busy.
 */
@Composable
fun GroupCommandConfirmation(
    label: String,
    command: JSONObject,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Deleting the chat takes precedence over any group action in the command.
    val critical = command.optString("kind") in setOf("delete", "local_delete")
    // optString returns an empty string for a missing key, so a command with no "action" gets the
    // generic title and group icon.
    val (title, icon) = when {
        critical -> uiText(R.string.copy_0aabf131bca2, "Удалить чат у себя?") to ShumIcons.Trash
        else -> when (command.optString("action")) {
            "remove" -> uiText(R.string.copy_d3d06f0064c5, "Удалить участника?") to ShumIcons.Remove
            "add" -> uiText(R.string.copy_c69b2f5d9c1c, "Добавить участника?") to ShumIcons.Add
            "role" -> uiText(R.string.copy_ee45e091954b, "Изменить роль?") to ShumIcons.Shield
            "transfer" -> uiText(R.string.copy_29c9f651eeda, "Передать владение?") to ShumIcons.Crown
            "leave" -> uiText(R.string.copy_5ce49d01fe7d, "Выйти из группы?") to ProfileIcons.Logout
            "rename" -> uiText(R.string.copy_cd9d9a0277ec, "Новое название") to ProfileIcons.Edit
            "avatar" -> uiText(R.string.copy_bd0e3666909c, "Новый аватар") to ProfileIcons.Avatar
            "close" -> uiText(R.string.copy_38a0834ccac0, "Закрыть группу?") to ShumIcons.Block
            else -> uiText(R.string.copy_d1f1187b6c12, "Подтверди действие") to ShumIcons.Group
        }
    }
    // The dialog body is the label text, then the confirm button, then the cancel button.
    ShumPanelDialog(title, onDismiss, icon, testTag = "group-confirmation") {
        Text(label)
        ShumButton(
            if (critical) {
                uiText(R.string.copy_abac4685c644, "Удалить навсегда")
            } else {
                uiText(R.string.copy_27bca309f5f8, "Подтвердить")
            },
            onConfirm,
            icon,
            enabled = !busy,
            destructive = critical || command.optString("action") in setOf("remove", "leave", "close"),
            testTag = "group-confirm",
        )
        // Cancel only calls onDismiss and stays enabled while busy.
        ShumButton(uiText(R.string.copy_8fbe9b75cbdf, "Отмена"), onDismiss, secondary = true)
    }
}
