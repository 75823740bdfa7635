/*
 * Runs one 220 ms tween from 0 to 1 and, on each frame, interpolates linearly from the old to the
 * next scale and offset, writing both into the shared state.
 */
package com.welrilio.messenger.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PhotoViewerDoubleTapAnimation(
    private val oldScale: Float,
    private val nextScale: Float,
    private val oldOffset: Offset,
    private val nextOffset: Offset,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>
) {
    suspend operator fun invoke() {
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(220)
        ) { value, _ ->
            scale.floatValue = oldScale + (nextScale - oldScale) * value
            // At value 0.5, offsets (0,0) and (100,-40) give (50,-20).
            offset.value = oldOffset + (nextOffset - oldOffset) * value
        }
    }
}
