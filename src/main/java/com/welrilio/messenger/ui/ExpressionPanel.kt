package com.welrilio.messenger.ui

import android.icu.text.BreakIterator
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.em
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberExpressionCatalog(): ExpressionCatalog {
    val context = LocalContext.current.applicationContext
    // Starts from the catalog returned by ExpressionCatalog.loaded() and reads it on the IO
    // dispatcher only while that value is null. Keying on the application context keeps the load
    // from restarting when the activity is recreated.
    val catalog by produceState(ExpressionCatalog.loaded(), context) {
        if (value == null) value = withContext(Dispatchers.IO) { loadExpressionCatalog(context) }
    }
    return catalog
}

private fun emojiText(text: String): AnnotatedString {
    val isEmoji: (Int) -> Boolean = { cp ->
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp == 0x20E3
    }
    // Fast path: text without emoji codepoints skips the grapheme iteration.
    if (text.codePoints().noneMatch(isEmoji)) return AnnotatedString(text)
    return buildAnnotatedString {
        // Iterates grapheme clusters so multi-codepoint emoji, such as keycaps ending in 0x20E3,
        // stay whole inside one span.
        val itr = BreakIterator.getCharacterInstance(Locale.ROOT)
        itr.setText(text)
        var start = itr.first()
        var end = itr.next()
        while (end != BreakIterator.DONE) {
            val part = text.substring(start, end)
            if (part.codePoints().anyMatch(isEmoji)) {
                withStyle(SpanStyle(fontSize = 1.3.em)) { append(part) }
            } else {
                append(part)
            }
            start = end
            end = itr.next()
        }
    }
}

@Composable
fun ExpressionImage(item: Expression, modifier: Modifier = Modifier) {
    // The fallback text gives screen readers something to announce for the image.
    Canvas(modifier.semantics { contentDescription = item.fallback }) {
        drawExpression(item, 0f, 0f, size.width, size.height)
    }
}

// Draws the item's region of its image scaled to fit the box and centered in it.
private fun DrawScope.drawExpression(item: Expression, x: Float, y: Float, width: Float, height: Float) {
    // For a 64x32 region in a 100x100 box, scale is 1.5625, which draws it at 100x50 with a top
    // offset of 25.
    val scale = minOf(width / item.width, height / item.height)
    // Keeps the size at least one pixel when the box is tiny.
    val dstWidth = (item.width * scale).toInt().coerceAtLeast(1)
    val dstHeight = (item.height * scale).toInt().coerceAtLeast(1)
    drawImage(
        image = item.image,
        srcOffset = IntOffset(item.x, item.y),
        srcSize = IntSize(item.width, item.height),
        dstOffset = IntOffset(
            (x + (width - dstWidth) / 2f).toInt(),
            (y + (height - dstHeight) / 2f).toInt()
        ),
        dstSize = IntSize(dstWidth, dstHeight),
        filterQuality = FilterQuality.Medium
    )
}
