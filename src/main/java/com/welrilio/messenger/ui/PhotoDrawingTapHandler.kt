/*
 * Turns each tap on the drawing canvas into a one-point stroke with the current color and width,
 * which the dialog draws as a dot.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.welrilio.messenger.media.PhotoPoint
import com.welrilio.messenger.media.PhotoStroke

internal class PhotoDrawingTapHandler(
    private val strokes: MutableState<List<PhotoStroke>>,
    private val color: MutableState<Color>,
    private val width: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            // Taps are ignored once 256 strokes exist. The position is stored as a fraction of the
            // input area, clamped to 0..1, so a tap at x = 150 on a 300 px wide area stores 0.5.
            if (strokes.value.size < 256) strokes.value = strokes.value + PhotoStroke(
                color.value.toArgb(),
                width.floatValue,
                listOf(
                    PhotoPoint(
                        (it.x / size.width).coerceIn(0f, 1f),
                        (it.y / size.height).coerceIn(0f, 1f),
                    ),
                ),
            )
        }
    }
}
