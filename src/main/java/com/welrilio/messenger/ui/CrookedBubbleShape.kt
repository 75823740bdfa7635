/*
 * Turns the bubble geometry into a Compose outline: pixel sizes are divided by the density, the
 * commands are built at that scale, and each point is multiplied back by the density.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal data class CrookedBubbleShape(val outgoing: Boolean, val variant: Int) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val scale = density.density
        val path = Path()
        // Below the geometry's 68 by 44 minimum, commands would throw, so a plain rectangle is
        // used; at density 2, for example, a 120 px wide bubble is 60 units and falls back.
        if (size.width < 68f * scale || size.height < 44f * scale)
            return Outline.Rectangle(Rect(Offset.Zero, size))
        CrookedBubbleGeometry.commands(size.width / scale, size.height / scale, outgoing, variant).forEach { op ->
            val p = op.points
            when (op.kind) {
                'M' -> path.moveTo(p[0] * scale, p[1] * scale)
                'Q' -> path.quadraticBezierTo(p[0] * scale, p[1] * scale, p[2] * scale, p[3] * scale)
                'C' -> path.cubicTo(p[0] * scale, p[1] * scale, p[2] * scale, p[3] * scale, p[4] * scale, p[5] * scale)
                'Z' -> path.close()
            }
        }
        return Outline.Generic(path)
    }
}
