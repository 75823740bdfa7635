/*
 * Stores each offset it receives as the shared frame's text origin, replacing the last one.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.geometry.Offset

internal class TextOriginRecorder(private val recorded: MessageDisintegration.Frame) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        recorded.textOrigin = offset
    }
}
