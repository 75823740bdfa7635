/*
 * Starts a restore: the controller prepares an operation from the entered number and code, the
 * screen stores it, wipes the code field and resets the saved and copied flags, then submits.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.RecoveryOperation
import com.welrilio.messenger.network.ShumRecoveryController

internal suspend fun restoreSubmit(
    controller: ShumRecoveryController,
    numberState: MutableState<String>,
    codeState: MutableState<String>,
    operationState: MutableState<RecoveryOperation?>,
    savedState: MutableState<Boolean>,
    copiedState: MutableState<Boolean>,
) {
    operationState.value = controller.prepareRestore(numberState.value, codeState.value)
    // The code is read by prepareRestore on the line above and cleared only after that call
    // returns, so a failing prepare keeps the entered text.
    codeState.value = ""
    savedState.value = false
    copiedState.value = false
    controller.submit()
}
