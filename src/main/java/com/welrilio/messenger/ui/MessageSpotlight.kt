/*
 * Paints a halo behind a composable while active: 24 tinted rounded rectangles grow out to 34dp
 * past its bounds, overlapping so the glow thickens toward the content. Ring geometry is cached by
 * drawWithCache, and progress is read on every draw, so fading does not rebuild it.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Fades in, holds, fades out, then eases the result with a smoothstep curve.
fun spotlightOpacity(progress: Float): Float {
    val value = progress.coerceIn(0f, 1f)
    // For example, 0.09 gives 0.5 while rising, 0.3 gives 1, and 0.79 gives 0.5 while falling;
    // smoothstep then maps 0.5 to 0.5.
    val linear = if (value < 0.18f) value / 0.18f else if (value < 0.58f) 1f else (1f - value) / 0.42f
    return linear * linear * (3f - 2f * linear)
}

fun Modifier.messageSpotlight(
    active: Boolean,
    progress: () -> Float,
    dark: Boolean,
    corner: Dp = 18.dp
): Modifier = if (!active) this else drawWithCache {
    val growth = 34.dp.toPx()
    val cut = corner.toPx()
    val tint = Color(if (dark) 0xFFFFD58A else 0xFFB96B08)
    // Built outermost first, so wider, fainter rings are painted before the inner ones.
    val rings = (24 downTo 1).map { index ->
        val outset = growth * index / 24f
        Triple(
            Offset(-outset, -outset),
            Size(size.width + outset * 2f, size.height + outset * 2f),
            CornerRadius(cut + outset)
        )
    }
    val cutBottom = size.height + growth
    onDrawWithContent {
        val alpha = spotlightOpacity(progress())
        val clipLeft = -growth
        val clipRight = size.width + growth
        val clipedSize = this@onDrawWithContent.drawContext.size
        // Save and restore bracket the clip so it does not carry over into drawContent.
        this@onDrawWithContent.drawContext.canvas.save()
        try {
            this@onDrawWithContent.drawContext.transform.clipRect(
                left = clipLeft, top = -growth,
                right = clipRight, bottom = cutBottom,
                clipOp = ClipOp.Intersect
            )
            rings.forEachIndexed { ring, region ->
                drawRoundRect(
                    color = tint,
                    topLeft = region.first,
                    size = region.second,
                    cornerRadius = region.third,
                    alpha = alpha * (0.035f + ring * 0.10f / 23f)
                )
            }
        } finally {
            this@onDrawWithContent.drawContext.canvas.restore()
            this@onDrawWithContent.drawContext.size = clipedSize
        }
        drawContent()
    }
}
