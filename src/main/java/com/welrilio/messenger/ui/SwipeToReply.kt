/*
 * Adds a left-swipe reply gesture to a composable: drag deltas accumulate into an offset that both
 * shifts the content through a graphics layer and arms a reply once past the threshold. The reply
 * fires only on release, and every drag start, cancel or end resets the offset and the armed
 * state.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

/**
 * Swipe-to-reply: drag the content horizontally to the LEFT and release past a threshold
 * (64dp) to reply. Crossing the threshold gives a haptic tick; the drag is clamped to 1.4x the
 * threshold. [enabled]=false disables the gesture.
 */
fun Modifier.swipeToReply(enabled: Boolean, onReply: () -> Unit): Modifier = composed {
    // The pointerInput coroutine restarts only when enabled or px change, so it reads onReply
    // through this holder to call the newest callback.
    val current = rememberUpdatedState(onReply)
    // This is the threshold in pixels, and the offset is clamped to [-1.4*px, 0]; at density 2, px
    // is 128, so the offset ranges from -179.2 to 0.
    val px = with(LocalDensity.current) { 64.dp.toPx() }
    val haptic = LocalHapticFeedback.current
    val offsetX = remember { mutableFloatStateOf(0f) }
    val armed = remember { mutableStateOf(false) }
    this
        .graphicsLayer { translationX = offsetX.floatValue }
        .pointerInput(enabled, px) {
            // Changing enabled restarts this block, so returning here leaves the element with no
            // drag handling.
            if (!enabled) return@pointerInput
            detectHorizontalDragGestures(
                onDragStart = { offsetX.floatValue = 0f; armed.value = false },
                onDragCancel = { offsetX.floatValue = 0f; armed.value = false },
                onDragEnd = {
                    val fire = armed.value
                    offsetX.floatValue = 0f
                    armed.value = false
                    if (fire) current.value()
                },
                onHorizontalDrag = { change, amount ->
                    offsetX.floatValue = (offsetX.floatValue + amount).coerceIn(-px * 1.4f, 0f)
                    if (offsetX.floatValue < 0f) change.consume()
                    val nowArmed = offsetX.floatValue <= -px
                    if (nowArmed && !armed.value) {
                        // The haptic tick plays only on the transition into the armed state, so
                        // dragging back above the threshold and crossing it again ticks again.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress) // threshold crossed
                    }
                    armed.value = nowArmed
                },
            )
        }
}
