/*
 * Stores each text layout it receives in the shared frame, replacing the previous value.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.text.TextLayoutResult

internal class TextLayoutRecorder(private val recorded: MessageDisintegration.Frame) : (androidx.compose.ui.text.TextLayoutResult) -> Unit {
    override fun invoke(it: TextLayoutResult) {
        recorded.textLayout = it
    }
}
