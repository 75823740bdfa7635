/*
 * Draws the call-screen icons with Compose Canvas primitives, with no bitmap or vector resources.
 * CallIcon picks one CallGlyph branch, draws it on a 24x24 grid scaled to the canvas, and can
 * paint a lightning-bolt overlay on top. The private DrawScope helpers line, polyline and phone
 * draw the shared strokes, and several glyphs reuse phone at a smaller scale to leave room for a
 * badge. Every coordinate and stroke width below is in grid units.
 */
package com.welrilio.messenger.calls

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale

/**
 * Draws the glyph in the given color, but a few parts use fixed colors: the CallRed fill of RECORD
 * and STOP_RECORDING, the red slash of MUTED and the bolt. The modifier must give the canvas a
 * size, because a zero size makes the scale factors zero and nothing shows.
 */
@Composable
fun CallIcon(
    glyph: CallGlyph,
    color: Color,
    modifier: Modifier = Modifier,
    lightning: Boolean = false,
) {
    Canvas(modifier) {
        // Glyphs are drawn on a 24x24 grid scaled to the canvas size.
        scale(size.width / 24f, size.height / 24f, pivot = Offset.Zero) {
            when (glyph) {
                // Both glyphs share the outlined oval and differ only in the filled centre: a
                // circle for RECORD and a small rounded square for STOP_RECORDING.
                CallGlyph.RECORD, CallGlyph.STOP_RECORDING -> {
                    drawOval(color, topLeft = Offset(2f, 2.5f), size = Size(20f, 19f), style = Stroke(1.8f))
                    if (glyph == CallGlyph.RECORD) {
                        drawCircle(CallRed, 5.5f, center = Offset(12f, 12f))
                    } else {
                        drawRoundRect(CallRed, topLeft = Offset(7f, 7f), size = Size(10f, 10f), cornerRadius = CornerRadius(1f, 1f))
                    }
                }
                CallGlyph.TOUCH -> {
                    line(color, 5f, 4f, 10f, 11f, 4f)
                    line(color, 19f, 20f, 13f, 13f, 4f)
                }
                CallGlyph.CAMERA, CallGlyph.CAMERA_OFF -> {
                    drawRoundRect(color, topLeft = Offset(2f, 6f), size = Size(14f, 12f), cornerRadius = CornerRadius(2f, 2f), style = Stroke(2f))
                    // The open polyline joins the lens to the body's right edge at x = 16, forming
                    // the trapezoid on that side.
                    polyline(color, listOf(Offset(16f, 10f), Offset(22f, 6f), Offset(22f, 18f), Offset(16f, 14f)))
                    if (glyph == CallGlyph.CAMERA_OFF) {
                        // The slash runs corner to corner and is drawn after the camera, so it
                        // crosses over the camera strokes.
                        line(color, 2f, 2f, 22f, 22f, 2.8f)
                    }
                }
                CallGlyph.SWITCH_CAMERA -> {
                    drawRoundRect(color, topLeft = Offset(2f, 5f), size = Size(20f, 15f), cornerRadius = CornerRadius(2f, 2f), style = Stroke(1.5f))
                    // The arc starts at 210° and sweeps 280°, so it ends at 130°. That leaves an
                    // 80° gap at the lower left, where the polyline draws the arrowhead.
                    drawArc(color, 210f, 280f, false, topLeft = Offset(7f, 8f), size = Size(10f, 9f), style = Stroke(2f))
                    polyline(color, listOf(Offset(6f, 7f), Offset(6f, 12f), Offset(11f, 12f)))
                }
                CallGlyph.EXPAND -> {
                    polyline(color, listOf(Offset(9f, 3f), Offset(3f, 3f), Offset(3f, 9f)))
                    polyline(color, listOf(Offset(15f, 3f), Offset(21f, 3f), Offset(21f, 9f)))
                    polyline(color, listOf(Offset(3f, 15f), Offset(3f, 21f), Offset(9f, 21f)))
                    polyline(color, listOf(Offset(21f, 15f), Offset(21f, 21f), Offset(15f, 21f)))
                }
                CallGlyph.COLLAPSE -> {
                    polyline(color, listOf(Offset(3f, 9f), Offset(9f, 9f), Offset(9f, 3f)))
                    polyline(color, listOf(Offset(15f, 3f), Offset(15f, 9f), Offset(21f, 9f)))
                    polyline(color, listOf(Offset(3f, 15f), Offset(9f, 15f), Offset(9f, 21f)))
                    polyline(color, listOf(Offset(15f, 21f), Offset(15f, 15f), Offset(21f, 15f)))
                }
                CallGlyph.MINIMIZE -> {
                    line(color, 4f, 4f, 20f, 20f)
                    polyline(color, listOf(Offset(10f, 20f), Offset(20f, 20f), Offset(20f, 10f)))
                }
                CallGlyph.PHONE -> phone(color)
                CallGlyph.HANGUP -> {
                    val handset = Path().apply {
                        moveTo(3f, 14f)
                        cubicTo(6f, 9f, 18f, 9f, 21f, 14f)
                    }
                    drawPath(handset, color, style = Stroke(3.8f, cap = StrokeCap.Round))
                    line(color, 3f, 14f, 3f, 17f, 4f)
                    line(color, 21f, 14f, 21f, 17f, 4f)
                }
                CallGlyph.MICROPHONE, CallGlyph.MUTED -> {
                    drawRoundRect(color, topLeft = Offset(9f, 2f), size = Size(6f, 12f), cornerRadius = CornerRadius(3f, 3f))
                    // Compose measures angles clockwise from three o'clock with y pointing down. A
                    // 0°–180° sweep is therefore the lower half, which forms the cup under the
                    // capsule.
                    drawArc(color, 0f, 180f, false, topLeft = Offset(5f, 6f), size = Size(14f, 13f), style = Stroke(2f, cap = StrokeCap.Round))
                    line(color, 12f, 19f, 12f, 22f)
                    line(color, 8f, 22f, 16f, 22f)
                    if (glyph == CallGlyph.MUTED) {
                        // The wide dark line goes down first and the narrower red line on top. The
                        // red slash then has a dark border where it crosses the microphone
                        // strokes.
                        line(Color(0xFF111310), 3f, 3f, 21f, 21f, 4.8f)
                        line(Color(0xFFF04432), 3f, 3f, 21f, 21f, 2.5f)
                    }
                }
                CallGlyph.SPEAKER -> {
                    val cone = Path().apply {
                        moveTo(3f, 9f); lineTo(7f, 9f); lineTo(12f, 4f); lineTo(12f, 20f); lineTo(7f, 15f); lineTo(3f, 15f); close()
                    }
                    drawPath(cone, color)
                    // Both sound-wave arcs are centred on 0°, so they open to the right of the
                    // cone. The second arc is taller and sits further out.
                    drawArc(color, -60f, 120f, false, topLeft = Offset(9f, 5f), size = Size(12f, 14f), style = Stroke(2f, cap = StrokeCap.Round))
                    drawArc(color, -55f, 110f, false, topLeft = Offset(12f, 1f), size = Size(12f, 22f), style = Stroke(1.7f, cap = StrokeCap.Round))
                }
                CallGlyph.HEADSET -> {
                    // A 180° sweep from 180° covers the top half of the circle, which forms the
                    // headband over the two ear cups.
                    drawArc(color, 180f, 180f, false, topLeft = Offset(3f, 3f), size = Size(18f, 18f), style = Stroke(2.5f))
                    drawRoundRect(color, topLeft = Offset(2f, 11f), size = Size(5f, 9f), cornerRadius = CornerRadius(2f, 2f))
                    drawRoundRect(color, topLeft = Offset(17f, 11f), size = Size(5f, 9f), cornerRadius = CornerRadius(2f, 2f))
                }
                CallGlyph.BLUETOOTH -> polyline(
                    color,
                    listOf(Offset(6f, 6f), Offset(18f, 17f), Offset(12f, 22f), Offset(12f, 2f), Offset(18f, 7f), Offset(6f, 18f)),
                )
                CallGlyph.OUTGOING, CallGlyph.INCOMING -> {
                    // Scaling about the origin maps a point (x, y) to (0.68x, 0.68y). For example,
                    // phone's end (21, 18) lands near (14.3, 12.2), so the upper right stays free
                    // for the arrow.
                    scale(0.68f, 0.68f, Offset.Zero) { phone(color) }
                    val incoming = glyph == CallGlyph.INCOMING
                    line(color, 15f, 8f, 22f, 1f)
                    // The arrowhead sits on the end of the diagonal that the glyph points to. For
                    // INCOMING it is at (15, 8), pointing toward the handset. For OUTGOING it is
                    // at (22, 1), pointing away.
                    if (incoming) {
                        line(color, 15f, 8f, 15f, 2f)
                        line(color, 15f, 8f, 21f, 8f)
                    } else {
                        line(color, 22f, 1f, 16f, 1f)
                        line(color, 22f, 1f, 22f, 7f)
                    }
                }
                CallGlyph.CLOCK -> {
                    // The pivot (0, 12) keeps the left-middle point fixed. Phone's (5, 3) moves to
                    // (3, 6.6) and (21, 18) moves to (12.6, 15.6), leaving the top right for the
                    // clock badge.
                    scale(0.6f, 0.6f, Offset(0f, 12f)) { phone(color) }
                    drawCircle(color, 6f, center = Offset(17f, 7f), style = Stroke(2f))
                    line(color, 17f, 3f, 17f, 7f)
                    line(color, 17f, 7f, 20f, 7f)
                }
                CallGlyph.ERROR -> {
                    drawArc(color, 55f, 230f, false, topLeft = Offset(1f, 8f), size = Size(12f, 12f), style = Stroke(2.5f))
                    drawArc(color, 235f, 230f, false, topLeft = Offset(11f, 1f), size = Size(12f, 12f), style = Stroke(2.5f))
                    line(color, 3f, 3f, 6f, 6f)
                    line(color, 18f, 18f, 21f, 21f)
                    line(color, 12f, 8f, 12f, 13f)
                    drawCircle(color, 1f, center = Offset(12f, 16f))
                }
                CallGlyph.RETRY, CallGlyph.RECONNECT -> {
                    if (glyph == CallGlyph.RETRY) {
                        scale(0.62f, 0.62f, Offset(0f, 12f)) { phone(color) }
                    }
                    // This uses the same 210°/280° gap as SWITCH_CAMERA. RECONNECT draws only this
                    // arc, while RETRY also draws the shrunken handset.
                    drawArc(color, 210f, 280f, false, topLeft = Offset(10f, 2f), size = Size(12f, 12f), style = Stroke(2f, cap = StrokeCap.Round))
                    polyline(color, listOf(Offset(10f, 1f), Offset(10f, 7f), Offset(16f, 7f)))
                }
                CallGlyph.CLOSE -> {
                    line(color, 5f, 5f, 19f, 19f, 3f)
                    line(color, 19f, 5f, 5f, 19f, 3f)
                }
                CallGlyph.DONE -> {
                    scale(0.6f, 0.6f, Offset(0f, 12f)) { phone(color) }
                    // The check is drawn thicker than the default 2 so it stays visible next to
                    // the scaled handset.
                    polyline(color, listOf(Offset(14f, 6f), Offset(17f, 9f), Offset(23f, 2f)), 2.5f)
                }
                CallGlyph.BUSY -> {
                    scale(0.6f, 0.6f, Offset(0f, 12f)) { phone(color) }
                    drawCircle(color, 6f, center = Offset(17f, 7f), style = Stroke(2f))
                    // The horizontal bar runs across the whole badge circle, from x = 13 to 21 on
                    // a circle of radius 6 centred at x = 17.
                    line(color, 13f, 7f, 21f, 7f)
                }
            }
            // The bolt is drawn after the glyph, so it covers whatever lies under the top-right
            // corner. It touches the grid edge at x = 24 and y = 0.
            if (lightning) {
                val bolt = Path().apply {
                    moveTo(20f, 0f); lineTo(14f, 8f); lineTo(18f, 8f); lineTo(16f, 14f); lineTo(24f, 5f); lineTo(20f, 5f); close()
                }
                drawPath(bolt, Color(0xFFCEEF35))
            }
        }
    }
}

