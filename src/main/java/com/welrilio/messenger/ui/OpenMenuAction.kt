/*
 * Click handler that shows a menu by setting its shared flag to true.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

private class OpenMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
