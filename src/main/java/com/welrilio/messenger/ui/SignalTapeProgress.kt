/*
 * Draws a small striped progress tape on a Compose canvas. A valid fraction fills that share of
 * the tape with stripes. With no valid fraction the whole tape is striped, and the stripes slide
 * sideways. A produceState loop samples the uptime clock while the lifecycle is resumed and writes
 * a phase in [0,1), which the draw block turns into a stripe offset. Accessibility semantics
 * report the same determinate or indeterminate state, and InlineSignalTape is a smaller
 * indeterminate variant.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

@Composable
fun SignalTapeProgress(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    animate: Boolean = true,
) {
    // NaN or infinite input becomes null and is shown as indeterminate, while 1.4 is clamped to 1.
    val normalized = progress?.takeIf(Float::isFinite)?.coerceIn(0f, 1f)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The key is whether progress is null, not its value, so determinate updates never restart the
    // loop.
    val phase by produceState(initialValue = 0f, key1 = lifecycle, key2 = normalized == null, key3 = animate) {
        if (normalized != null || !animate) return@produceState
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // When system animations are disabled the phase keeps its last value, so the stripes
            // stay still.
            if (!ValueAnimator.areAnimatorsEnabled()) return@repeatOnLifecycle
            while (true) {
                // For example, an uptime of 4000 ms gives 4000 % 1600 = 800, a phase of 0.5,
                // refreshed about every 50 ms.
                val elapsed = SystemClock.uptimeMillis() % TapeCycleMillis
                value = elapsed.toFloat() / TapeCycleMillis.toFloat()
                delay(50)
            }
        }
    }
    // Both paths are kept across redraws and reset before each reuse, so no path is allocated per
    // frame.
    val tapePath = remember { Path() }
    val stripePath = remember { Path() }
    val semanticsModifier = modifier
        .size(width = 80.dp, height = 10.dp)
        .semantics(mergeDescendants = false) {
            progressBarRangeInfo = if (normalized == null) {
                ProgressBarRangeInfo.Indeterminate
            } else {
                ProgressBarRangeInfo(current = normalized, range = 0f..1f, steps = 0)
            }
        }

    Canvas(modifier = semanticsModifier) {
        // At the default 80 by 10 dp, the height is min(10, 12, 26.7) = 10 dp.
        val height = minOf(size.height, minOf(12.dp.toPx(), size.width / 3f))
        if (height <= 0f || size.width <= 0f) return@Canvas

        val trackTop = (size.height - height) / 2f
        val trackBottom = trackTop + height
        val tapeCorner = minOf(2.dp.toPx(), height / 4f)

        tapePath.reset()
        tapePath.addRoundRect(
            RoundRect(
                left = 0f,
                top = trackTop,
                right = size.width,
                bottom = trackBottom,
                cornerRadius = CornerRadius(tapeCorner),
            ),
        )

        drawPath(path = tapePath, color = TapeTrack, style = Fill)

        clipPath(path = tapePath) {
            // For example, a progress of 0.25 on an 80 dp tape stripes only the left 20 dp.
            val fillWidth = if (normalized == null) size.width else size.width * normalized
            clipRect(left = 0f, top = 0f, right = fillWidth, bottom = size.height, clipOp = ClipOp.Intersect) {
                // Stripes are 1.1 times the height wide and repeat every 2.2 times the height.
                val stripeWidth = height * DiagonalStripeWidthRatio
                val cycle = stripeWidth * DiagonalCycleRatio
                val animationOffset = phase * cycle
                // Starting one period left of zero means a shift of up to one period never leaves
                // a gap at the left edge.
                val startX = -cycle + animationOffset
                // The limit extends past the right edge by one height because each stripe's bottom
                // leans left by that much.
                val endX = size.width + height

                for (x in generateSequence(startX) { it + cycle }.takeWhile { it < endX }) {
                    stripePath.reset()
                    // Each parallelogram has a bottom edge shifted left by the tape height, which
                    // gives a 45 degree slant.
                    stripePath.moveTo(x, trackTop)
                    stripePath.lineTo(x + stripeWidth, trackTop)
                    stripePath.lineTo(x + stripeWidth - height, trackBottom)
                    stripePath.lineTo(x - height, trackBottom)
                    stripePath.close()
                    drawPath(path = stripePath, color = TapeStripe, style = Fill)
                }
            }
        }

        drawRoundRect(
            color = TapeBorder.copy(alpha = 0.55f),
            topLeft = Offset(0.5.dp.toPx(), trackTop + 0.5.dp.toPx()),
            size = Size(
                width = (size.width - 1f.dp.toPx()).coerceAtLeast(0f),
                height = (height - 1f.dp.toPx()).coerceAtLeast(0f),
            ),
            cornerRadius = CornerRadius(tapeCorner),
            style = Stroke(width = 0.8f.dp.toPx()),
        )
    }
}

@Composable
fun InlineSignalTape() {
    SignalTapeProgress(
        modifier = Modifier.padding(end = 8.dp).size(width = 28.dp, height = 8.dp),
        progress = null,
    )
}

private const val TapeCycleMillis = 1_600
private const val DiagonalStripeWidthRatio = 1.1f
private const val DiagonalCycleRatio = 2f
private val TapeTrack = Color(0xFFFAF7F0)
private val TapeStripe = Color(0xFFCE443F)
private val TapeBorder = Color(0xFF8B3936)
