/*
 * Builds a delete confirmation when invoked and puts it in the shared state as a message paired
 * with a JSON payload that carries a kind and the conversation id.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.R
import com.welrilio.messenger.data.SocialConversation
import com.welrilio.messenger.i18n.uiText

import org.json.JSONObject

internal class ConfirmDeleteAction(
    private val conversation: SocialConversation,
    private val confirmation: MutableState<Pair<String, JSONObject>?>
) : () -> Unit {
    override fun invoke() {
        // Closed groups, and groups with a null role, get kind delete with the group message;
        // every other chat, including open groups with a role, gets local_delete.
        confirmation.value = if (conversation.isGroup && (conversation.closed || conversation.role == null)) groupDeleteConfirmation(conversation) to JSONObject().put("kind", "delete").put("conversationId", conversation.conversationId)
        else uiText(R.string.copy_0d5c96ec82c3, "Удалить чат с этого телефона? История, черновик и сообщения этого чата будут удалены здесь. У собеседника ничего не изменится.") to JSONObject().put("kind", "local_delete").put("conversationId", conversation.conversationId)
    }
}
