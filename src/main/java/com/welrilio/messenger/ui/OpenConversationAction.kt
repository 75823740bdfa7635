/*
 * Wraps opening one conversation as a no-argument callback that passes its conversation id to
 * openRoute as the route, along with the stack and channel.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.data.SocialConversation
import kotlinx.coroutines.channels.Channel

private class OpenConversationAction(
    private val conversation: SocialConversation,
    private val stackState: MutableState<List<String>>,
    private val navigation: Channel<List<String>>,
) : () -> Unit {
    override fun invoke() {
        openRoute(stackState, navigation, conversation.conversationId)
    }
}
