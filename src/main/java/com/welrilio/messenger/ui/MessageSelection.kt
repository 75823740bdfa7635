/*
 * Provides the composables for multi-message selection in a chat. SelectableMessage wraps each
 * message row and, while selection is active, lays a full-row tap target with a checkbox over it.
 * MessageSelectionActions draws the toolbar with the count and an action menu. Copy, bookmark,
 * recall and local delete run through a local operate helper that runs one action at a time and
 * passes the ids of handled messages to onCompleted. Recall first asks for confirmation, and
 * forwarding opens ForwardMessageDialog, which tracks forwarded ids so a retry skips them.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.ForwardedContent
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDeliveryPolicy
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.canBookmark
import com.welrilio.messenger.data.canRecall
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Each label below passes a string resource and inline Russian text to uiText; the RowScope
 * receiver lets a lambda be used as button content.
 */
internal val cancelTextButton: @Composable RowScope.() -> Unit =
    { Text(uiText(R.string.copy_8fbe9b75cbdf, "Отмена")) }

/**
 * Uses the same resource as the menu title in MessageSelectionActions.
 */
internal val wordsAndDeedsTextButton: @Composable RowScope.() -> Unit =
    { Text(uiText(R.string.copy_f4bc40f36f9b, "Слова и дела")) }

/**
 * Text and icon lambdas come in pairs for menu rows; each icon is drawn by MessageActionIcon for
 * its MessageAction value.
 */
internal val replyText: @Composable () -> Unit = { Text(uiText(R.string.copy_b9af23eeff5d, "Ответить")) }
internal val replyIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.REPLY) }
internal val editText: @Composable () -> Unit = { Text(uiText(R.string.copy_b8b151d41743, "Изменить")) }
internal val editIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.EDIT) }
internal val forwardText: @Composable () -> Unit = { Text(uiText(R.string.copy_1b7478f4a5fd, "Переслать")) }
internal val forwardIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.FORWARD) }
internal val copyText: @Composable () -> Unit = { Text(uiText(R.string.copy_1ecddf40bfeb, "Копировать")) }
internal val copyIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.COPY) }
internal val pencilBookmarkIcon: @Composable () -> Unit = { PencilBookmarkIcon() }
/**
 * Error colour marks recall as destructive; recallWordsSettingsText has the same text without the
 * colour.
 */
internal val recallWordsErrorText: @Composable () -> Unit =
    { Text(uiText(R.string.recall_words, "Забрать свои слова обратно"), color = MaterialTheme.colorScheme.error) }
/**
 * The delete icons take the error colour as an explicit tint, matching the error-coloured delete
 * text.
 */
internal val deleteAllIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.DELETE_ALL, MaterialTheme.colorScheme.error) }
internal val deleteSelfText: @Composable () -> Unit =
    { Text(uiText(R.string.copy_6be1717ae6b1, "Удалить у себя"), color = MaterialTheme.colorScheme.error) }
internal val deleteLocalIcon: @Composable () -> Unit = { MessageActionIcon(MessageAction.DELETE_LOCAL, MaterialTheme.colorScheme.error) }

/**
 * Has the same resource and text as recallWordsErrorText, but no error colour and a RowScope
 * receiver for button slots.
 */
internal val recallWordsSettingsText: @Composable RowScope.() -> Unit =
    { Text(uiText(R.string.recall_words, "Забрать свои слова обратно")) }

/**
 * Identical in resource and text to cancelTextButton.
 */
internal val cancelSettingsTextButton: @Composable RowScope.() -> Unit =
    { Text(uiText(R.string.copy_8fbe9b75cbdf, "Отмена")) }

/**
 * Explains the effect of a recall: the message disappears for everyone, for offline users after
 * they reconnect, but copies the other person saved stay with them.
 */
internal val messageDisappearsText: @Composable () -> Unit = {
    Text(uiText(R.string.copy_2d6ddf1d25b3, "Сообщение исчезнет у всех. У тех, кто сейчас офлайн, — после подключения. Сохранённые собеседником копии останутся у него."))
}

/**
 * Passing active = false renders content unchanged with no overlay; enabled = false keeps the
 * checkbox visible but ignores taps.
 */
@Composable
internal fun SelectableMessage(
    active: Boolean,
    selected: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    content: @Composable () -> Unit
) {
    // Resolved here, outside the semantics block, and captured by that block below.
    val description = uiText(R.string.selection_select, "Выбрать")
    // The tint depends only on selected, so a selected row stays tinted even while active is
    // false.
    val background = if (selected) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
    } else {
        Color.Transparent
    }
    Box(Modifier.fillMaxWidth().background(background)) {
        Box(
            Modifier.fillMaxWidth()
                .then(if (active) Modifier.padding(start = 36.dp)
                    .clearAndSetSemantics {} else Modifier)
        ) {
            content()
        }
        if (active) {
            // Drawn after content, so this box lies on top; matchParentSize makes a tap anywhere
            // on the row toggle selection.
            Box(
                Modifier.matchParentSize()
                    .clickable(
                        enabled = enabled,
                        onClick = onToggle
                    )
                    .semantics {
                        // Exposes the selected state to accessibility, because the cleared content
                        // and the callback-less checkbox report none.
                        this.selected = selected
                        contentDescription = description
                    }
                    .testTag("message-selection-target")
            ) {
                // With onCheckedChange = null the checkbox only displays state, and the overlay's
                // clickable remains the single tap target.
                Checkbox(
                    checked = selected,
                    onCheckedChange = null,
                    enabled = enabled,
                    modifier = Modifier.align(Alignment.CenterStart).size(36.dp)
                )
            }
        }
    }
}

