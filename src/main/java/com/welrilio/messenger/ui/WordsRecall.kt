/*
 * Animates a message being pulled back into its sender's avatar. recallGlyphs splits laid-out text
 * into per-grapheme boxes. WordsRecallOverlay remembers those boxes per id and drives one 0-to-1
 * progress over 760 ms, which each frame reads to fly glyphs along curves into a mouth point near
 * the message's top-right corner while the avatar pulses there. Without glyph boxes, the snapshot
 * is cut into tiles that shrink into the same point instead.
 */
package com.welrilio.messenger.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import java.text.BreakIterator
import java.util.Locale

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Returns one layout-space rectangle per visible grapheme, stopping after 240.
 */
internal fun recallGlyphs(layout: TextLayoutResult): List<Rect> {
    val text = layout.layoutInput.text.text
    // Character breaks keep combined sequences, such as emoji with modifiers, together as one
    // glyph.
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
    val glyphs = mutableListOf<Rect>()
    var start = iterator.first(); var end = iterator.next()
    while (end != BreakIterator.DONE && glyphs.size < 240) {
        // Clusters made only of whitespace or the object replacement character get no box.
        if (text.substring(start, end).any { !it.isWhitespace() && it != '\uFFFC' }) layout.getBoundingBox(start).let { box ->
            var left = box.left; var top = box.top; var right = box.right; var bottom = box.bottom
            // A cluster spanning several chars takes the union of every char's box.
            for (index in start + 1 until end) layout.getBoundingBox(index).let { next ->
                left = min(left, next.left); top = min(top, next.top); right = max(right, next.right); bottom = max(bottom, next.bottom)
            }
            val rect = Rect(left, top, right, bottom)
            // Boxes whose top is at or past the layout's measured height are dropped.
            if (!rect.isEmpty && rect.top < layout.size.height) glyphs += rect
        }
        start = end; end = iterator.next()
    }
    return glyphs
}

@Composable
internal fun WordsRecallOverlay(id: String, frame: MessageDisintegration.Frame, origin: Offset, onFinished: () -> Unit) {
    // rememberUpdatedState lets the effect call the newest onFinished though it is keyed only by
    // id.
    val progress = remember(id) { Animatable(0f) }; val done by rememberUpdatedState(onFinished)
    val glyphs = remember(id) { frame.textLayout?.let(::recallGlyphs).orEmpty() }
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize().testTag("words-recall-$id")) {
        val margin = with(density) { 23.dp.toPx() }; val maxW = with(density) { maxWidth.toPx() }; val maxH = with(density) { maxHeight.toPx() }
        // The mouth sits margin inward from the message's top-right corner, shifted into overlay
        // space by subtracting origin and clamped inside the overlay; max keeps the range valid
        // when the overlay is under two margins wide.
        val mouth = Offset((frame.bounds.right - origin.x - margin).coerceIn(margin, max(margin, maxW - margin)), (frame.bounds.top - origin.y + margin).coerceIn(margin, max(margin, maxH - margin)))
        // finally also runs on cancellation, so the callback fires even if the overlay leaves
        // early.
        LaunchedEffect(id) { try { progress.animateTo(1f, tween(760, easing = LinearEasing)) } finally { done() } }
        frame.recallAvatar?.let { AvatarImage(it, null, Modifier.offset { IntOffset((mouth.x - margin).roundToInt(), (mouth.y - margin).roundToInt()) }.size(46.dp).graphicsLayer {
            val v = progress.value
            // Alpha is full from v = 0.125 until about 0.83; scale peaks at 1.13 at v = 0.5.
            alpha = min(v * 8f, (1f - v) * 6f).coerceIn(0f, 1f); scaleX = 1f + sin(v * PI.toFloat()) * .13f; scaleY = scaleX
        }) }
        Canvas(Modifier.fillMaxSize()) {
            val value = progress.value
            // The snapshot fades over the first 24% of progress, e.g. half alpha at 0.12.
            frame.image?.let { if (value < .24f) drawImage(it, frame.bounds.topLeft - origin, alpha = (1f - value / .24f).coerceIn(0f, 1f)) }
            val layout = frame.textLayout
            // Glyphs start in 19 staggered groups delayed up to about 0.21; local is rescaled so
            // each still ends at 1, e.g. index 9 has delay ≈0.104, so value 0.552 gives local 0.5.
            if (layout != null && glyphs.isNotEmpty()) glyphs.forEachIndexed { index, glyph ->
                val delay = (index % 19) / 19f * .22f; val local = ((value - delay) / (1f - delay)).coerceIn(0f, 1f)
                // The control point, 28 dp right of the mouth and 34 dp above the glyph, bows the
                // path upward.
                val point = frame.textOrigin - origin + glyph.center; val control = Offset(mouth.x + 28.dp.toPx(), point.y - 34.dp.toPx())
                // Quadratic Bézier from the glyph's place toward the avatar
                val flight = point * ((1f - local) * (1f - local)) + control * (2f * local * (1f - local)) + mouth * (local * local)
                withTransform({ translate(flight.x, flight.y) }) {
                    val scale = (1f - local).coerceAtLeast(.01f)
                    // Centering the glyph at the origin first makes it shrink about its own
                    // center.
                    withTransform({ scale(scale, scale, Offset.Zero); translate(-glyph.center.x, -glyph.center.y) }) {
                        // The whole layout is drawn, clipped to this glyph's box.
                        clipRect(glyph.left, glyph.top, glyph.right, glyph.bottom) { drawText(layout, alpha = (1f - local * local).coerceIn(0f, 1f)) }
                    }
                }
            } else frame.image?.let { image ->
                val tile = max(12.dp.toPx().roundToInt(), ceil(sqrt(image.width.toDouble() * image.height / 220.0)).toInt())
                // Tiles are at least 12 dp, else sized for about 220 per image; e.g. 440×200 px
                // gives 20 px.
                val eased = value * value
                for (y in 0 until image.height step tile) for (x in 0 until image.width step tile) {
                    val target = (frame.bounds.topLeft - origin + Offset(x.toFloat(), y.toFloat())) * (1f - eased) + mouth * eased
                    // Edge tiles are cut to the image; size and alpha shrink with 1 − eased, size
                    // staying at least 1 px.
                    drawImage(image,
                        IntOffset(x, y), IntSize(min(tile, image.width - x), min(tile, image.height - y)),
                        IntOffset(target.x.roundToInt(), target.y.roundToInt()),
                        IntSize(max(1, (min(tile, image.width - x) * (1f - eased)).roundToInt()), max(1, (min(tile, image.height - y) * (1f - eased)).roundToInt())), 1f - eased)
                }
            }
        }
    }
}
