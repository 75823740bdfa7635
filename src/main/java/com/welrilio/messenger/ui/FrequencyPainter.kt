/*
 * Renders a frequency landscape onto a Compose DrawScope in one of five visualizer styles. draw
 * picks the style. The curve styles rebuild the shared line path with curve, may close it into the
 * fill path with closeFill, and then stroke it through glow or a plain stroke. Because line and
 * fill are reused for every layer and call, each layer must finish drawing before the next curve
 * call overwrites them. The bar and dot styles sample FrequencyCurve.energy directly and do not
 * touch the paths.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.media.ShumotekaVisualizer
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

internal class FrequencyPainter {
    /**
     * Mutable geometry shared by all styles: line always holds the most recent curve, and fill
     * holds the closed area derived from it.
     */
    private val line = Path()
    private val fill = Path()

    // Builds a smoothed curve through 128 samples, using midpoints as quadratic anchors.
    private fun curve(values: FloatArray, left: Float, right: Float, baseline: Float, amplitude: Float) {
        line.reset()
        line.moveTo(left, baseline)
        var previousX = left
        var previousY = baseline
        // The line starts and ends on the baseline at both edges, so closeFill only has to add the
        // bottom edge. With left 0 and right 256, each of the 128 steps advances x by 2.
        for (step in 1..128) {
            val fraction = step / 128f
            val x = left + (right - left) * fraction
            // A negative amplitude, as mirror passes, flips the curve below the baseline.
            val y = baseline - FrequencyCurve.energy(values, fraction) * amplitude
            line.quadraticTo(previousX, previousY, (previousX + x) / 2f, (previousY + y) / 2f)
            previousX = x
            previousY = y
        }
        line.quadraticTo(previousX, previousY, right, baseline)
    }

    /**
     * Must run after curve, since it copies the current line. Line already ends at (right,
     * baseline), so the first lineTo adds no length.
     */
    private fun closeFill(left: Float, right: Float, baseline: Float) {
        fill.reset()
        fill.addPath(line)
        fill.lineTo(right, baseline)
        fill.lineTo(left, baseline)
        fill.close()
    }

    /**
     * Strokes the same path three times, from a 7dp halo at 7% alpha to a 3.5dp one at 13%, then
     * the core. The core is drawn last so it sits on top.
     */
    private fun DrawScope.glow(color: Color, width: Float = 1.25f) {
        drawPath(
            line,
            color.copy(alpha = color.alpha * 0.07f),
            style = Stroke(7.dp.toPx(), cap = StrokeCap.Round),
        )
        drawPath(
            line,
            color.copy(alpha = color.alpha * 0.13f),
            style = Stroke(3.5f.dp.toPx(), cap = StrokeCap.Round),
        )
        drawPath(line, color, style = Stroke(width.dp.toPx(), cap = StrokeCap.Round))
    }

    /**
     * detailed only affects RELIEF.
     */
    fun DrawScope.draw(model: FrequencyLandscape, style: ShumotekaVisualizer, accent: Color, detailed: Boolean) {
        when (style) {
            ShumotekaVisualizer.RELIEF -> relief(model, accent, detailed)
            ShumotekaVisualizer.RETRO -> retro(model, accent)
            ShumotekaVisualizer.MIRROR -> mirror(model, accent)
            ShumotekaVisualizer.DOTS -> dots(model, accent)
            ShumotekaVisualizer.WATERFALL -> waterfall(model, accent)
        }
    }

    private fun DrawScope.relief(model: FrequencyLandscape, accent: Color, detailed: Boolean) {
        // coerceAtLeast(1) keeps depth at 0 instead of dividing by zero when only one layer is
        // drawn.
        val layers = if (detailed) 6 else 1
        for (layer in layers - 1 downTo 0) {
            val depth = layer / (layers - 1).coerceAtLeast(1).toFloat()
            // Older layers step through every second history entry, capped at lastIndex, so
            // history must be non-empty when detailed.
            val values = if (layer == 0) model.current else model.history[(layer * 2).coerceAtMost(model.history.lastIndex)]
            val left = size.width * 0.018f * depth
            val right = size.width - left
            // For the rear layer (depth 1), the curve is inset 1.8% per side, the baseline sits at
            // 0.88 of the height and the amplitude is 0.73 of the height.
            val baseline = size.height * (0.96f - depth * 0.08f)
            curve(values, left, right, baseline, size.height * (0.81f - depth * 0.08f))
            closeFill(left, right, baseline)
            drawPath(
                fill,
                Brush.verticalGradient(
                    listOf(accent.copy(alpha = if (layer == 0) 0.64f else 0.1f), accent.copy(alpha = 0.01f)),
                    endY = baseline,
                ),
            )
            val color = accent.copy(alpha = if (layer == 0) 0.97f else 0.3f - depth * 0.15f)
            if (layer == 0) glow(color) else drawPath(line, color, style = Stroke(0.7f.dp.toPx()))
        }
    }

    private fun DrawScope.retro(model: FrequencyLandscape, accent: Color) {
        val bins = 40
        val rows = 18
        val cellWidth = size.width / bins
        // A 40 by 18 grid of cells grows upward from 96% of the height.
        val cellHeight = size.height * 0.91f / rows
        val pixel = Size((cellWidth * 0.7f).coerceAtLeast(1f), (cellHeight * 0.64f).coerceAtLeast(1f))
        val hot = Color(0xFFFFCD83)
        for (column in 0 until bins) {
            val fraction = column / (bins - 1f)
            val value = FrequencyCurve.energy(model.current, fraction, false)
            val peak = FrequencyCurve.energy(model.peaks, fraction, false)
            val x = column * cellWidth + cellWidth * 0.15f
            // Lit cells are floor(value × 18), so a value of 0.5 lights 9 cells.
            repeat(floor(value * rows).toInt()) { row ->
                val level = (row + 1) / rows.toFloat()
                // Only cells above 80% height blend toward hot, reaching it fully at the top row
                // (level 1.0).
                val color = if (level > 0.8f) {
                    lerp(accent, hot, ((level - 0.8f) * 5f).coerceIn(0f, 1f))
                } else accent
                drawRoundRect(
                    color.copy(alpha = 0.38f + level * 0.58f),
                    Offset(x, size.height * 0.96f - (row + 1) * cellHeight),
                    pixel,
                    CornerRadius(0.5f.dp.toPx()),
                )
            }
            if (peak > 0.025f) {
                // The marker sits at least one row up and no higher than the top row.
                val markerRows = (peak * rows).coerceIn(1f, rows.toFloat())
                drawRect(
                    if (peak > 0.72f) hot else accent.copy(alpha = 0.95f),
                    Offset(x, size.height * 0.96f - markerRows * cellHeight - cellHeight * 0.4f),
                    Size(pixel.width, (cellHeight * 0.43f).coerceAtLeast(1f)),
                )
            }
        }
    }

    private fun DrawScope.mirror(model: FrequencyLandscape, accent: Color) {
        val center = size.height * 0.5f
        // Draws the current spectrum upward, then mirrored downward with a dimmer gradient and
        // glow. The centre line goes on last.
        for (direction in listOf(1f, -1f)) {
            curve(model.current, 0f, size.width, center, size.height * 0.44f * direction)
            closeFill(0f, size.width, center)
            drawPath(
                fill,
                Brush.verticalGradient(
                    if (direction > 0) listOf(accent.copy(alpha = 0.86f), accent.copy(alpha = 0.12f))
                    else listOf(accent.copy(alpha = 0.12f), accent.copy(alpha = 0.65f)),
                    startY = if (direction > 0) 0f else center,
                    endY = if (direction > 0) center else size.height,
                ),
            )
            glow(accent.copy(alpha = if (direction > 0) 0.95f else 0.6f), 0.95f)
        }
        drawLine(
            accent.copy(alpha = 0.2f),
            Offset(0f, center),
            Offset(size.width, center),
            strokeWidth = 0.6f.dp.toPx(),
        )
    }

    private fun DrawScope.dots(model: FrequencyLandscape, accent: Color) {
        val columns = 44
        val rows = 17
        val stepX = size.width / columns
        val stepY = size.height * 0.94f / rows
        val radius = min(stepX, stepY) * 0.27f
        for (column in 0 until columns) {
            val energy = FrequencyCurve.energy(model.current, column / (columns - 1f), false)
            for (row in 0 until rows) {
                // Dots light up symmetrically from the middle row outwards.
                val distance = abs(row - (rows - 1) / 2f) / ((rows - 1) / 2f)
                // The ramp spans 0.2 of energy. For example, energy 0.5 on row 5 (distance 0.375)
                // gives alpha 0.625.
                val alpha = ((energy - distance) * 5f).coerceIn(0f, 1f)
                if (alpha > 0.01f) {
                    val center = Offset(stepX * (column + 0.5f), size.height * 0.03f + stepY * (row + 0.5f))
                    // A faint halo at 1.9× the radius is drawn under each lit dot.
                    drawCircle(
                        accent.copy(alpha = alpha * (0.9f - distance * 0.52f) * 0.12f),
                        radius * 1.9f,
                        center,
                    )
                    drawCircle(accent.copy(alpha = alpha * (0.9f - distance * 0.52f)), radius, center)
                }
            }
        }
    }

    private fun DrawScope.waterfall(model: FrequencyLandscape, accent: Color) {
        // Layer k uses history[k − 1], so history needs at least depth entries and depth must be
        // positive for the division.
        for (layer in model.depth downTo 0) {
            val depth = layer / model.depth.toFloat()
            val values = if (layer == 0) model.current else model.history[layer - 1]
            val inset = size.width * 0.13f * depth
            val left = inset
            val right = size.width - inset
            // Older layers rise toward 31% of the height and narrow to a 13% inset per side, while
            // the amplitude shrinks from 0.6 to 0.23 of the height.
            val baseline = size.height * (0.96f - depth * 0.65f)
            curve(values, left, right, baseline, size.height * (0.6f - depth * 0.37f))
            if (layer == 0) {
                closeFill(left, right, baseline)
                drawPath(
                    fill,
                    Brush.verticalGradient(listOf(accent.copy(alpha = 0.22f), Color.Transparent), endY = baseline),
                )
                glow(accent.copy(alpha = 0.98f))
            } else {
                // Rear strokes fade to 0.08 alpha and thin to 0.5dp at depth 1.
                drawPath(
                    line,
                    accent.copy(alpha = 0.08f + (1f - depth) * 0.7f),
                    style = Stroke((1.1f - depth * 0.6f).dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
    }
}
