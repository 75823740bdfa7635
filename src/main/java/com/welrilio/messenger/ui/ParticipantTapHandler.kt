/*
 * Handles a tap on a message's sender: in a group conversation it opens a chat with that sender,
 * and otherwise it asks for a preview of the sender's avatar.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.SocialConversation

internal class ParticipantTapHandler(
    private val message: Message,
    private val socialConversation: SocialConversation?,
    private val onParticipantChat: ((String) -> Unit)?,
    private val ownDeviceId: String?,
    private val participantAvatarIds: Map<String, String>,
    private val participantNamesState: State<Map<String, String>>,
    private val avatarPreviewState: MutableState<AvatarPreviewRequest?>
) : (() -> Unit) {
    override fun invoke() {
        if (socialConversation?.isGroup == true) {
            val senderDeviceId = message.senderDeviceId
            // Own messages, messages with no sender id and a missing chat callback all fall
            // through to the avatar preview.
            if (onParticipantChat != null && senderDeviceId != null && senderDeviceId != ownDeviceId) {
                onParticipantChat(senderDeviceId)
                return
            }
        }
        // No preview is requested when the sender has no avatar id, but the name passed along may
        // still be null.
        participantAvatarIds[message.senderDeviceId]?.let { avatarId ->
            avatarPreviewState.value = AvatarPreviewRequest(avatarId, participantNamesState.value[message.senderDeviceId])
        }
    }
}
