/*
 * Lets the user pick which chat a piece of advice goes to. It keeps only conversations that can
 * send and are neither hidden nor locally deleted, shows them as tappable rows in a scrolling
 * list, and passes the tapped conversation to onChoose. While busy is true, the rows, outside
 * dismissal and the cancel button are all disabled, and a progress strip with a status line
 * appears. The caller owns busy and whatever happens after a choice.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText

@Composable
fun AdviceShareDialog(
    chats: List<SocialConversation>,
    busy: Boolean,
    onDismiss: () -> Unit,
    onChoose: (SocialConversation) -> Unit
) {
    // All three conditions must hold for a chat to be listed; if none pass, an empty-state message
    // replaces the list.
    val available = chats.filter { conversation ->
        conversation.canSend && !conversation.hidden && !conversation.locallyDeleted
    }
    ShumPanelDialog(
        title = uiText(R.string.copy_9229de5ebddd, "Кому кинуть совет?"),
        onDismiss = onDismiss,
        icon = ProfileIcons.Advice,
        dismissEnabled = !busy,
        testTag = "advice-recipients"
    ) {
        Text(uiText(R.string.copy_664269e4dc3d, "Выбери чат — совет появится в поле ввода."), color = SettingsMuted, style = MaterialTheme.typography.bodyMedium)
        if (available.isEmpty()) {
            Text(uiText(R.string.copy_335513f1a47f, "Пока нет доступных чатов. Открой переписку со своим человеком или создай группу."))
        } else {
            // Capping the height at 380dp makes a long list scroll inside the dialog instead of
            // stretching it.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp).testTag("advice-recipient-list"),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying rows by conversationId keeps each row's identity when the list changes;
                // these ids must be unique, or the lazy list rejects them.
                items(available, key = { it.conversationId }) { conversation ->
                    AdviceRecipientRow(
                        conversation = conversation,
                        enabled = !busy,
                        onClick = { onChoose(conversation) }
                    )
                }
            }
        }
        // Shown only while a choice is being handled, alongside the disabled rows and dismissal.
        if (busy) {
            SignalTapeProgress(modifier = Modifier.fillMaxWidth().height(8.dp))
            Text(uiText(R.string.copy_d817300454de, "Открываем чат…"), style = MaterialTheme.typography.bodySmall)
        }
        // Cancel follows the same busy rule as dismissEnabled, so the dialog cannot be closed
        // mid-operation.
        ShumButton(uiText(R.string.copy_8fbe9b75cbdf, "Отмена"), onDismiss, enabled = !busy, primary = true)
    }
}

/** One chat the advice can go to: its avatar and title on a paper row. */
@Composable
private fun AdviceRecipientRow(conversation: SocialConversation, enabled: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag("advice-recipient-${conversation.conversationId}"),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = numberPaper,
        border = BorderStroke(1.dp, numberInk)
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Group chats always get a group avatar; other chats show a person avatar only when
            // peer is non-null, otherwise no avatar at all.
            if (conversation.isGroup) GroupAvatar(conversation.avatarId, conversation.title, Modifier.size(40.dp))
            else conversation.peer?.let { PersonAvatar(it, Modifier.size(40.dp)) }
            // weight(1f) gives the title all the width left after the avatar.
            Text(conversation.title, modifier = Modifier.weight(1f), color = numberInk)
        }
    }
}
