/*
 * Click handler that hides a menu by setting its shared flag to false.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

private class CloseMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
