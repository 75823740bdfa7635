/*
 * Opens a requested conversation once it is among the visible chats, going to the chat list and
 * then the chat. If the conversation is still absent after a sync newer than initialSync, it goes
 * to the chat list and sets an error instead. Both outcomes mark the request handled. Otherwise
 * nothing happens, so a later call can try again.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText
import kotlinx.coroutines.channels.Channel

internal fun openRequestedConversation(
    requestedConversationId: String?,
    chats: List<SocialConversation>,
    onNotificationHandled: () -> Unit,
    initialSync: Long,
    navigation: Channel<List<String>>,
    syncRevision: State<Long>,
    error: MutableState<String?>
) {
    val targetId = requestedConversationId ?: return
    // Hidden or locally deleted conversations count as missing.
    val exists = chats.any { chat ->
        chat.conversationId == targetId && !chat.hidden && !chat.locallyDeleted
    }
    if (exists) {
        moveTo(navigation, listOf("chats", "chat:$targetId"))
        onNotificationHandled()
    } else if (syncRevision.value > initialSync) {
        // The conversation is still missing after a newer sync, so it is treated as unavailable.
        moveTo(navigation, listOf("chats"))
        error.value = uiText(
            R.string.copy_b46bd7cc2ce1,
            "Этот чат недоступен. Список чатов обновлён."
        )
        onNotificationHandled()
    }
}
