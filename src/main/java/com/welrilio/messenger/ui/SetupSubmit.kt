/*
 * Starts a setup for the user's own number at the current revision: the prepared operation is
 * stored, the saved and copied flags are reset, and only then is it submitted.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.data.OwnShumNumber
import com.welrilio.messenger.network.RecoveryOperation
import com.welrilio.messenger.network.ShumRecoveryController

internal suspend fun setupSubmit(
    controller: ShumRecoveryController,
    ownState: MutableState<OwnShumNumber?>,
    revisionState: MutableLongState,
    operationState: MutableState<RecoveryOperation?>,
    savedState: MutableState<Boolean>,
    copiedState: MutableState<Boolean>,
) {
    // With no own number loaded this throws IllegalArgumentException before the controller is
    // called or any state changes.
    val own = requireNotNull(ownState.value)
    operationState.value = controller.prepareSetup(own.number, revisionState.longValue)
    savedState.value = false
    copiedState.value = false
    controller.submit()
}
