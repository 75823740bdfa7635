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