/**
 * onCompleted receives the clientIds that an action handled, which the caller can deselect; a null
 * onEdit hides the edit item.
 */
@Composable
internal fun MessageSelectionActions(
    selected: List<Message>,
    viewModel: ChatViewModel,
    chats: List<SocialConversation>,
    bookmarks: MessageBookmarksState,
    canRecall: Boolean,
    onClear: () -> Unit,
    onCompleted: (Set<String>) -> Unit,
    onReply: (Message) -> Unit,
    onEdit: ((Message) -> Unit)?
) {
    // Returning before the remember calls drops all this state when the selection empties, so a
    // new selection starts with no error, menu or dialog.
    if (selected.isEmpty()) return
    var menuOpen by remember { mutableStateOf(false) }
    var confirmRecall by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value shows the forward dialog; it holds a copy of the selection taken when
    // Forward was tapped.
    var forwardRequest by remember { mutableStateOf<List<Message>?>(null) }
    // Once set, the dialog is locked to this chat so a retry goes to the same recipient.
    var forwardRecipient by remember { mutableStateOf<String?>(null) }
    // A plain set, not snapshot state: writes cause no recomposition, and the set is read in
    // onForward and on dismiss.
    val forwardedIds = remember { mutableSetOf<String>() }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Runs one action at a time; messages the action did not report stay selected.
    fun operate(action: suspend () -> Set<String>) {
        // A second call while an action runs is ignored, so two actions never overlap.
        if (working) return
        working = true
        menuOpen = false
        error = null
        scope.launch {
            try {
                // The comparison uses the list captured when operate was called. Example: 3
                // selected, action returns 2 ids, onCompleted gets those 2 and the partial-result
                // message appears.
                val changed = action()
                onCompleted(changed)
                if (changed.size != selected.size) {
                    error = uiText(
                        R.string.selection_partial,
                        "Часть сообщений осталась выделенной. Повтори действие для них."
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = uiText(
                    R.string.selection_failed,
                    "Не удалось выполнить действие. Выделение сохранено."
                )
            } finally {
                working = false
            }
        }
    }

    // The handler always consumes back; it clears the selection only when no action, forward
    // dialog or recall confirmation is pending, otherwise back does nothing here.
    BackHandler {
        if (!working && forwardRequest == null && !confirmRecall) onClear()
    }
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        Column {
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Disabled while working so the selection can't be cleared under a running action.
                TextButton(onClick = onClear, enabled = !working) {
                    Icon(
                        Icons.Filled.Close,
                        uiText(R.string.selection_cancel, "Отменить")
                    )
                }
                // The count fills the {0} placeholder.
                Text(
                    uiText(R.string.selection_count, "Выбрано: {0}", selected.size),
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall
                )
                Box {
                    TextButton(
                        onClick = { menuOpen = true },
                        enabled = !working,
                        modifier = Modifier.testTag("selection-actions")
                    ) {
                        Icon(
                            Icons.Filled.MoreVert,
                            uiText(R.string.selection_actions, "Действия")
                        )
                    }
                    ShumDropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        title = uiText(R.string.copy_f4bc40f36f9b, "Слова и дела")
                    ) {
                        // Reply and edit make sense only for exactly one message; each hands the
                        // message off and then clears the selection.
                        if (selected.size == 1) {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        uiText(
                                            R.string.selection_reply,
                                            "Ответить на сообщение"
                                        )
                                    )
                                },
                                onClick = {
                                    menuOpen = false
                                    onReply(selected.single())
                                    onClear()
                                },
                                leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                            )
                            if (onEdit != null) DropdownMenuItem(text = {
                                Text(
                                    uiText(R.string.copy_edit_message, "Редактировать")
                                )
                            }, onClick = {
                                menuOpen = false
                                onEdit(selected.single())
                                onClear()
                            }, leadingIcon = { Icon(Icons.Filled.Edit, null) })
                        }
                        // Shown only if every selected message can be forwarded; starting a
                        // request resets ids and recipient left from an earlier forward.
                        if (selected.all { ForwardedContent.canForward(it) }) DropdownMenuItem(
                            text = { Text(uiText(R.string.chat_forward, "Переслать")) },
                            onClick = {
                                menuOpen = false
                                forwardedIds.clear()
                                forwardRecipient = null
                                forwardRequest = selected.toList()
                            },
                            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Send, null) }
                        )
                        // copyMessages returns the ids it copied, which decide the partial-result
                        // message in operate.
                        DropdownMenuItem(text = {
                            Text(
                                uiText(R.string.copy_1ecddf40bfeb, "Копировать")
                            )
                        }, onClick = {
                            operate { viewModel.copyMessages(selected, clipboard) }
                        }, leadingIcon = { Icon(Icons.Filled.Share, null) })
                        // True only if every selected clientId is already bookmarked. Example: 2
                        // of 3 bookmarked gives false, so the item adds bookmarks and passes
                        // false.
                        val allBookmarked = selected.all { message ->
                            bookmarks.messages.any { it.clientId == message.clientId }
                        }
                        // Disabled while the bookmark state reports busy.
                        if (selected.all { it.canBookmark() }) DropdownMenuItem(
                            text = {
                                Text(
                                    if (allBookmarked) uiText(
                                        R.string.copy_2c0414c7987a,
                                        "Убрать с карандаша"
                                    ) else uiText(R.string.copy_2d68eec90f10, "Беру на карандаш")
                                )
                            },
                            onClick = {
                                operate { MessageSelectionBookmark(selected, bookmarks, allBookmarked) }
                            },
                            leadingIcon = { Icon(Icons.Filled.Star, null) },
                            enabled = !bookmarks.busy
                        )
                        HorizontalDivider()
                        // Needs both the caller's flag and canRecall on every message; tapping
                        // only opens the confirmation, the recall runs from its confirm button.
                        if (canRecall && selected.all { it.canRecall() }) DropdownMenuItem(
                            text = {
                                Text(
                                    uiText(
                                        R.string.selection_recall,
                                        "Забрать слова и дела"
                                    ),
                                    color = MaterialTheme.colorScheme.error
                                )
                            },
                            onClick = {
                                menuOpen = false
                                confirmRecall = true
                            },
                            leadingIcon = { Icon(Icons.Filled.Refresh, null) }
                        )
                        // Local delete has no precondition and is offered for any selection.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    uiText(R.string.copy_6be1717ae6b1, "Удалить у себя"),
                                    color = MaterialTheme.colorScheme.error
                                )
                            },
                            onClick = {
                                operate { viewModel.deleteMessages(selected) }
                            },
                            leadingIcon = { Icon(Icons.Filled.Delete, null) }
                        )
                    }
                }
            }
            // A thin progress strip shows while an operate action runs.
            if (working) SignalTapeProgress(Modifier.fillMaxWidth().height(4.dp))
            error?.let { value ->
                Text(
                    value,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                )
            }
        }
    }
    // Confirm closes the dialog before starting operate; the cancel button is the emphasized one.
    if (confirmRecall) ShumAlertDialog(
        onDismissRequest = { confirmRecall = false },
        title = {},
        text = {
            Text(
                uiText(
                    R.string.selection_recall_confirm,
                    "Забрать сообщений: {0}?",
                    selected.size
                )
            )
        },
        confirmButton = {
            ShumSettingsButton(
                onClick = {
                    confirmRecall = false
                    operate { viewModel.recallMessages(selected) }
                }
            ) {
                // The confirm label is kept apart from the dialog text, which carries the count.
                Text(uiText(R.string.message_recall_button, "Забрать"))
            }
        },
        dismissButton = {
            ShumSettingsButton(
                onClick = { confirmRecall = false },
                emphasized = true
            ) {
                // Dismissing only closes the dialog and leaves the selection intact.
                Text(uiText(R.string.action_cancel, "Отмена"))
            }
        }
    )
    forwardRequest?.let { messages ->
        val hasAppOnly = messages.any {
            MessageDeliveryPolicy.surface(it.body) ==
                MessageDeliveryPolicy.Surface.APP_ONLY
        }
        // onDismiss reports the ids forwarded so far, even after a partial failure, so only those
        // get deselected.
        ForwardMessageDialog(
            chats = chats,
            onDismiss = {
                onCompleted(forwardedIds.toSet())
                forwardRequest = null
            },
            appOnly = hasAppOnly,
            title = uiText(
                R.string.selection_forward,
                "Переслать сообщений: {0}",
                messages.size
            ),
            lockedRecipient = forwardRecipient,
            onForward = { contactId ->
                val current = viewModel.currentSelection(messages).associateBy { it.clientId }
                messages.forEach { message ->
                    if (message.clientId !in forwardedIds) {
                        // Each message is looked up in the current state from currentSelection;
                        // one no longer there throws IllegalStateException with this text and
                        // stops the loop. Ids already in forwardedIds are skipped, so a retry
                        // resends only the rest.
                        val live = current[message.clientId]
                            ?: kotlin.error(
                                uiText(
                                    R.string.copy_a77ccc193dcc,
                                    "Это сообщение уже нельзя переслать"
                                )
                            )
                        // check throws when forwardMessage returns false, before the id is
                        // recorded, so that message is retried next time.
                        check(viewModel.forwardMessage(live, contactId))
                        // Example: with 3 messages where the second fails, the first is recorded,
                        // the recipient is locked, and a retry sends the second and third to the
                        // same chat.
                        forwardRecipient = contactId
                        // Recorded only after a successful forward, so forwardedIds lists exactly
                        // the messages delivered to the recipient.
                        forwardedIds += message.clientId
                    }
                }
                true
            }
        )
    }
}
