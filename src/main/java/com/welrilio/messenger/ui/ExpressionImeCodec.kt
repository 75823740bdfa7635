/*
 * Translates between wire text and IME text by giving each expression token, and each literal
 * Private Use Area character, its own Private Use Area glyph. It also keeps offset tables so that
 * selections and compositions follow the text across the conversion. encode builds the IME form,
 * while decode and transformation expand glyphs back through the shared originals table. Both maps
 * persist across calls, so a glyph keeps its meaning for the codec's lifetime.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Converts between wire text and IME text. Every expression token is replaced by one Private Use
 * Area character (U+E000..U+F8FF), so the editor sees one code point per expression. Literal
 * Private Use Area characters in the wire text get glyphs of their own, so they are not mistaken
 * for an expression when decoding.
 */
class ExpressionImeCodec {
    private val glyphs = LinkedHashMap<String, Char>()
    private val originals = HashMap<Char, String>()

    /**
     * Reuses a glyph already assigned to this original, or takes the next free one. Once all 6400
     * are taken it returns null and the caller keeps the original text.
     */
    private fun glyph(original: String): Char? =
        glyphs[original] ?: run {
            if (glyphs.size >= PrivateUseGlyphCapacity) return@run null
            val next = (PrivateUseBase + glyphs.size).toChar()
            glyphs[original] = next
            originals[next] = original
            next
        }

    fun encode(value: TextFieldValue): TextFieldValue {
        val source = value.text
        val out = StringBuilder()
        // Entry i is the IME offset of source offset i; the extra slot maps the end-of-text
        // offset.
        val wireOfSource = IntArray(source.length + 1)
        var p = 0
        fun copyUntil(end: Int) {
            while (p < end) {
                wireOfSource[p] = out.length
                val code = source[p++]
                out.append(if (code in '\uE000'..'\uF8FF') glyph(code.toString()) ?: code else code)
            }
        }
        for (range in expressionTokenRanges(source)) {
            copyUntil(range.first)
            val token = source.substring(range.first, range.last + 1)
            val placeholder = glyph(token)
            if (placeholder != null) {
                // Every offset inside the token maps to the placeholder's start, so a caret inside
                // a token lands before its glyph. For example, "a:x:b" with the token at 1..3
                // encodes to three characters; source offsets 1, 2 and 3 map to 1, and 4 maps to
                // 2.
                for (i in range) wireOfSource[i] = out.length
                out.append(placeholder)
                p = range.last + 1
            } else copyUntil(range.last + 1)
        }
        copyUntil(source.length)
        wireOfSource[source.length] = out.length
        fun TextRange.encoded() = TextRange(wireOfSource[start], wireOfSource[end])
        // A composition that collapses after mapping, such as one lying wholly inside a token, is
        // dropped.
        return TextFieldValue(
            out.toString(),
            value.selection.encoded(),
            value.composition?.encoded()?.takeUnless(TextRange::collapsed),
        )
    }

    private data class Expanded(val text: String, val toWire: IntArray, val toIme: IntArray)

    /**
     * toWire gives the expanded offset of each IME offset, and toIme gives the IME offset of each
     * expanded offset. For "a", a glyph for ":x:", then "b", toWire is [0,1,4,5] and toIme is
     * [0,1,1,1,2,3].
     */
    private fun expand(text: String): Expanded {
        val out = StringBuilder()
        val toWire = IntArray(text.length + 1)
        val toIme = ArrayList<Int>()
        for (place in text.indices) {
            toWire[place] = out.length
            // Characters without an assigned glyph pass through unchanged.
            val original = originals[text[place]] ?: text[place].toString()
            repeat(original.length) { toIme += place }
            out.append(original)
        }
        toWire[text.length] = out.length
        toIme += text.length
        return Expanded(out.toString(), toWire, toIme.toIntArray())
    }

    fun decode(value: TextFieldValue): TextFieldValue {
        val expanded = expand(value.text)
        fun TextRange.decoded() = TextRange(expanded.toWire[start], expanded.toWire[end])
        return TextFieldValue(
            expanded.text,
            value.selection.decoded(),
            value.composition?.decoded(),
        )
    }

    /**
     * Runs a wire-level transformation on expanded text and chains both offset mappings, clamping
     * so indices stay inside the arrays.
     */
    fun transformation(wire: VisualTransformation): VisualTransformation = VisualTransformation { input ->
        val expanded = expand(input.text)
        val transformed = wire.filter(AnnotatedString(expanded.text))
        TransformedText(
            transformed.text,
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int =
                    transformed.offsetMapping.originalToTransformed(
                        expanded.toWire[offset.coerceIn(0, input.length)],
                    )
                override fun transformedToOriginal(offset: Int): Int =
                    expanded.toIme[transformed.offsetMapping.transformedToOriginal(offset)
                        .coerceIn(0, expanded.text.length)]
            },
        )
    }

    private companion object {
        const val PrivateUseBase = 0xE000
        /**
         * Number of characters in U+E000..U+F8FF.
         */
        const val PrivateUseGlyphCapacity = 6400
    }
}
