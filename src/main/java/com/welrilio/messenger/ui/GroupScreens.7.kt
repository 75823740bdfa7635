package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import org.json.JSONObject

/**
 * The title is trimmed for both the prompt and the payload, so the text shown matches the title
 * sent.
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
 * Reads and writes the state's value directly; the name only marks which flag it holds.
 */
private var MutableState<Boolean>.pickerOpen: Boolean get() = value; set(v) { value = v }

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
                    // Toggles rather than sets, so a second tap on the same row closes the picker.
                    groupPicker.pickerOpen = !groupPicker.pickerOpen
                }
            },
            enabled = !locked,
        )
    }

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

private fun leaveGroupAction(sendAction: (String, JSONObject) -> Unit, chat: SocialConversation) {
                    sendAction(
                        uiText(R.string.copy_279f155c6ec4, "Выйти из «{0}»? Уже доступная история сохранится.", chat.title),
                        groupCommand(chat, "leave"),
                    )
                }

/**
 * Built by hand rather than through groupCommand, so the payload carries only kind and
 * conversationId.
 */
private fun deleteGroupAction(sendAction: (String, JSONObject) -> Unit, chat: SocialConversation) {
                    sendAction(
                        groupDeleteConfirmation(chat),
                        JSONObject()
                            .put("kind", "delete")
                            .put("conversationId", chat.conversationId),
                    )
                }

private fun avatarSelectedAction(
    chat: SocialConversation,
    sendAction: (String, JSONObject) -> Unit,
    groupPicker: MutableState<Boolean>,
    selected: String,
) {
                            // Closed before the comparison so the picker never stays open after a
                            // choice.
                            groupPicker.pickerOpen = false
                            if (selected != chat.avatarId) {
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

@Composable
internal fun GroupRolesDialog(chat: SocialConversation, onDismiss: () -> Unit) {
    ShumPanelDialog(
        title = uiText(R.string.copy_f1f143bef186, "Роли и права в группе"),
        onDismiss = onDismiss,
        icon = ShumIcons.Shield,
        testTag = "group-roles-dialog",
    ) {
            // The dialog's column scope is passed on so the content lays out inside the panel.
            groupRolesDialogContent(onDismiss, chat, this)
        }
}
