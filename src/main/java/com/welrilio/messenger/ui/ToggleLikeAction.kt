/*
 * Toggles a reaction of the given kind on one message through the view model.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.ReactionKind

internal class ToggleLikeAction(
    private val viewModel: ChatViewModel,
    private val message: Message,
) : (ReactionKind) -> Unit {
    /**
     * The kind comes from the caller, while the message is fixed at construction.
     */
    override fun invoke(kind: ReactionKind) {
        viewModel.toggleLike(message, kind)
    }
}
