/*
 * Mutable holder for a text layout result and two offsets, which start as null and zero.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult

class PencilTextGeometry {
    var layout: TextLayoutResult? = null
    var origin: Offset = Offset.Zero
    var bubbleOrigin: Offset = Offset.Zero
}
