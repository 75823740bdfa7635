/*
 * Labelled action with a callback; defaults to non-primary and enabled.
 */
package com.welrilio.messenger.ui

data class GestureDialogAction(
    val text: String,
    val primary: Boolean = false,
    val enabled: Boolean = true,
    val run: () -> Unit,
)
