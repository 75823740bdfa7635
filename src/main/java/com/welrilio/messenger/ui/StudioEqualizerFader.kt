/*
 * Draws a vertical equalizer fader whose integer level runs from -24 at the bottom to 24 at the
 * top. The user can change it by dragging, with arrow and Home/End keys, or through the
 * accessibility progress action. Every input path clamps to -24..24, reports through onLevel and
 * then calls onFinished; a drag calls onLevel many times but onFinished once. The knob is drawn
 * from the level passed in, so the caller must pass the new level back. The drag handler and
 * drawFader share the same 20dp margin and track math.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType.Companion.KeyDown
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun StudioEqualizerFader(
    level: Int,
    label: String,
    enabled: Boolean,
    onLevel: (Int) -> Unit,
    onFinished: () -> Unit,
    artwork: ImageBitmap,
    modifier: Modifier = Modifier,
) {
    // These holders let the long-lived key and pointer handlers read the newest level and
    // callbacks. pointerInput is keyed only on enabled, so without them a drag would compare
    // against the level from when the gesture began.
    val latestLevel by rememberUpdatedState(level)
    val onLevelChange by rememberUpdatedState(onLevel)
    val onGestureFinished by rememberUpdatedState(onFinished)
    val ledColor = AppAppearance.tokens.secondary
    Canvas(
        modifier = modifier
            .testTag("equalizer-fader-$label")
            .semantics(mergeDescendants = false) {
                contentDescription = label
                // Levels are half steps, so -24..24 is shown as -12..12 and level 5 reads as 2.5.
                // The 47 steps plus the two ends give 49 positions.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = level / 2f,
                    range = -12f..12f,
                    steps = 47,
                )
                if (!enabled) disabled()
                // The value is read in the -12..12 scale and doubled back to a level, so 3.3
                // becomes 6.6 and rounds to 7. The abs check is false for NaN and infinities,
                // which are refused. Each request sets the value in one go, so the finish is
                // reported at once.
                setProgress { delta ->
                    if (enabled && abs(delta) <= Float.MAX_VALUE) {
                        onLevelChange((delta * 2f).roundToInt().coerceIn(-24, 24))
                        onGestureFinished()
                        true
                    } else {
                        false
                    }
                }
            }
            .onKeyEvent { event ->
                if (!enabled || event.type != KeyDown) return@onKeyEvent false
                // Keys other than these return false so other handlers can take them. A key
                // pressed at an end still reports the clamped value and a finish.
                val next = when (event.key) {
                    Key.DirectionUp, Key.DirectionRight -> latestLevel + 1
                    Key.DirectionDown, Key.DirectionLeft -> latestLevel - 1
                    Key.MoveHome -> -24
                    Key.MoveEnd -> 24
                    else -> return@onKeyEvent false
                }.coerceIn(-24, 24)
                onLevelChange(next)
                onGestureFinished()
                true
            }
            .focusable(enabled)
            .pointerInput(enabled) {
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false starts a gesture even when another handler has
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    val marginPx = Dp(20f).toPx()
                    // With a height of 220px and a 20px margin, the track is 180px. The 1px floor
                    // keeps the divisions below finite on tiny sizes.
                    val trackPx = max(size.height - marginPx * 2f, 1f)
                    // Level 24 maps to the top margin and -24 to the bottom. In the example above,
                    // level 0 sits at 20 + 0.5 × 180 = 110px.
                    val knobCenter = marginPx + (24 - latestLevel) / 48f * trackPx
                    // Grabbing the knob keeps the finger's offset from its center; elsewhere the knob jumps.
                    val touchOffset = (down.position.y - knobCenter)
                        .takeIf { abs(it) <= Dp(18f).toPx() } ?: 0f
                    fun move(y: Float) {
                        // This maps y back to a level. With y = 65 and no offset, (65 − 20) / 180
                        // = 0.25, which gives 24 − 12 = 12. The clamp pins drags past either end
                        // to ±24.
                        val normalized = ((y - touchOffset - marginPx) / trackPx)
                            .coerceIn(0f, 1f)
                        val next = (24f - normalized * 48f).roundToInt()
                        if (next != latestLevel) onLevelChange(next)
                    }
                    move(down.position.y)
                    // The finally block runs whether the drag ends or is cancelled, so each
                    // gesture reports exactly one finish.
                    try {
                        drag(down.id) { change ->
                            change.consume()
                            move(change.position.y)
                        }
                    } finally {
                        onGestureFinished()
                    }
                }
            },
    ) {
        drawFader(enabled, ledColor, level, artwork)
    }
}

private fun DrawScope.drawFader(
    enabled: Boolean,
    ledColor: Color,
    level: Int,
    artwork: ImageBitmap,
) {
    val trackX = size.width / 2f
    val marginPx = Dp(20f).toPx()
    val trackPx = max(size.height - marginPx * 2f, 1f)
    // The groove, shadow and knob fade to 52% opacity when disabled. The ticks keep their fixed
    // 0.60 alpha.
    val alpha = if (enabled) 1f else 0.52f

    // Thirteen rows mark every four levels. Index 6 is level 0 and gets the longer mark.
    for (index in 0..12) {
        val y = marginPx + index * trackPx / 12f
        val length = Dp(if (index == 6) 6f else 3f).toPx()
        listOf(-1f, 1f).forEach { side ->
            val x = trackX + side * Dp(10f).toPx()
            drawLine(
                ledColor.copy(alpha = 0.60f),
                Offset(x, y),
                Offset(x + side * length, y),
                strokeWidth = Dp(0.65f).toPx(),
            )
        }
    }

    // The knob keeps the 83:58 aspect of its artwork slice, and the groove keeps the 11:83 ratio
    // of its slice. The width shrinks below 44dp only when the canvas is narrower than 49dp.
    val knobWidth = min(Dp(44f).toPx(), size.width - Dp(5f).toPx())
    val knobHeight = knobWidth * 58f / 83f
    val grooveWidth = knobWidth * 11f / 83f
    // Groove slices in the artwork sheet: top cap, stretched middle, bottom cap.
    val sourceLeft = 112
    val topStart = 285
    val topHeight = 11
    val stretchStart = 300
    val stretchHeight = 20
    val bottomStart = 690
    val bottomHeight = 11
    val left = (trackX - grooveWidth / 2f).roundToInt()
    val top = (marginPx - Dp(4f).toPx()).roundToInt()
    val bottom = (marginPx + trackPx + Dp(4f).toPx()).roundToInt()
    // height is the rounded groove width and sets the square size of each end cap. The clip's
    // corner radius of half that value rounds the groove ends, which reach 4dp past the track.
    val height = max(grooveWidth.roundToInt(), 1)
    val capPath = Path().apply {
        addRoundRect(
            RoundRect(
                left.toFloat(),
                top.toFloat(),
                (left + height).toFloat(),
                bottom.toFloat(),
                CornerRadius(height / 2f),
            ),
        )
    }
    withTransform({ clipPath(capPath) }) {
        drawImage(
            artwork,
            srcOffset = IntOffset(sourceLeft, topStart),
            srcSize = IntSize(11, topHeight),
            dstOffset = IntOffset(left, top),
            dstSize = IntSize(height, height),
            alpha = alpha,
            filterQuality = androidx.compose.ui.graphics.FilterQuality.High,
        )
        // The middle slice stretches to fill the space between the caps, with a minimum of 1px.
        drawImage(
            artwork,
            srcOffset = IntOffset(sourceLeft, stretchStart),
            srcSize = IntSize(11, stretchHeight),
            dstOffset = IntOffset(left, top + height),
            dstSize = IntSize(height, max(bottom - top - height * 2, 1)),
            alpha = alpha,
            filterQuality = androidx.compose.ui.graphics.FilterQuality.High,
        )
        drawImage(
            artwork,
            srcOffset = IntOffset(sourceLeft, bottomStart),
            srcSize = IntSize(11, bottomHeight),
            dstOffset = IntOffset(left, bottom - height),
            dstSize = IntSize(height, height),
            alpha = alpha,
            filterQuality = androidx.compose.ui.graphics.FilterQuality.High,
        )
    }

    // Clamping keeps the knob inside the track even when the level passed in is out of range.
    val boundedLevel = level.coerceIn(-24, 24)
    val faderY = marginPx + (24 - boundedLevel) / 48f * trackPx
    val faderLeft = trackX - knobWidth / 2f
    val faderTop = faderY - knobHeight / 2f

    // Soft shadow under the knob, built from growing translucent rounded rects.
    for (ring in 6 downTo 1) {
        val grow = ring * Dp(0.8f).toPx()
        drawRoundRect(
            color = Color.Black.copy(alpha = alpha * 0.045f),
            topLeft = Offset(faderLeft - grow, faderTop + Dp(2f).toPx() - grow),
            size = Size(knobWidth + grow * 2f, knobHeight + grow * 2f),
            cornerRadius = CornerRadius(Dp(3f).toPx() + grow),
        )
    }
    // drawImage takes integer offsets and sizes, so the box is rounded to whole pixels. The clip
    // uses the same box so its edge lines up with the image.
    val faderBodyLeft = faderLeft.roundToInt()
    val faderBodyTop = faderTop.roundToInt()
    val faderBodyWidth = max(knobWidth.roundToInt(), 1)
    val faderBodyHeight = max(knobHeight.roundToInt(), 1)
    val faderCornerRadius = faderBodyWidth * 5f / 83f
    val faderPath = Path().apply {
        addRoundRect(
            RoundRect(
                faderBodyLeft.toFloat(),
                faderBodyTop.toFloat(),
                (faderBodyLeft + faderBodyWidth).toFloat(),
                (faderBodyTop + faderBodyHeight).toFloat(),
                CornerRadius(faderCornerRadius),
            ),
        )
    }
    // Knob body sliced from the artwork sheet.
    withTransform({ clipPath(faderPath) }) {
        drawImage(
            artwork,
            srcOffset = IntOffset(76, 385),
            srcSize = IntSize(83, 58),
            dstOffset = IntOffset(faderBodyLeft, faderBodyTop),
            dstSize = IntSize(faderBodyWidth, faderBodyHeight),
            alpha = alpha,
            filterQuality = androidx.compose.ui.graphics.FilterQuality.High,
        )
    }
}
