package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

/**
 * Wraps the back handler and its state holders as a plain function value, usable wherever a () ->
 * Unit is expected.
 */
private class ProfileSettingsBackAction(
    private val onBack: () -> Unit,
    private val savingState: MutableState<Boolean>,
    private val editingNameState: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() = back(onBack, savingState, editingNameState, errorState)
}

// Back is ignored while a save runs; an open name editor closes first, otherwise the screen leaves.
private fun back(
    onBack: () -> Unit,
    savingState: MutableState<Boolean>,
    editingNameState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    if (savingState.value) return
    if (editingNameState.value) {
        editingNameState.value = false
        errorState.value = null
    } else {
        onBack()
    }
}
