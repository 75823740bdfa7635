/*
 * Renders one participant row in a lazy list. Tapping the avatar stores the participant in
 * previewParticipant, tapping the row opens a direct conversation, and the revoke action stores
 * the participant in revokeParticipant.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welrilio.messenger.network.Participant

@Composable
private fun LazyItemScope.ParticipantItemContent(
    index: Int,
    items: List<Participant>,
    ownDeviceId: String,
    onOpenDirectConversation: ((Participant) -> Unit)?,
    onRevokeParticipant: (suspend (String) -> Unit)?,
    previewParticipant: MutableState<Participant?>,
    participants: State<List<Participant>>,
    revokeParticipant: MutableState<Participant?>,
) {
    val participant = items[index]
    // The own device's row gets no click handler for opening a conversation.
    val isOwn = participant.deviceId == ownDeviceId
    ParticipantRow(
        participant = participant,
        isSelf = isOwn,
        onAvatarClick = {
            previewParticipant.value = participant
        },
        onClick = onOpenDirectConversation?.takeIf { !isOwn }?.let { open ->
            { open(participant) }
        },
        onRevoke = onRevokeParticipant?.takeIf {
            // The revoke action exists only when a revoke callback is given and
            // canRevokeParticipant allows it, checked against the current participant list.
            canRevokeParticipant(participants.value, ownDeviceId, participant.deviceId)
        }?.let {
            { revokeParticipant.value = participant }
        },
    )
}
