/*
 * Draws two Compose canvases for an audio player: a horizontal seek bar and a row of three
 * buffering lights that pulse on a 1.5-second cycle driven by frame time. The seek bar takes taps,
 * drags, arrow and Home/End keys, and accessibility setProgress requests. Each of these input
 * paths ends in moveTo, which ignores non-finite values and clamps the rest to 0..1 before calling
 * onSeek. While a drag is under way, dragFraction holds the local position so the thumb can be
 * redrawn without seeking, and onSeek is called once when the drag stops. Pixel positions are
 * turned into fractions by fraction and CassetteGeometry.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import kotlin.math.min

@Composable
fun CassetteSeekBar(
    trackKey: String,
    value: Float,
    enabled: Boolean,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The draggable state, key handler and tap detector outlive recompositions, so they read these
    // updated holders to see the newest value and callback without being rebuilt.
    val latestValue by rememberUpdatedState(value)
    val latestSeek by rememberUpdatedState(onSeek)
    // Keyed on trackKey, so changing the track drops any half-finished drag. A null here means no
    // drag is active, and the bar then shows the caller's value.
    val dragFraction = remember(trackKey) { mutableStateOf<Float?>(null) }
    // Filled by onSizeChanged. It stays 0 until the first layout, so any fraction computed before
    // that uses a zero width.
    var widthPx by remember { mutableIntStateOf(0) }
    val thumbInsetPx = with(LocalDensity.current) { 6.dp.toPx() }
    // Each drag delta is added to the thumb's current pixel position and converted back to a
    // fraction. That position comes from the drag fraction, or from the latest value if there is
    // none yet. Only local state changes here; onSeek is not called.
    val dragState = rememberDraggableState { delta ->
        val currentPx = CassetteGeometry.thumbX(
            progress = dragFraction.value ?: latestValue,
            width = widthPx.toFloat(),
            inset = thumbInsetPx,
        )
        dragFraction.value = fraction(thumbInsetPx, widthPx, currentPx + delta)
    }
    Canvas(
        modifier =
            modifier
                .onSizeChanged { widthPx = it.width }
                .semantics(mergeDescendants = false) {
                    contentDescription =
                        uiText(
                            R.string.copy_e88036381ee7,
                            "\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u0432 \u0430\u0443\u0434\u0438\u043e\u0437\u0430\u043f\u0438\u0441\u0438",
                        )
                    progressBarRangeInfo =
                        ProgressBarRangeInfo(
                            current = dragFraction.value ?: value,
                            range = 0f..1f,
                        )
                    // When disabled, the node is marked disabled and no setProgress action is
                    // offered to accessibility services.
                    if (!enabled) {
                        disabled()
                    } else {
                        // Requests that are not finite are refused by returning false. Finite but
                        // out-of-range requests are accepted and then clamped by moveTo.
                        setProgress { requestedFraction ->
                            if (requestedFraction.isFinite()) {
                                moveTo(latestSeek, requestedFraction)
                                true
                            } else {
                                false
                            }
                        }
                    }
                }
                .onKeyEvent { event ->
                    if (!enabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    when (event.key) {
                        // Steps by 5% of the full range from the caller's latest value, not from
                        // any drag fraction. For example, 0.98 + 0.05 = 1.03, which moveTo clamps
                        // to 1.0.
                        Key.DirectionLeft -> moveTo(latestSeek, latestValue - 0.05f)
                        Key.DirectionRight -> moveTo(latestSeek, latestValue + 0.05f)
                        Key.MoveHome -> moveTo(latestSeek, 0f)
                        Key.MoveEnd -> moveTo(latestSeek, 1f)
                        else -> return@onKeyEvent false
                    }
                    // Only the four keys above are consumed; any other key returns false so it can
                    // be handled elsewhere.
                    true
                }
                .focusable(enabled)
                .pointerInput(trackKey, enabled, thumbInsetPx) {
                    // The block restarts whenever enabled changes. While disabled it installs no
                    // detector, so taps are ignored.
                    if (enabled) {
                        detectTapGestures { tap ->
                            moveTo(latestSeek, fraction(thumbInsetPx, widthPx, tap.x))
                        }
                    }
                }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    enabled = enabled,
                    onDragStarted = { start ->
                        dragFraction.value =
                            fraction(thumbInsetPx, widthPx, start.x)
                    },
                    onDragStopped = {
                        dragFraction.value?.let { moveTo(latestSeek, it) }
                        dragFraction.value = null
                    },
                )
                .testTag("cassette-seek"),
    ) {
        // The inset is capped at half the width so the track start never passes the middle on a
        // narrow canvas. For example, at density 3 the 6dp inset is 18px, and a width of 8px gives
        // an inset of 4.
        val inset = min(thumbInsetPx, size.width / 2f)
        // Keeping the end no smaller than the start stops the track line from being drawn
        // backwards.
        val usableEndPx = (size.width - inset).coerceAtLeast(inset)
        val centerY = size.height / 2f
        val thumbX =
            CassetteGeometry.thumbX(
                progress = dragFraction.value ?: value,
                width = size.width,
                inset = inset,
            )

        // Drawing order sets the layering: the full track, then the played part over it, then the
        // shadow, then the thumb on top.
        drawLine(
            color = Color(0xFF9C8768),
            start = Offset(inset, centerY),
            end = Offset(usableEndPx, centerY),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        drawLine(
            color = Color(0xFFF3E6CC),
            start = Offset(inset, centerY),
            end = Offset(thumbX, centerY),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // The shadow sits 0.7dp below the thumb and is drawn first, so the thumb covers all of it
        // except a lower edge.
        drawCircle(
            color = Color.Black.copy(alpha = 0.22f),
            radius = 5.5f.dp.toPx(),
            center = Offset(thumbX, centerY + 0.7f.dp.toPx()),
        )
        drawCircle(
            color = Color(0xFFF3E6CC),
            radius = 5.5f.dp.toPx(),
            center = Offset(thumbX, centerY),
        )
    }
}

@Composable
fun CassetteBufferLights(
    animate: Boolean,
    modifier: Modifier = Modifier,
) {
    var phase by remember { mutableFloatStateOf(0f) }
    // The effect restarts each time animate changes. Phase is reset to 0 first, so stopped lights
    // rest at the phase-0 look.
    LaunchedEffect(animate) {
        phase = 0f
        if (!animate) return@LaunchedEffect
        // The first frame's time becomes the origin, so the animated phase starts near 0.
        val startNanos = withFrameNanos { it }
        // The loop suspends once per frame and ends only when the effect is cancelled, either by
        // animate changing or by leaving composition.
        while (true) {
            withFrameNanos { frameNanos ->
                val cycleNanos = 1_500_000_000L
                // Phase is the elapsed time modulo 1.5s, divided by 1.5s, so it lies in [0, 1).
                // For example, 2.25s elapsed leaves 0.75s, which gives 0.5.
                phase = (
                    (frameNanos - startNanos).rem(cycleNanos).toFloat() /
                        cycleNanos.toFloat()
                    )
            }
        }
    }
    Canvas(
        modifier =
            modifier
                .testTag("cassette-buffering")
                .semantics(mergeDescendants = false) {
                    contentDescription =
                        uiText(
                            R.string.copy_19484eb58e7f,
                            "\u0411\u0443\u0444\u0435\u0440\u0438\u0437\u0430\u0446\u0438\u044f",
                        )
                },
    ) {
        val lightCount = 3
        // Each light is a square whose side equals the canvas height. Nothing is drawn when either
        // dimension is zero.
        val diameter = size.height.takeIf { size.width > 0f && it > 0f } ?: return@Canvas
        // The leftover width is split across the two gaps. For example, width 60 and height 12
        // give (60 - 36) / 2 = 12. A negative leftover becomes 0, so the lights touch and may run
        // past the right edge.
        val spacing = ((size.width - diameter * lightCount) / (lightCount - 1)).coerceAtLeast(0f)
        repeat(lightCount) { index ->
            val left = index * (diameter + spacing)
            // The pulse value is used as the lerp fraction between the dim and bright colours of
            // both gradient stops.
            val pulse = CassetteGeometry.bufferPulse(phase, index)
            drawRoundRect(
                color = Color(0xFF61401D),
                topLeft = Offset(left, 0f),
                size = Size(diameter, diameter),
                cornerRadius = CornerRadius(1.5f.dp.toPx()),
            )
            // The inner face is inset by 0.8dp, but by no more than 18% of the diameter, so very
            // small lights still keep a visible face.
            val inset = min(0.8f.dp.toPx(), diameter * 0.18f)
            drawRoundRect(
                brush =
                    Brush.radialGradient(
                        colors =
                            listOf(
                                lerp(Color(0xFF926C36), Color(0xFFFFF3AC), pulse),
                                lerp(Color(0xFF67451F), Color(0xFFE9940B), pulse),
                            ),
                        center = Offset(left + diameter * 0.45f, diameter * 0.35f),
                        radius = diameter * 0.8f,
                    ),
                topLeft = Offset(left + inset, inset),
                size = Size(diameter - inset * 2, diameter - inset * 2),
                cornerRadius = CornerRadius(0.8f.dp.toPx()),
            )
        }
    }
}

/**
 * Passes the integer layout width as a Float, so before the first layout the width used is 0.
 */
private fun fraction(
    thumbInsetPx: Float,
    widthPx: Int,
    x: Float,
): Float = CassetteGeometry.seekFraction(x, widthPx.toFloat(), thumbInsetPx)

private fun moveTo(
    onSeek: (Float) -> Unit,
    value: Float,
) {
    // Non-finite values are dropped silently. Finite values always reach onSeek, clamped into
    // 0..1.
    if (value.isFinite()) onSeek(value.coerceIn(0f, 1f))
}
