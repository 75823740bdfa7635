/*
 * Discards through the controller, then clears the saved and copied flags and bumps reloadState so
 * code keyed on that counter runs again; a throwing discard changes no state.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.ShumRecoveryController

internal suspend fun discardAndReload(
    controller: ShumRecoveryController,
    savedState: MutableState<Boolean>,
    copiedState: MutableState<Boolean>,
    reloadState: MutableIntState,
) {
    controller.discard()
    savedState.value = false
    copiedState.value = false
    reloadState.intValue = reloadState.intValue + 1
}
