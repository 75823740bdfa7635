/*
 * Holds Compose-observable state for a photo drawing: the stroke list, plus the colour and width
 * to use next. clear() resets only the strokes and keeps the colour and width.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.welrilio.messenger.media.PhotoStroke

/**
 * Mutable state for an in-progress photo drawing.
 */
class PhotoDrawingState {
    val strokes: MutableState<List<PhotoStroke>> = mutableStateOf(emptyList())
    val color: MutableState<Color> = mutableStateOf(Color(0xFFF04432))
    val width: MutableFloatState = mutableFloatStateOf(0.012f)

    fun clear() {
        // Assigning a new list is what notifies Compose readers of strokes.
        strokes.value = emptyList()
    }
}
