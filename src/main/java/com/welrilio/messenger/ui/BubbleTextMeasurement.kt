/*
 * Mutable holder for one text layout result, null until assigned.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.text.TextLayoutResult

internal class BubbleTextMeasurement {
    var result: TextLayoutResult? = null
}
