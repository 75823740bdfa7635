package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.min

import com.welrilio.messenger.R

/**
 * Glyphs for the composer's emoji, attach and send buttons. Attach and send are
 * [Canvas] drawings: on the light theme they get a dark-ink rim, in the dark theme
 * the rim is dropped.
 */

private val ComposerMint = Color(0xFFA9ECD0)
private val ComposerCream = Color(0xFFF6F1E3)
private val ComposerInk = Color(0xFF386758)

/**
 * The composer's emoji button: the `emoji_mischief` drawable, dimmed when disabled.
 * It takes no ink rim on either theme.
 */
@Composable
fun ComposerEmojiIcon(enabled: Boolean, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.emoji_mischief),
        contentDescription = null,
        modifier = modifier,
        alpha = if (enabled) 1f else 0.38f
    )
}

/** ⊕ — a cream ring holding a mint plus. */
@Composable
fun ComposerAttachIcon(enabled: Boolean, dark: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val alpha = if (enabled) 1f else 0.38f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val center = Offset(cx, cy)
        // Using the shorter side keeps the ring round and inside a non-square canvas.
        val radius = min(size.width, size.height) / 2f
        val ring = radius - 2.dp.toPx()
        // On the light theme the ring sits inside a wider ink rim.
        if (!dark) {
            // On a 24dp canvas: radius 12, ring 10, rim centred at 10.6 with a 2dp stroke spans
            // 9.6–11.6dp, staying inside the canvas edge.
            drawCircle(ComposerInk.copy(alpha = alpha * 0.65f), radius = ring + 0.6.dp.toPx(),
                center = center, style = Stroke(width = 2.dp.toPx()))
        }
        drawCircle(ComposerCream.copy(alpha = alpha), radius = ring, center = center,
            style = Stroke(width = 1.7.dp.toPx()))
        // Each bar reaches arm/2 = 0.56 × ring from the centre, so the plus stays inside the ring.
        // The bars are 0.34 × ring thick.
        val arm = ring * 1.12f
        val half = ring * 0.34f
        fun diamond(halfLength: Float, halfThickness: Float) {
            drawRoundRect(
                brush = Brush.verticalGradient(
                    listOf(ComposerMint.copy(alpha = alpha), Color(0xFF90D8BA).copy(alpha = alpha))
                ),
                topLeft = center - Offset(halfThickness, halfLength),
                size = Size(halfThickness * 2, halfLength * 2),
                cornerRadius = CornerRadius(0.8.dp.toPx())
            )
        }
        diamond(arm / 2, half / 2)   // |
        diamond(half / 2, arm / 2)   // —
    }
}

/**
 * ▶ — two chevrons, the second shifted to the right, filled with a mint gradient.
 * On the light theme each chevron gets a thin ink outline; in the dark theme the
 * outline is dropped.
 */
@Composable
fun ComposerSendIcon(enabled: Boolean, dark: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val alpha = if (enabled) 1f else 0.32f
        // Chevron laid out in a 100×76 box: nose at x=55, inner notch at x=29;
        // the second copy is shifted 43 units to the right.
        val plane = Brush.verticalGradient(
            listOf(ComposerMint.copy(alpha = alpha), Color(0xFF93DCBD).copy(alpha = alpha))
        )
        for (swing in listOf(0f, 43f)) {
            // Maps box units to pixels, stretching the shape to any canvas aspect. The second pass
            // adds 43, so its nose lands at 55+43=98, 98% of the width.
            fun x(vx: Float) = (vx + swing) * size.width / 100f
            fun y(vy: Float) = vy * size.height / 76f
            val path = Path().apply {
                moveTo(x(5f), y(4f))
                lineTo(x(24f), y(4f))
                quadraticTo(x(26f), y(4f), x(27.5f), y(6f))
                lineTo(x(53f), y(36f))
                quadraticTo(x(55f), y(38f), x(53f), y(40f))
                lineTo(x(27.5f), y(70f))
                quadraticTo(x(26f), y(72f), x(24f), y(72f))
                lineTo(x(5f), y(72f))
                quadraticTo(x(2f), y(72f), x(4f), y(69f))
                lineTo(x(29f), y(38f))
                lineTo(x(4f), y(7f))
                quadraticTo(x(2f), y(4f), x(5f), y(4f))
                close()
            }
            drawPath(path, plane)
            if (!dark) {
                // The outline is drawn after the fill so it stays on top of the gradient.
                drawPath(path, ComposerInk.copy(alpha = alpha * 0.65f),
                    style = Stroke(width = 0.6.dp.toPx()))
            }
        }
    }
}
