/*
 * Turns drag gestures on the drawing canvas into strokes in the shared list. A drag start appends
 * a one-point stroke with the current color and width. Each later movement replaces the last
 * stroke with a copy that holds one more point.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.welrilio.messenger.media.PhotoPoint
import com.welrilio.messenger.media.PhotoStroke

internal class PhotoDrawingDragHandler(
    private val strokes: MutableState<List<PhotoStroke>>,
    private val color: MutableState<Color>,
    private val width: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Whether the current drag started a stroke (limited to 256 strokes).
        var allowed = false
        // allowed is fixed at each drag start, so once 256 strokes exist a new drag neither adds a
        // stroke nor extends the previous one. A stroke stops growing at 4,000 points.
        detectDragGestures(
            onDragStart = { point ->
                allowed = strokes.value.size < 256
                if (allowed) {
                    strokes.value = strokes.value + PhotoStroke(
                        color.value.toArgb(),
                        width.floatValue,
                        listOf(pointOf(point)),
                    )
                }
            },
            onDrag = { change, _ ->
                change.consume()
                val current = strokes.value.lastOrNull()
                if (allowed && current != null && current.points.size < 4_000) {
                    // Each movement builds a new list instead of mutating the old one, so the
                    // assignment gives the state a new value that readers observe.
                    strokes.value = strokes.value.dropLast(1) + current.copy(
                        points = current.points + pointOf(change.position),
                    )
                }
            },
        )
    }

    // Position relative to the input area, clamped to 0..1.
    private fun PointerInputScope.pointOf(value: Offset) = PhotoPoint(
        (value.x / size.width).coerceIn(0f, 1f),
        (value.y / size.height).coerceIn(0f, 1f),
    )
}
