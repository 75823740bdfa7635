/*
 * Draws a 44 dp record button that tells a tap from a hold and reports recording progress through
 * the caller's callbacks. A tap that ends before the long-press timeout, without moving past touch
 * slop or adding a second finger, calls onToggle; the accessibility click action calls it too.
 * Once the timeout passes, onStart decides whether a recording begins. While the finger is held,
 * each move sends a leftward-drag progress and a cancel flag to onMovement, and on release or
 * pointer loss onFinish receives whether to keep the recording. The icon is a stroked outline with
 * a filled triangle when video is true, otherwise seven waveform bars.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import kotlin.math.abs
import kotlin.ranges.coerceIn

@Composable
fun HoldToRecord(
    video: Boolean,
    enabled: Boolean,
    onToggle: () -> Unit,
    onStart: () -> Boolean,
    onFinish: (Boolean) -> Unit,
    onMovement: (Float, Boolean) -> Unit,
) {
    // The gesture coroutine outlives recompositions and restarts only when enabled changes, so
    // callbacks are read through these states to always call the latest lambdas.
    val toggle by rememberUpdatedState(onToggle)
    val start by rememberUpdatedState(onStart)
    val finish by rememberUpdatedState(onFinish)
    val movement by rememberUpdatedState(onMovement)
    val content = LocalContentColor.current
    Canvas(
        Modifier
            .size(44.dp)
            .testTag("hold-to-record")
            .semantics(mergeDescendants = false) {
                // The spoken label depends on video, so it describes the current mode.
                contentDescription = if (video) uiText(R.string.copy_9c0f5a58cd91, "Видеодырка. Удерживай для записи, нажми для голосового") else uiText(R.string.copy_57a3ed73272a, "Голосовое. Удерживай для записи, нажми для видеодырки")
                role = Role.Button
                onClick {
                    if (enabled) toggle()
                    // Returning enabled tells accessibility services whether the click was
                    // handled.
                    enabled
                }
            }
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // Consuming the down keeps parent handlers, such as a scrolling list, from
                    // also acting on this press.
                    val down = awaitFirstDown(requireUnconsumed = false).also { it.consume() }
                    var released = false
                    var cancelled = false
                    var dx = 0f
                    var dy = 0f
                    var longPress = false
                    var started = false
                    try {
                        // Completes before the long-press timeout on release, pointer loss or slop/multi-touch cancel
                        val early = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            while (true) {
                                val event = awaitPointerEvent()
                                // If the tracked pointer disappears from the event, the loop
                                // breaks with neither flag set, so the gesture ends with no toggle
                                // and no recording.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                dx = change.position.x - down.position.x
                                dy = change.position.y - down.position.y
                                change.consume()
                                if (!change.pressed) {
                                    released = true
                                    break
                                }
                                val pointerCount = event.changes.count { it.pressed }
                                if (pointerCount > 1 || abs(dx) > viewConfiguration.touchSlop || abs(dy) > viewConfiguration.touchSlop) {
                                    cancelled = true
                                    break
                                }
                            }
                            // The block yields true only when it ends before the timeout;
                            // withTimeoutOrNull gives null once the long-press timeout passes with
                            // the finger still down and still.
                            true
                        }
                        if (early != null) {
                            if (released && !cancelled) toggle()
                            return@awaitEachGesture
                        }
                        longPress = true
                        // A false result ends the gesture without calling onFinish, because the
                        // finish call is guarded on started.
                        started = start()
                        if (!started) {
                            return@awaitEachGesture
                        }
                        // 88 dp of leftward travel counts as full progress; for example, with dx
                        // at -44 dp, progress is 0.5, and any rightward drag clamps to 0.
                        val cancelDistance = 88.dp.toPx()
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            dx = change.position.x - down.position.x
                            dy = change.position.y - down.position.y
                            change.consume()
                            // Re-evaluated on every move, so dragging back out of the cancel zone
                            // before release clears the flag.
                            cancelled = recordingCancelArmed(dx, dy, cancelDistance)
                            val progress = ((-dx) / cancelDistance).coerceIn(0f, 1f)
                            movement(progress, cancelled)
                            if (!change.pressed) {
                                released = true
                                break
                            }
                        }
                    } finally {
                        // The finally block also runs when the gesture coroutine is cancelled, so
                        // a started recording always gets onFinish, with true only after a normal
                        // release outside the cancel state. Movement is reset to zero even after a
                        // plain tap.
                        if (longPress && started) finish(released && !cancelled)
                        movement(0f, false)
                    }
                }
            }
            .padding(9.dp)
    ) {
        val stroke = 2.dp.toPx()
        if (video) {
            val path = Path().apply {
                moveTo(size.width * 0.08f, size.height * 0.08f)
                lineTo(size.width * 0.44f, 0f)
                lineTo(size.width * 0.90f, size.height * 0.08f)
                lineTo(size.width, size.height * 0.38f)
                lineTo(size.width * 0.92f, size.height * 0.92f)
                lineTo(size.width * 0.60f, size.height)
                lineTo(size.width * 0.04f, size.height * 0.90f)
                lineTo(0f, size.height * 0.50f)
                close()
            }
            drawPath(path, color = content, style = Stroke(width = stroke, cap = StrokeCap.Round))
            val triangle = Path().apply {
                moveTo(size.width * 0.40f, size.height * 0.25f)
                lineTo(size.width * 0.73f, size.height * 0.50f)
                lineTo(size.width * 0.40f, size.height * 0.76f)
                close()
            }
            drawPath(triangle, color = content)
        } else {
            // Bar heights are fractions of the canvas height, and each bar is centred vertically,
            // so 0.16 spans from 42% to 58% of the height.
            val bars = listOf(0.16f, 0.52f, 0.86f, 0.38f, 0.70f, 1f, 0.40f)
            bars.forEachIndexed { index, height ->
                val x = size.width * (index + 0.5f) / bars.size
                drawLine(
                    color = content,
                    start = Offset(x, size.height * (1f - height) / 2f),
                    end = Offset(x, size.height * (1f + height) / 2f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
