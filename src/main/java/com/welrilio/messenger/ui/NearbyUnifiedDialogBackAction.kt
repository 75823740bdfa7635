package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

/**
 * Function object that forwards the same dismiss callback and both states to
 * nearbyUnifiedDialogBack.
 */
private class NearbyUnifiedDialogBackAction(
    private val dismiss: () -> Unit,
    private val help: MutableState<Boolean>,
    private val choosing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = nearbyUnifiedDialogBack(dismiss, help, choosing)
}
