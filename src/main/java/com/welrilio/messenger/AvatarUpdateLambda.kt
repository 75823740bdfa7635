/*
 * Applies a newly picked avatar: it is sent to the server only while networking is enabled, then
 * saved locally and shown, the participants are refreshed and the picker is closed.
 */
package com.welrilio.messenger

import androidx.compose.runtime.MutableState

class AvatarUpdateLambda(
    private val activity: MainActivity,
    private val avatarId: MutableState<String?>,
    private val showAvatarChange: MutableState<Boolean>
) {
    suspend operator fun invoke(newAvatarId: String) {
        if (activity.networkConfig.isEnabled) {
            activity.inviteClient.updateAvatar(newAvatarId)
        }
        activity.activationStore.saveAvatar(newAvatarId)
        avatarId.value = newAvatarId
        activity.chatViewModel.refreshParticipants()
        showAvatarChange.value = false
    }
}
