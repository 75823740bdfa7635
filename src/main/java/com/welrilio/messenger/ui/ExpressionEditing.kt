/*
 * Keeps expression tokens atomic in a Compose text field. normalizeExpressionEdit finds the
 * changed span between the previous and proposed values, widens it over any token the edit cuts
 * into, rebuilds the text and maps the selection and composition onto it. Each result then passes
 * through withAtomicExpressionSelection, which moves selection ends out of token interiors and
 * drops compositions that touch a token. expressionPreview flattens text to one line and truncates
 * it without splitting a token or a surrogate pair.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

private val expressionToken = Regex(
    ":shumim:[a-z0-9-]{1,40}:[a-z0-9-]{1,60}:",
)

internal fun expressionTokenRanges(text: String): List<IntRange> =
    expressionToken.findAll(text).map(MatchResult::range).toList()

internal fun normalizeExpressionEdit(
    previous: TextFieldValue,
    proposed: TextFieldValue,
): ExpressionEdit {
    val oldText = previous.text
    val newText = proposed.text
    if (oldText == newText) {
        return ExpressionEdit(
            withAtomicExpressionSelection(proposed),
            null,
        )
    }

    // The suffix loop stops before it overlaps this common prefix, so oldEditEnd and newEditEnd
    // never fall below editEnd.
    var editEnd = oldText.commonPrefixWith(newText).length
    var suffix = 0
    while (
        suffix < oldText.length - editEnd &&
        suffix < newText.length - editEnd &&
        oldText[oldText.lastIndex - suffix] == newText[newText.lastIndex - suffix]
    ) {
        suffix += 1
    }
    var oldEditEnd = oldText.length - suffix
    var newEditEnd = newText.length - suffix
    val delta = newText.length - oldText.length
    val caretEnd = proposed.selection.end

    // True when the change can be read as old [start, oldEnd) replaced by new [start, newEnd),
    // with matching text on both sides.
    fun fits(start: Int, oldEnd: Int, newEnd: Int): Boolean =
        start in 0..minOf(oldText.length, newText.length) &&
            start <= oldEnd &&
            oldEnd <= oldText.length &&
            start <= newEnd &&
            newEnd <= newText.length &&
            oldText.startsWith(newText.substring(0, start)) &&
            oldText.substring(oldEnd) == newText.substring(newEnd)

    // Prefix and suffix matching can misplace edits among repeated characters, so these cases
    // anchor the span to the caret or to the old selection when that reading fits. For example,
    // deleting one "a" from "aa" with the caret left at 0 becomes removal of old [0, 1).
    when {
        delta < 0 && proposed.selection.collapsed &&
            fits(caretEnd, caretEnd - delta, caretEnd) -> {
            editEnd = caretEnd
            newEditEnd = caretEnd
            oldEditEnd = caretEnd - delta
        }

        proposed.selection.collapsed &&
            caretEnd == previous.selection.max + delta &&
            fits(previous.selection.min, previous.selection.max, caretEnd) &&
            (
                delta > 0 && previous.selection.collapsed ||
                    expressionToken.containsMatchIn(newText.substring(previous.selection.min, caretEnd))
            ) -> {
            editEnd = previous.selection.min
            newEditEnd = caretEnd
            oldEditEnd = previous.selection.max
        }
    }

    var start = editEnd
    var end = oldEditEnd
    // A pure insertion touches a token only when it lands strictly inside it. A removal touches
    // any token it overlaps, and touched tokens are dropped whole. For example, backspace on the
    // last colon of "x:shumim:p:i:y" gives editEnd 12 and oldEditEnd 13, which widen to 1 and 13,
    // so the text becomes "xy".
    expressionToken.findAll(oldText).forEach { token ->
        val range = token.range
        val tokenEnd = range.last + 1
        val touches = if (editEnd == oldEditEnd) {
            editEnd in (range.first + 1)..range.last
        } else {
            range.first < oldEditEnd && tokenEnd > editEnd
        }
        if (touches) {
            start = minOf(start, range.first)
            end = maxOf(end, tokenEnd)
        }
    }
    if (start == editEnd && end == oldEditEnd) {
        return ExpressionEdit(
            withAtomicExpressionSelection(proposed),
            editEnd,
        )
    }

    val value = oldText.substring(0, start) +
        newText.substring(editEnd, newEditEnd) +
        oldText.substring(end)
    // In that example shift is 11 and removedAfterEnd is 0, so the caret at 12 maps to 1.
    val shift = editEnd - start
    val removedAfterEnd = end - oldEditEnd

    // Maps a position in the proposed text onto the rebuilt text.
    fun mapPosition(position: Int): Int = when {
        position <= start -> position
        position <= editEnd -> start
        position <= newEditEnd -> position - shift
        position <= newEditEnd + removedAfterEnd -> newEditEnd - shift
        else -> position - shift - removedAfterEnd
    }.coerceIn(0, value.length)
    fun mapRange(range: TextRange): TextRange =
        TextRange(mapPosition(range.start), mapPosition(range.end))

    // Drop a composition that overlaps text pulled into the edit, so the IME
    // does not keep editing a removed token.
    val composition = proposed.composition?.takeUnless { active ->
        (shift > 0 && active.min < editEnd && active.max > start) ||
            (removedAfterEnd > 0 && active.min < newEditEnd + removedAfterEnd && active.max > newEditEnd)
    }?.let(::mapRange)?.takeIf { !it.collapsed }

    return ExpressionEdit(
        withAtomicExpressionSelection(
            TextFieldValue(
                text = value,
                selection = mapRange(proposed.selection),
                composition = composition,
            ),
        ),
        start,
    )
}

private fun withAtomicExpressionSelection(value: TextFieldValue): TextFieldValue {
    val ranges = expressionTokenRanges(value.text).map { range ->
        range.first until range.last + 1
    }
    fun Int.next(): Int =
        ranges.firstOrNull { this in (it.first + 1)..it.last }?.let { it.last + 1 } ?: this
    fun Int.previous(): Int =
        ranges.firstOrNull { this in (it.first + 1)..it.last }?.first ?: this

    // A collapsed caret inside a token moves to the nearer edge, and ties go to the end. With a
    // token at 1..12, caret 6 goes to 1 and caret 7 goes to 13.
    val selection = if (value.selection.collapsed) {
        val position = value.selection.start
        TextRange(
            ranges.firstOrNull { position > it.first && position <= it.last }?.let { range ->
                if (position - range.first < range.last + 1 - position) range.first else range.last + 1
            } ?: position,
        )
    } else {
        // A ranged selection only grows, to cover whole tokens, and it keeps its direction.
        val start = value.selection.min.previous()
        val end = value.selection.max.next()
        if (value.selection.reversed) TextRange(end, start) else TextRange(start, end)
    }
    val composition = value.composition?.takeUnless { active ->
        ranges.any { range -> active.min < range.last + 1 && active.max > range.first }
    }
    return if (selection == value.selection && composition == value.composition) {
        value
    } else {
        value.copy(selection = selection, composition = composition)
    }
}

internal fun expressionPreview(
    text: String,
    maximum: Int = 240,
): String {
    require(maximum >= 0)
    val singleLine = text
        .replace('\n', ' ')
        .replace('\r', ' ')
    if (singleLine.length <= maximum) return singleLine

    // A token that maximum would split is cut off whole, so the text before the ellipsis may be
    // shorter than maximum, or even empty.
    var end = maximum
    expressionToken.findAll(singleLine).firstOrNull { token ->
        maximum in (token.range.first + 1)..token.range.last
    }?.let { end = it.range.first }
    // Steps back one character so that a surrogate pair is not split.
    if (
        end in 1 until singleLine.length &&
        singleLine[end - 1].isHighSurrogate() &&
        singleLine[end].isLowSurrogate()
    ) {
        end -= 1
    }
    return singleLine.substring(0, end) + "…"
}
