/*
 * Builds the editor's displayed text by copying plain characters unchanged and collapsing each
 * expression range into one transparent placeholder glyph. It also builds the offset tables in
 * both directions, so the cursor and selection keep working. Ranges are expected in ascending,
 * non-overlapping order inside the text.
 */
@file:JvmName("ExpressionTransformationKt")

package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.unit.em

// Single character that stands in for each expression token in the editor.
internal const val EXPRESSION_EDITOR_GLYPH = '\u4E00'

internal fun transformExpressionTokens(
    text: AnnotatedString,
    ranges: List<IntRange>,
): TransformedText {
    val visual = AnnotatedString.Builder()
    // Indexed by source offset and holds the visual offset. For "ab:x:c" with range 2..4 this is
    // [0,1,2,2,2,3,4], so every character of a token maps to its glyph.
    val map = IntArray(text.length + 1)
    // Indexed by visual offset and holds the source offset. It gains one entry per visual
    // character after the leading 0, so for the same example it is [0,1,2,5,6].
    val reverse = mutableListOf(0)
    var source = 0
    fun copyPlain(until: Int) {
        while (source < until) {
            map[source] = visual.length
            visual.append(text[source])
            source += 1
            reverse += source
        }
    }
    for (range in ranges) {
        copyPlain(range.first)
        val visualStart = visual.length
        for (sourceIndex in range.first..range.last) map[sourceIndex] = visualStart
        // The transparent colour means the glyph only reserves space in the editor and draws
        // nothing itself.
        visual.pushStyle(
            SpanStyle(
                color = Color.Transparent,
                fontSize = 1.15.em,
                fontFamily = FontFamily.Default,
            )
        )
        visual.append(EXPRESSION_EDITOR_GLYPH)
        visual.pop()
        source = range.last + 1
        // The offset just after the glyph maps back to the source offset just past the token, so
        // the caret never lands inside it.
        reverse += source
    }
    copyPlain(text.length)
    map[text.length] = visual.length
    return TransformedText(
        visual.toAnnotatedString(),
        object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = map[offset.coerceIn(0, text.length)]

            override fun transformedToOriginal(offset: Int) =
                reverse[offset.coerceIn(0, visual.length)]
        },
    )
}
