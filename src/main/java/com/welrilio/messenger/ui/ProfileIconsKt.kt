@file:JvmName("ProfileIconsKt")

package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Builds a 24dp icon from an unfilled path stroked in black with round caps and joins. */
internal fun outline(name: String, draw: PathBuilder.() -> Unit): ImageVector {
    val black = SolidColor(Color.Black)
    // The 24dp size over a 24-unit viewport makes one path unit 1dp. No fill is given, so only the
    // 1.8-unit stroke is drawn. The miter limit has no effect with round joins.
    return ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
        pathData = PathBuilder().apply(draw).nodes,
        fillAlpha = 1f,
        stroke = black,
        strokeAlpha = 1f,
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f
    ).build()
}
