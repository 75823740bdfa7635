/*
 * Revokes a participant through the invite client, then asks the chat view model to refresh
 * participants.
 */
package com.welrilio.messenger

internal suspend fun MainActivity.revokeParticipant(participantId: String) {
    inviteClient.revokeParticipant(participantId)
    chatViewModel.refreshParticipants()
}
