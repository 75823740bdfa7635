/*
 * Takes navigation targets in order until the channel closes. A target equal to the current stack
 * only re-selects its conversation. Any other target runs a dissolve transition that applies the
 * new stack.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.ChatViewModel
import kotlinx.coroutines.channels.Channel

internal suspend fun socialNavigationLoop(
    navigation: Channel<List<String>>,
    dissolve: ScreenDissolveState,
    stack: MutableState<List<String>>,
    viewModel: ChatViewModel,
    error: MutableState<String?>
) {
    for (target in navigation) {
        // Navigating to the stack already shown only re-selects its conversation, without a transition.
        if (target == stack.value) {
            socialConversationTarget(target)?.let(viewModel::selectConversation)
        } else {
            dissolve.transition(target.last()) {
                applyUserNavigation(target, stack, viewModel, error)
            }
        }
    }
}

/**
 * For example, listOf("chats", "chat:42") yields "42", and a top entry without the chat: prefix
 * yields null.
 */
private fun socialConversationTarget(target: List<String>): String? =
    target.last().takeIf { it.startsWith("chat:") }?.substringAfter(':')
