/*
 * Deletes a message for everyone and records the user's header avatar id on the frame.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.data.Message

internal class DeleteForEveryoneAction(
    private val recorded: MessageDisintegration.Frame,
    private val ownHeaderAvatarId: String?,
    private val viewModel: ChatViewModel,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // Set before the view model call; a null id sets recallAvatar to null.
        recorded.recallAvatar = ownHeaderAvatarId
        viewModel.deleteForEveryone(message)
    }
}
