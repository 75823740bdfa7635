/*
 * Renders the group creation form: a card with an avatar preview and a name field, a contact list
 * for choosing members, and a footer submit button. An avatar picker dialog is shown on top while
 * pickerOpen is true. The name, avatar, chosen member ids and picker visibility are all held in
 * rememberSaveable state, so they survive recomposition and saved-state restoration. The caller
 * never sees these values until onSubmit is called. While saving is true, the avatar, the action
 * row, the name field and the submit button are disabled, and opening the picker hides the footer
 * until the dialog is closed.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * onSubmit receives the trimmed name, the current avatar value and the selected personalChatId
 * values as a set. The screen keeps its own state after submitting, so the caller decides what
 * happens next.
 */
@Composable
internal fun CreateGroupScreen(
    contacts: List<ContactPreview>,
    saving: Boolean,
    onBack: () -> Unit,
    onSubmit: (String, String, Set<String>) -> Unit,
) {
    val nameState = rememberSaveable { mutableStateOf("") }
    val avatarState = rememberSaveable { mutableStateOf("") }
    // Members are stored as a list of personalChatId strings and turned into a Set wherever they
    // are read. Duplicates cannot build up, because every toggle passes through a set first.
    val membersState = rememberSaveable { mutableStateOf(listOf<String>()) }
    val pickerOpen = rememberSaveable { mutableStateOf(false) }
    // This is recomputed only when a different contacts value arrives. Contacts whose
    // personalChatId is blank are dropped, because selection is keyed by that id: of three
    // contacts where one has an id of spaces only, two are listed.
    val groupContacts = remember(contacts) {
        contacts.filter { candidate -> candidate.personalChatId.isNotBlank() }
    }
    ShumScaffold(
        header = {
            ShumHeader(
                onBack = onBack,
                title = { Term(term = Term.PartnerName) },
                subtitle = {
                    ShumSubtitle(
                        text = uiText(R.string.copy_b8899ca12a2c, "Выберите участников"),
                    )
                },
            )
        },
        footer = {
            if (!pickerOpen.value) {
                // The footer, and with it the submit button, is not composed while the avatar
                // picker is open.
                ShumFooter {
                    // The button is enabled only when not saving, the name has a non-whitespace
                    // character and at least one member is selected. A name of only spaces keeps
                    // it disabled, while "  Team " is sent as "Team".
                    IntingBtn(
                        onClick = {
                            onSubmit(nameState.value.trim(), avatarState.value, membersState.value.toSet())
                        },
                        text = uiText(R.string.copy_1f7ac2e4bf50, "Создать"),
                        isPrimary = true,
                        modifier = Modifier.testTag("create-group-submit-button"),
                        isEnabled = !saving && (nameState.value
                            .isNotBlank() && membersState.value.isNotEmpty()),
                    )
                }
            }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = contentHorizontalPadding(), vertical = sectionPadding()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsCard {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Tapping the avatar preview opens the same picker as the action row
                        // below, but does nothing while saving.
                        GroupAvatar(
                            avatarState.value,
                            nameState.value,
                            Modifier
                                .size(72.dp)
                                .clickable(
                                    enabled = !saving,
                                    onClick = { pickerOpen.value = true },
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
                    ShumActionRow(
                        icon = ProfileIcons.Avatar,
                        title = uiText(R.string.copy_d144cac89edf, "Выбрать аватар"),
                        isEnabled = !saving,
                        isDestructive = false,
                        onClick = { pickerOpen.value = true },
                    )
                    // Every edit keeps at most the first 80 characters, so a pasted 100-character
                    // name is cut to 80. Trimming happens only at submit.
                    OutlinedTextField(
                        value = nameState.value,
                        onValueChange = { nameState.value = it.take(80) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("group-name"),
                        enabled = !saving,
                        label = { Text(uiText(R.string.copy_e83a171f50d2, "Название группы")) },
                        singleLine = true,
                    )
                }
            }

            // Search is hidden, its callbacks do nothing, and plain contact clicks are ignored;
            // only the selection toggle changes state. A toggle removes the id if present and
            // otherwise adds it, then writes back a new list: selecting A, then B, then A again
            // leaves [B].
            MemberList(
                members = I18nText.Literal("Выбрать людей для группы"),
                searchQuery = "",
                onSearchChange = {},
                contacts = groupContacts,
                onContactClick = {},
                selectionMode = true,
                selectedContacts = membersState.value.toSet(),
                onToggleContact = { personalChatId ->
                    val current = membersState.value.toMutableSet()
                    if (!current.remove(personalChatId)) current.add(personalChatId)
                    membersState.value = current.toList()
                },
                showSearch = false,
                searchPlaceholder = I18nText.Resource(R.string.contacts_search_placeholder, "Поиск контактов"),
                emptyText = I18nText.Literal("Профили не найдены"),
            )
        }
    }

    // Picking stores the chosen avatar and closes the dialog. Cancelling only closes it, so the
    // previous avatar stays, and the footer returns either way.
    if (pickerOpen.value) {
        AvatarPickerDialog(
            current = avatarState.value,
            saving = saving,
            onPick = { selected ->
                avatarState.value = selected
                pickerOpen.value = false
            },
            onCancel = { pickerOpen.value = false },
        )
    }
}
