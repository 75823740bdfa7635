/*
 * Runs the finishing step once the code is saved: the controller is told first, then the
 * operation's number and the completion flag are published, so a throwing codeSaved() leaves both
 * states unchanged.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.RecoveryOperation
import com.welrilio.messenger.network.ShumRecoveryController

internal suspend fun codeSavedComplete(
    controller: ShumRecoveryController,
    operation: RecoveryOperation,
    completedNumberState: MutableState<String>,
    completeState: MutableState<Boolean>,
) {
    controller.codeSaved()
    completedNumberState.value = operation.number
    completeState.value = true
}