/**
 * The round cap extends each end by half the width. A width-4 line from (5, 4) therefore reaches 2
 * units past both endpoints.
 */
private fun DrawScope.line(color: Color, x1: Float, y1: Float, x2: Float, y2: Float, width: Float = 2f) =
    drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = width, cap = StrokeCap.Round)

/**
 * Draws an open path through the points in order. The round joins and caps keep corners such as
 * the EXPAND brackets smooth.
 */
private fun DrawScope.polyline(color: Color, points: List<Offset>, width: Float = 2f) {
    val path = Path().apply {
        // The list must have at least one point, because points[0] throws on an empty list. A
        // single point gives only a moveTo.
        moveTo(points[0].x, points[0].y)
        points.drop(1).forEach { lineTo(it.x, it.y) }
    }
    drawPath(path, color, style = Stroke(width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Draws a handset as two cubic curves from (5, 3) to (21, 18), drawn in full grid coordinates.
 * Callers that want it smaller wrap the call in scale, which also thins its strokes.
 */
private fun DrawScope.phone(color: Color) {
    val path = Path().apply {
        moveTo(5f, 3f)
        cubicTo(1f, 6f, 5f, 12f, 9f, 16f)
        cubicTo(13f, 20f, 18f, 22f, 21f, 18f)
    }
    drawPath(path, color, style = Stroke(3.2f, cap = StrokeCap.Round))
    // These short, wider strokes at both ends of the curve form the earpiece and mouthpiece. Each
    // follows the curve's direction at its end.
    line(color, 5f, 3f, 8f, 6f, 4.6f)
    line(color, 18f, 15f, 21f, 18f, 4.6f)
}
