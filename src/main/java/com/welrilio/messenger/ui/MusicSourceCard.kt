/*
 * Draws a small cassette glyph and places it inside a clickable, themed card for choosing a music
 * source. MusicSourceCard picks a primary or secondary container color pair from the search flag
 * and passes the matching content color to SmallCassette as ink. The cassette is layered over a
 * backdrop drawn in the same box. Every shape is sized as a fraction of its canvas, so both
 * drawings scale with the size their modifier gives them.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun SmallCassette(modifier: Modifier = Modifier, ink: Color = LocalContentColor.current) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Coordinates are fractions of width w and height h. For example, at h = 38 px this fill's
        // corner radius is 38 × .14 = 5.32 px.
        drawRoundRect(color = ink.copy(alpha = .15f), cornerRadius = CornerRadius(h * .14f))
        // The outline width is clamped to at least 1 px so tiny canvases still show an edge. For
        // example, h = 10 gives 0.6, which is raised to 1.
        drawRoundRect(
            color = ink,
            cornerRadius = CornerRadius(h * .14f),
            style = Stroke(width = (h * .06f).coerceAtLeast(1f)),
        )
        drawRoundRect(
            color = ink.copy(alpha = .22f),
            topLeft = Offset(w * .10f, h * .13f),
            size = Size(w * .80f, h * .22f),
            cornerRadius = CornerRadius(h * .04f),
        )
        // The corner radius h × .13 is half of this strip's height of .26h, so both ends are fully
        // rounded.
        drawRoundRect(
            color = ink,
            topLeft = Offset(w * .17f, h * .41f),
            size = Size(w * .66f, h * .26f),
            cornerRadius = CornerRadius(h * .13f),
        )
        // Reel centers sit at 54% height, inside the strip that spans 41% to 67%. The light fill
        // is drawn first, so the small ink hub lands on top of it.
        listOf(.30f, .70f).forEach { x ->
            drawCircle(Color(0xFFE8D9B8), radius = h * .105f, center = Offset(w * x, h * .54f))
            drawCircle(ink, radius = h * .035f, center = Offset(w * x, h * .54f))
        }
        // This trapezoid runs from y = .80h down to the bottom edge, narrowing from 22–78% width
        // at the bottom to 30–70% at the top.
        drawPath(
            Path().apply {
                moveTo(w * .22f, h)
                lineTo(w * .30f, h * .80f)
                lineTo(w * .70f, h * .80f)
                lineTo(w * .78f, h)
                close()
            },
            ink.copy(alpha = .30f),
        )
    }
}

@Composable
fun MusicSourceCard(
    title: String,
    subtitle: String,
    search: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
) {
    val scheme = MaterialTheme.colorScheme
    // The same flag chooses the content color, which also tints the border, the backdrop and the
    // cassette ink.
    val container = if (search) scheme.primaryContainer else scheme.secondaryContainer
    val contentColor = if (search) scheme.onPrimaryContainer else scheme.onSecondaryContainer
    // When enabled is false, the Surface ignores clicks. The tag lets tests find this card.
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = RoundedCornerShape(topStart = 18.dp, topEnd = 8.dp, bottomEnd = 18.dp, bottomStart = 8.dp),
        color = container,
        contentColor = contentColor,
        border = BorderStroke(1.dp, contentColor.copy(alpha = .35f)),
    ) {
        Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(68.dp, 58.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    // The glow fades from 18% content color at the center to transparent at radius
                    // h / 2.
                    drawCircle(
                        brush = Brush.radialGradient(listOf(contentColor.copy(alpha = .18f), Color.Transparent)),
                        radius = h * .50f,
                        center = center,
                    )
                    // Sound bars for search sources, a tilted frame behind the cassette otherwise.
                    if (search) {
                        // The five bars sit at .18, .34, .50, .66 and .82 of the width. Because
                        // dot % 3 runs 0, 1, 2, 0, 1, their ends fall at .17, .195, .22, .17 and
                        // .195 of h, all starting at .06h.
                        repeat(5) { dot ->
                            val x = w * (.18f + dot * .16f)
                            val height = h * (.17f + (dot % 3) * .025f)
                            drawLine(
                                color = contentColor.copy(alpha = .30f),
                                start = Offset(x, h * .06f),
                                end = Offset(x, height),
                                strokeWidth = 2.dp.toPx(),
                            )
                        }
                    } else {
                        // A centered half-width frame of full height is tilted 9° counterclockwise
                        // about the canvas center.
                        rotate(-9f, pivot = center) {
                            drawRoundRect(
                                color = contentColor.copy(alpha = .45f),
                                topLeft = Offset(w * .25f, 0f),
                                size = Size(w * .50f, h),
                                cornerRadius = CornerRadius(6.dp.toPx()),
                                style = Stroke(width = 1.8.dp.toPx()),
                            )
                        }
                    }
                }
                // This is declared after the Canvas in the Box, so it draws over the backdrop,
                // centered.
                SmallCassette(Modifier.size(58.dp, 38.dp), ink = contentColor)
            }
            // The weight makes the text column take whatever width is left between the art and the
            // chevron.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            // A null contentDescription marks the chevron as decorative for accessibility
            // services.
            Icon(ProfileIcons.Chevron, contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}
