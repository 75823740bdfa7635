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

// Back closes the help page first, then the chat picker, and only then the dialog.
private fun nearbyUnifiedDialogBack(dismiss: () -> Unit, help: MutableState<Boolean>, choosing: MutableState<Boolean>) {
    when {
        help.value -> help.value = false
        choosing.value -> choosing.value = false
        else -> dismiss()
    }
}
