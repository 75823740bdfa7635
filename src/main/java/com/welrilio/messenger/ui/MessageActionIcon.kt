/*
 * Draws a 24dp icon for each MessageAction from lines, paths, a circle and an arc placed on a
 * 24-unit grid. The canvas is scaled once by its size divided by 24, so every shape can use grid
 * coordinates directly. The local helpers line and polyline share one color and stroke width. The
 * canvas state and the draw context size are saved before drawing and put back in a finally block.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The default color is read from the current MaterialTheme during composition, so it follows theme
 * changes unless a caller passes its own color.
 */
@Composable
internal fun MessageActionIcon(
    action: MessageAction,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Canvas(modifier = Modifier.size(24.dp)) {
        // Icons are drawn on a 24x24 grid and scaled to the canvas size
        val sx = size.width / 24f
        val sy = size.height / 24f
        // The stroke width is in grid units and gets scaled with the shapes: at a density of 2 the
        // canvas is 48px, sx is 2, and strokes become 3.4px wide.
        val stroke = 1.7f
        val context = drawContext
        val previousSize = context.size
        // Saving the canvas here lets restore in the finally block undo the scale, even if drawing
        // throws.
        context.canvas.save()
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = stroke, cap = StrokeCap.Round)
        }
        // Takes flat x,y pairs: the first pair starts the path and each later pair adds a segment.
        // SELECT repeats its first point to close the square.
        fun polyline(vararg p: Float) {
            val path = Path().apply {
                moveTo(p[0], p[1])
                var i = 2
                while (i < p.size) {
                    lineTo(p[i], p[i + 1])
                    i += 2
                }
            }
            drawPath(path, color, style = Stroke(width = stroke, cap = StrokeCap.Round))
        }
        try {
            // Scaling about the origin keeps grid point (0,0) at the canvas's top-left corner.
            context.transform.scale(sx, sy, Offset.Zero)
            when (action) {
                MessageAction.SELECT -> {
                    polyline(4f, 4f, 20f, 4f, 20f, 20f, 4f, 20f, 4f, 4f)
                    polyline(7f, 12f, 11f, 16f, 18f, 8f)
                }
                MessageAction.REPLY -> {
                    polyline(9f, 5f, 3f, 11f, 9f, 17f)
                    // This curve has no round cap, unlike the strokes drawn by line and polyline.
                    drawPath(Path().apply { moveTo(4f, 11f); cubicTo(17f, 9f, 21f, 12f, 21f, 20f) }, color, style = Stroke(width = stroke))
                }
                MessageAction.FORWARD -> {
                    polyline(15f, 5f, 21f, 11f, 15f, 17f)
                    drawPath(Path().apply { moveTo(20f, 11f); cubicTo(7f, 9f, 3f, 12f, 3f, 20f) }, color, style = Stroke(width = stroke))
                }
                MessageAction.EDIT -> {
                    polyline(4f, 16f, 16f, 4f, 20f, 8f, 8f, 20f, 3f, 21f, 4f, 16f)
                    line(13f, 7f, 17f, 11f)
                }
                MessageAction.COPY -> {
                    polyline(8f, 7f, 21f, 7f, 21f, 21f, 8f, 21f, 8f, 7f)
                    polyline(17f, 3f, 3f, 3f, 3f, 17f)
                }
                MessageAction.DELETE_ALL -> {
                    polyline(5f, 8f, 6f, 21f, 18f, 21f, 19f, 8f)
                    line(3f, 5f, 21f, 5f)
                    polyline(9f, 5f, 9f, 2f, 15f, 2f, 15f, 5f)
                    line(10f, 10f, 10f, 17f)
                    line(14f, 10f, 14f, 17f)
                }
                MessageAction.DELETE_LOCAL -> {
                    drawCircle(color, radius = 3f, center = Offset(8f, 6f), style = Stroke(width = stroke))
                    drawPath(Path().apply { moveTo(2f, 20f); cubicTo(2f, 9f, 14f, 9f, 14f, 20f) }, color, style = Stroke(width = stroke))
                    line(16f, 11f, 22f, 17f)
                    line(22f, 11f, 16f, 17f)
                }
                MessageAction.RETRY -> {
                    // The arc is centered at (12,12) with radius 8 and sweeps 280 of 360 degrees,
                    // which leaves an 80-degree gap where the arrowhead polyline sits.
                    drawArc(color, startAngle = 40f, sweepAngle = 280f, useCenter = false, topLeft = Offset(4f, 4f), size = Size(16f, 16f), style = Stroke(width = stroke))
                    polyline(21f, 3f, 21f, 9f, 15f, 9f)
                }
            }
        } finally {
            context.canvas.restore()
            // Puts back the size captured before drawing began.
            context.size = previousSize
        }
    }
}
