/*
 * Updates the name through the invite client first; if that throws, the local save, Compose state
 * update and chat refreshes are skipped.
 */
package com.welrilio.messenger

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.updateDisplayName(value: String, displayName: MutableState<String>) {
    inviteClient.updateName(value)
    activationStore.saveDisplayName(value)
    displayName.value = value
    chatViewModel.refreshParticipants()
    chatViewModel.retrySync()
}
