/*
 * Splits an outgoing text into parts whose encoded bodies each fit LIMIT. It trims the text and
 * collects grapheme boundaries that do not cut mentions or shumMarker tokens. It then
 * binary-searches for the furthest boundary that fits and moves the cut back to a tidier break in
 * the part's second half. Final checks confirm the results.
 */
package com.welrilio.messenger.data

import android.icu.text.BreakIterator
import java.util.Locale

object OutgoingTextParts {
    const val LIMIT = 4_000
    private val shumMarker = Regex(":shumim:[a-z0-9-]{1,40}:[a-z0-9-]{1,60}:")

    fun split(raw: String): List<String> {
        val source = MentionText.fromBody(raw).trimmed()
        if (source.text.isBlank()) return emptyList()
        // Length is measured on the encoded body rather than the plain text, because parts are
        // returned in encoded form.
        if (source.body().length <= LIMIT) return listOf(source.body())
        // Mentions and markers must never be cut in the middle.
        val atomic = source.mentions.map { it.start until it.end } +
            shumMarker.findAll(source.text).map { it.range }.toList()
        // Sorting by start lets the boundary scan advance through the ranges only once.
        val atomicRanges = atomic.sortedBy { it.first }
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(source.text)
        // Character boundaries that do not fall inside an atomic range.
        val breakpoints = buildList {
            var rangeIndex = 0
            var start = iterator.first()
            while (start != BreakIterator.DONE) {
                // Skip ranges that end before this boundary; the boundary is then kept unless it
                // lies strictly inside the next range, so range starts and range ends stay valid
                // cuts.
                while (rangeIndex < atomicRanges.size && atomicRanges[rangeIndex].last < start) rangeIndex++
                if (rangeIndex == atomicRanges.size || start <= atomicRanges[rangeIndex].first) add(start)
                start = iterator.next()
            }
        }
        val parts = mutableListOf<String>()
        var startPosition = 0
        while (startPosition < breakpoints.lastIndex) {
            val partStart = breakpoints[startPosition]
            // Gives the index of the last breakpoint at or below partStart + LIMIT. On a miss,
            // binarySearch returns -(insertion)-1, so -it-2 selects the breakpoint before the key:
            // [0,3,5,9] with key 7 gives index 2.
            var maximumEnd = breakpoints.binarySearch(
                minOf(source.text.length.toLong(), partStart + LIMIT.toLong()).toInt(),
            ).let { if (it < 0) -it - 2 else it }
            var endPosition = startPosition + 1
            var highestValidEnd = startPosition
            // Find the furthest breakpoint whose encoded part still fits the limit.
            while (endPosition <= maximumEnd) {
                val middle = (endPosition + maximumEnd) ushr 1
                if (splitPart(source, partStart, breakpoints[middle]).length <= LIMIT) {
                    highestValidEnd = middle
                    endPosition = middle + 1
                } else {
                    maximumEnd = middle - 1
                }
            }
            // Throws IllegalArgumentException when even the next breakpoint already yields an
            // oversize part.
            require(highestValidEnd > startPosition) {
                "A single text element exceeds the message limit"
            }
            var splitPosition = highestValidEnd
            if (splitPosition < breakpoints.lastIndex) {
                // Prefer a paragraph break, then a line break, then whitespace in the second half of the part.
                val target = partStart + (breakpoints[splitPosition] - partStart) / 2
                splitPosition = splitPreferred(splitPosition, startPosition, breakpoints, target, source, partStart) {
                    it >= 2 && source.text[it - 1] == '\n' && source.text[it - 2] == '\n'
                } ?: splitPreferred(splitPosition, startPosition, breakpoints, target, source, partStart) {
                    source.text[it - 1] == '\n'
                } ?: splitPreferred(splitPosition, startPosition, breakpoints, target, source, partStart) {
                    source.text[it - 1].isWhitespace()
                } ?: splitPosition
            }
            val part = splitPart(source, partStart, breakpoints[splitPosition])
            require(MentionText.fromBody(part).text.isNotBlank()) { "A whitespace-only part cannot be sent" }
            parts += part
            startPosition = splitPosition
        }
        check(parts.all { it.length <= LIMIT })
        // Whitespace at each cut stays inside a part, so the decoded parts concatenate exactly to
        // the trimmed text.
        check(parts.joinToString("") { MentionText.fromBody(it).text } == source.text)
        return parts
    }

    /**
     * Keeps only mentions lying wholly inside the slice and rebases their offsets to it before
     * encoding.
     */
    private fun splitPart(source: MentionText, start: Int, end: Int): String {
        val text = source.text.substring(start, end)
        val mentions = source.mentions.filter { it.start >= start && it.end <= end }
            .map { mention -> mention.copy(start = mention.start - start, end = mention.end - start) }
        return MentionText(text, mentions).body()
    }

    /**
     * Scans down from the best fit and returns the first breakpoint at or past target that matches
     * candidate and leaves a non-blank prefix, or null.
     */
    private fun splitPreferred(
        highestValidEnd: Int,
        startPosition: Int,
        breakpoints: List<Int>,
        target: Int,
        source: MentionText,
        partStart: Int,
        candidate: (Int) -> Boolean,
    ): Int? =
        (highestValidEnd downTo startPosition + 1).firstOrNull { index ->
            breakpoints[index] >= target && candidate(breakpoints[index]) &&
                source.text.substring(partStart, breakpoints[index]).isNotBlank()
        }
}
