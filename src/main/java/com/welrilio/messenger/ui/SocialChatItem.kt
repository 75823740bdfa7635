/*
 * Renders one row of a lazy conversation list and combines per-device operation, connection and
 * snapshot state into contact feedback for the row's peer. The row's delete callback passes the
 * chat and the shared confirmation state to confirmConversationDelete. A tap passes the chat, the
 * shared stack and the navigation channel to openConversation.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrilio.messenger.data.ConnectionState
import com.welrilio.messenger.data.SocialConversation
import kotlinx.coroutines.channels.Channel

internal class SocialChatItem(
    private val items: List<SocialConversation>,
    private val busy: Boolean,
    private val navigation: Channel<List<String>>,
    private val stackDelegate: MutableState<List<String>>,
    private val ownDeviceId: String,
    private val confirmationDelegate: MutableState<ConversationDeletion?>,
    private val operationsDelegate: State<Map<String, TrustedContactOperationState>>,
    private val connectionDelegate: State<Map<String, ConnectionState>>,
    private val snapshotDelegate: State<Map<String, TrustContactSnapshot>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, because List indexing throws otherwise.
        val chat = items[index]
        // A chat without a peer passes a null device id.
        val feedback = contactFeedback(
            ownDeviceId,
            operationsDelegate,
            connectionDelegate,
            snapshotDelegate,
            chat.peer?.deviceId
        )
        // Deleting is offered only while idle and never for the self conversation.
        SocialChatRow(
            chat,
            feedback,
            if (busy || chat.isSelf) {
                null
            } else {
                { confirmConversationDelete(chat, confirmationDelegate) }
            }
        ) {
            openConversation(chat, stackDelegate, navigation)
        }
    }
}
