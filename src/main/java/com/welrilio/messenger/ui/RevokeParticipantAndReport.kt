package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.Participant

private suspend fun revokeParticipantAndReport(
    revoke: suspend (String) -> Unit,
    participant: Participant,
    revokeParticipant: MutableState<Participant?>,
    revocationError: MutableState<String?>,
    revocationInProgress: MutableState<Boolean>,
) {
    // Cancellation caught by runCatching is rethrown, and the pending participant is cleared on
    // success or failure.
    runCatching { revoke(participant.deviceId) }
        .onSuccess { revokeParticipant.value = null }
        .onFailure {
            if (it is CancellationException) throw it
            revokeParticipant.value = null
            // Uses the localized default when the exception carries no message.
            revocationError.value = it.message ?: uiText(R.string.copy_98470d8b52db, "Не удалось удалить участника")
        }
    // Cleared only after revoke returns or fails without cancellation.
    revocationInProgress.value = false
}
