/*
 * Draws a 16 dp message-status glyph on a Compose Canvas, picking a description string and a
 * colour from the MessageStatus and then either a static vector drawing or, for PENDING, the
 * rotating spiral from SpiralProgress. All shapes are built from fractions of the canvas's smaller
 * side, so they scale with whatever size the modifier settles on. SpiralProgress also works alone
 * as an indeterminate progress indicator, animating only while the lifecycle owner is resumed and
 * system animators are enabled, and otherwise drawing the spiral still.
 */
package com.welrilio.messenger.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.i18n.uiText
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each status gets the test tag "message-status-" plus its enum name, e.g. "message-status-READ",
 * and its description becomes the accessibility content description.
 */
@Composable
fun MessageStatusIcon(
    status: MessageStatus,
    tint: Color,
    modifier: Modifier = Modifier
) {
    // This when is exhaustive over the enum, so a new MessageStatus value will not compile until
    // it gets a description here.
    val description = when (status) {
        MessageStatus.PENDING -> uiText(R.string.copy_408d1167e921, "Отправляется")
        MessageStatus.SENT -> uiText(R.string.copy_13b9719ae180, "Отправлено")
        MessageStatus.DELIVERED -> uiText(R.string.copy_a1623eb37765, "Доставлено")
        MessageStatus.READ -> uiText(R.string.copy_1619e2c39e24, "Прочитано")
        MessageStatus.FAILED -> uiText(R.string.copy_6f35a0ba534b, "Не отправлено")
    }
    // READ and FAILED take theme colours and ignore tint, while SENT, DELIVERED and PENDING use
    // the caller's tint.
    val colour = when (status) {
        MessageStatus.READ -> MaterialTheme.colorScheme.primary
        MessageStatus.FAILED -> MaterialTheme.colorScheme.error
        else -> tint
    }
    // SpiralProgress sets its own content description and indeterminate progress semantics, and
    // the early return keeps the static Canvas below from also being composed.
    if (status == MessageStatus.PENDING) {
        // The 16 dp size comes before SpiralProgress's own 24 dp size in the chain, so the outer
        // constraint wins and the spiral is drawn at 16 dp.
        SpiralProgress(
            modifier = modifier.size(16.dp).testTag("message-status-${status.name}"),
            label = description,
            color = colour
        )
        return
    }
    Canvas(
        modifier = modifier
            .size(16.dp)
            .testTag("message-status-${status.name}")
            .semantics { contentDescription = description }
    ) {
        // Every coordinate below is a fraction of this smaller side, and at 16 dp the stroke is
        // 0.09 × 16 = 1.44 dp wide.
        val size = this.size.minDimension
        val stroke = Stroke(
            width = size * 0.09f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
        when (status) {
            MessageStatus.SENT,
            MessageStatus.DELIVERED -> {
                // A closed four-point outline runs from the left edge to the top-right tip, down
                // to the bottom point and back to the inner point, plus a separate segment from
                // that inner point to the tip.
                val outer = Path().apply {
                    moveTo(size * 0.08f, size * 0.38f)
                    lineTo(size * 0.94f, size * 0.10f)
                    lineTo(size * 0.68f, size * 0.90f)
                    lineTo(size * 0.46f, size * 0.56f)
                    close()
                    moveTo(size * 0.46f, size * 0.56f)
                    lineTo(size * 0.94f, size * 0.10f)
                }
                // DELIVERED differs from SENT only by a 25 % alpha fill, drawn before the stroke
                // so the outline stays on top.
                if (status == MessageStatus.DELIVERED) {
                    drawPath(
                        path = outer,
                        color = colour.copy(alpha = 0.25f)
                    )
                }
                drawPath(
                    path = outer,
                    color = colour,
                    style = stroke
                )
            }
            MessageStatus.READ -> {
                // Two mirrored cubic curves go from (0.04, 0.5) to (0.96, 0.5) and back, pulled
                // toward heights 0.11 and 0.89, forming a closed lens with a filled circle of
                // radius 0.15 at its centre.
                val eye = Path().apply {
                    moveTo(size * 0.04f, size * 0.50f)
                    cubicTo(
                        size * 0.30f,
                        size * 0.11f,
                        size * 0.70f,
                        size * 0.11f,
                        size * 0.96f,
                        size * 0.50f
                    )
                    cubicTo(
                        size * 0.70f,
                        size * 0.89f,
                        size * 0.30f,
                        size * 0.89f,
                        size * 0.04f,
                        size * 0.50f
                    )
                }
                drawPath(path = eye, color = colour, style = stroke)
                drawCircle(
                    color = colour,
                    radius = size * 0.15f,
                    center = Offset(size * 0.50f, size * 0.50f)
                )
            }
            MessageStatus.FAILED -> {
                // The ring of radius 0.40 circles the canvas centre because no centre is passed,
                // and the bar from 0.26 to 0.54 with the dot at 0.72 form an exclamation mark
                // inside it.
                drawCircle(
                    color = colour,
                    radius = size * 0.40f,
                    style = stroke
                )
                drawLine(
                    color = colour,
                    start = Offset(size * 0.50f, size * 0.26f),
                    end = Offset(size * 0.50f, size * 0.54f),
                    strokeWidth = stroke.width,
                    cap = StrokeCap.Round
                )
                drawCircle(
                    color = colour,
                    radius = size * 0.045f,
                    center = Offset(size * 0.50f, size * 0.72f)
                )
            }
            // PENDING has already returned above, but the when needs this branch to stay
            // exhaustive.
            MessageStatus.PENDING -> Unit
        }
    }
}

@Composable
fun SpiralProgress(
    modifier: Modifier = Modifier,
    label: String = uiText(R.string.copy_3354ef848cde, "Загрузка переписки"),
    color: Color = MaterialTheme.colorScheme.primary
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Because the state is observed, a lifecycle change recomposes and switches between the
    // animated and still spiral, while the animator setting read next is only rechecked on
    // recomposition.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val isResumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    val systemAnimationsEnabled = ValueAnimator.areAnimatorsEnabled()
    // The infinite transition exists only inside this branch, so when the branch leaves
    // composition its state is dropped and resuming starts again from 0°. A full 360° turn takes
    // 1,500 ms at constant speed, 0.24° per millisecond.
    val rotation = if (isResumed && systemAnimationsEnabled) {
        val transition = rememberInfiniteTransition(label = "sending")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1_500, easing = LinearEasing)
            ),
            label = "spiral"
        ).value
    } else {
        0f
    }
    Canvas(
        modifier = modifier
            .size(24.dp)
            .semantics {
                contentDescription = label
                // The indeterminate range tells accessibility services that progress is ongoing
                // with no known fraction.
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            }
    ) {
        val dimension = size.minDimension
        val centre = center
        rotate(rotation, centre) {
            val spiral = Path()
            // Spiral of 1.8 turns whose radius grows linearly from the middle outward.
            repeat(101) { point ->
                val ratio = point / 100f
                // The radius grows from 0.025 to 0.415 of the dimension. For example, point 50
                // gives ratio 0.5, radius 0.22 × dimension (3.52 at 16) and angle 1.8π, and the
                // last point reaches angle 3.6π.
                val radius = ratio * dimension * 0.39f + dimension * 0.025f
                val angle = 3.6f * ratio * PI.toFloat()
                val x = dimension * 0.5f + radius * cos(angle.toDouble()).toFloat()
                val y = dimension * 0.5f + radius * sin(angle.toDouble()).toFloat()
                // The first point starts the path, and the other 100 are joined by short straight
                // segments that read as a smooth curve.
                if (point == 0) spiral.moveTo(x, y) else spiral.lineTo(x, y)
            }
            drawPath(
                path = spiral,
                color = color,
                style = Stroke(
                    width = dimension * 0.09f,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round
                )
            )
        }
    }
}
