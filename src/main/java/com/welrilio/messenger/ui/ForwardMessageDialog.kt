/*
 * Shows a modal dialog where the user picks one conversation, then runs the supplied suspend
 * `onForward` callback and closes the dialog if it succeeds. Chats are narrowed twice. First they
 * are filtered to sendable, visible, open, not locally deleted ones, and to non-self chats when
 * `appOnly` is set. Then a case-insensitive title search narrows them further. The chosen id lives
 * in local state unless `lockedRecipient` pins it. While the callback runs, the `sending` flag
 * disables every control and dismissal. Failures stay inside the dialog as an error line.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDeliveryRejected
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.data.userMessage
import com.welrilio.messenger.i18n.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ForwardMessageDialog(
    chats: List<SocialConversation>,
    onDismiss: () -> Unit,
    appOnly: Boolean = false,
    title: String? = null,
    confirmLabel: String? = null,
    lockedRecipient: String? = null,
    hint: String? = null,
    onForward: suspend (String) -> Boolean
) {
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition. With `appOnly` the self chat is excluded as well.
    val candidates = chats.filter { chat ->
        chat.canSend && !chat.hidden && !chat.closed && !chat.locallyDeleted && (!appOnly || !chat.isSelf)
    }
    // `lockedRecipient` wins over the user's pick. The id is resolved only against candidates, so
    // an id that was filtered out gives null and keeps the send button disabled.
    val selectedRecipient = candidates.firstOrNull { it.conversationId == (lockedRecipient ?: selected.value) }
    val dialogTitle = title ?: uiText(R.string.copy_54363bd6bd68, "Переслать сообщение")
    // Does nothing when no recipient resolves. It does not guard against re-entry itself and
    // relies on the disabled button while `sending` is true.
    val send = {
        val recipientId = selectedRecipient?.conversationId
        if (recipientId != null) {
            // Set before launching so the next recomposition disables the controls and dismissal.
            // The previous error is cleared for the new attempt.
            sending.value = true
            sendError.value = null
            scope.launch {
                try {
                    val completed = onForward(recipientId)
                    // A false result counts as failure. The generic branch below then shows this
                    // exception's message, because that message is non-null.
                    if (!completed) throw IllegalStateException("Check failed.")
                    // Reached only when the callback returned true.
                    onDismiss()
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown rather than shown as an error, for example when the
                    // scope ends because the dialog leaves composition.
                    throw cause
                } catch (cause: MessageDeliveryRejected) {
                    // Delivery rejections show their own user-facing text instead of the raw
                    // exception message.
                    sendError.value = cause.userMessage()
                } catch (cause: Exception) {
                    // The fallback text appears only for exceptions whose message is null.
                    sendError.value = cause.message ?: uiText(R.string.copy_4130951f954f, "Не удалось переслать. Попробуй ещё раз.")
                } finally {
                    // Runs on every outcome, including cancellation, so the controls are
                    // re-enabled.
                    sending.value = false
                }
            }
        }
    }

    // Back and outside taps cannot close the dialog while a send is in flight.
    ShumPanelDialog(
        title = dialogTitle,
        onDismiss = onDismiss,
        dismissEnabled = !sending.value,
        testTag = "forward-message"
    ) {
        Text(text = hint ?: uiText(R.string.copy_1d92c399d458, "Выбери, кому отправить. Имя автора и исходный чат не передаются."), color = SettingsMuted)
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().testTag("forward-search"),
            enabled = !sending.value,
            placeholder = { Text("Поиск") },
            singleLine = true
        )
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The query is trimmed, and a blank query matches every title. Rows are keyed by
            // `conversationId`, so ids must be unique among candidates. With a locked recipient,
            // only that recipient's row is clickable, and both the highlight and the radio button
            // follow `lockedRecipient ?: selected`.
            items(items = candidates.filter { it.title.contains(query.value.trim(), ignoreCase = true) }, key = { it.conversationId }) { chat ->
                Surface(
                    onClick = {
                        selected.value = chat.conversationId
                        sendError.value = null
                    },
                    modifier = Modifier.fillMaxWidth().testTag("forward-recipient-${chat.conversationId}"),
                    enabled = !sending.value && (lockedRecipient == null || lockedRecipient == chat.conversationId),
                    shape = RoundedCornerShape(16.dp),
                    color = if ((lockedRecipient ?: selected.value) == chat.conversationId) numberBlue else numberPaper,
                    border = BorderStroke(1.dp, numberInk)
                ) {
                    Row(
                        modifier = Modifier.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Group chats show a group avatar. Direct chats show the peer's avatar, or
                        // no avatar when `peer` is null.
                        if (chat.isGroup) GroupAvatar(chat.avatarId, chat.title, Modifier.size(40.dp))
                        else chat.peer?.let { PersonAvatar(it, Modifier.size(40.dp)) }
                        Text(chat.title, modifier = Modifier.weight(1f), color = numberInk)
                        RadioButton(selected = (lockedRecipient ?: selected.value) == chat.conversationId, onClick = null)
                    }
                }
            }
        }
        // This checks the unsearched candidates. A search with no matches therefore shows an empty
        // list without this message.
        if (candidates.isEmpty()) Text(uiText(R.string.copy_cbb5b3bdfc53, "Пока нет доступных чатов"))
        if (appOnly) {
            Text(
                uiText(R.string.delivery_forward_app_only, "Это вложение будет доступно только в приложении."),
                modifier = Modifier.testTag("forward-app-only"),
                color = SettingsMuted
            )
        }
        // The error stays visible until the user taps a row or starts another send.
        sendError.value?.let { errorText ->
            Text(
                text = errorText,
                color = MaterialTheme.colorScheme.error
            )
        }
        if (sending.value) SignalTapeProgress(modifier = Modifier.fillMaxWidth().height(8.dp))
        // Label priority: the in-progress text first, then the app-only text, then `confirmLabel`,
        // then the default. `appOnly` therefore overrides a custom `confirmLabel`.
        ShumButton(
            text = if (sending.value) {
                uiText(R.string.copy_899dce11fb2c, "Отправляем…")
            } else if (appOnly) {
                uiText(R.string.delivery_send_app_only, "Отправить в приложение")
            } else {
                confirmLabel ?: uiText(R.string.copy_1b7478f4a5fd, "Переслать")
            },
            onClick = send,
            enabled = selectedRecipient != null && !sending.value
        )
        // Cancel is disabled during sending, just like dismissal.
        ShumButton(
            text = uiText(R.string.copy_8fbe9b75cbdf, "Отмена"),
            onClick = onDismiss,
            secondary = true,
            enabled = !sending.value
        )
    }
}
