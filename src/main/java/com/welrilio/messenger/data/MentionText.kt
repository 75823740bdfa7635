/*
 * Holds message text with participant mention ranges, each range being a start index and an
 * exclusive end index into the text. body() encodes the text and ranges as JSON after PREFIX when
 * there are mentions. parse() checks that form strictly and returns null on any fault, and
 * fromBody() then falls back to plain text. edited() and trimmed() keep the ranges in step with
 * changes to the text and drop any range they can no longer place.
 */
package com.welrilio.messenger.data

import org.json.JSONArray
import org.json.JSONObject

/** Plain-text mention body with participant identifiers. */
data class MentionText(
    val text: String,
    val mentions: List<Mention> = emptyList()
) {
    /**
     * Without mentions the raw text is the body, so fromBody reads it back as plain text.
     */
    fun body(): String = if (mentions.isEmpty()) text else JSONObject()
        .put("text", text)
        .put("mentions", JSONArray().also { items ->
            mentions.forEach { items.put(JSONObject().put("start", it.start).put("end", it.end).put("id", it.participantId)) }
        })
        .let { "$PREFIX$it" }

    /** Update mention ranges after a contiguous text edit, using cursor to disambiguate identical replacements. */
    fun edited(next: String, editStart: Int? = null): MentionText {
        if (next == text) return this
        // editStart caps the common prefix: "aa" becoming "aaa" with editStart 0 gives prefix 0
        // and suffix 2, so a mention over [0,2) shifts to [1,3).
        val prefix = text.commonPrefixWith(next).length.coerceAtMost(editStart?.coerceAtLeast(0) ?: Int.MAX_VALUE)
        var suffix = 0
        // The bound keeps the suffix from overlapping the prefix in the shorter string.
        while (suffix < minOf(text.length, next.length) - prefix && text[text.length - 1 - suffix] == next[next.length - 1 - suffix]) suffix++
        val oldEnd = text.length - suffix
        val delta = next.length - text.length
        // Mentions overlapping the changed span from prefix to oldEnd are dropped, not repaired.
        return MentionText(next, mentions.mapNotNull { mention -> when {
            mention.end <= prefix -> mention
            mention.start >= oldEnd -> mention.copy(start = mention.start + delta, end = mention.end + delta)
            else -> null
        } })
    }

    /** Trim whitespace and keep only mentions fully inside the retained text. */
    fun trimmed(): MentionText {
        // If the text is all whitespace, start is the length and end is 0, so every mention is
        // filtered out.
        val start = text.indexOfFirst { !it.isWhitespace() }.takeIf { it >= 0 } ?: text.length
        val end = text.indexOfLast { !it.isWhitespace() } + 1
        return MentionText(text.trim(), mentions.filter { it.start >= start && it.end <= end }.map { it.copy(start = it.start - start, end = it.end - start) })
    }

    companion object {
        const val PREFIX = "shumim-mentions-v1:"
        const val MAX_MENTIONS = 16
        /**
         * With no length limit, any failed check gives the whole body as plain text with no
         * mentions.
         */
        fun fromBody(body: String): MentionText = parse(body, Int.MAX_VALUE) ?: MentionText(body)

        fun parse(body: String, maxLength: Int = 4_000): MentionText? {
            if (!body.startsWith(PREFIX) || body.length > maxLength) return null
            return runCatching {
                val parsed = JSONObject(body.removePrefix(PREFIX))
                val text = parsed["text"] as String
                require(text.isNotBlank() && !text.startsWith(PREFIX))
                val items = parsed.getJSONArray("mentions")
                // An empty list is rejected, matching body(), which never writes one.
                require(items.length() in 1..MAX_MENTIONS)
                var previousEnd = 0
                val mentions = List(items.length()) { index -> items.getJSONObject(index).run {
                    val start = get("start") as? Int; val end = get("end") as? Int
                    // The ranges must be ascending and must not overlap, and each covers '@' plus
                    // at least one more character.
                    require(start != null && end != null && start >= previousEnd && end > start + 1 && end <= text.length && text[start] == '@')
                    require(text.substring(start + 1, end).isNotBlank())
                    require(text.substring(start, end).none { it.isISOControl() })
                    // Rejects an end that would split a surrogate pair.
                    require(end == text.length || !text[end - 1].isHighSurrogate() || !text[end].isLowSurrogate())
                    val participantId = get("id") as String
                    require(participantId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
                    previousEnd = end
                    Mention(start, end, participantId)
                } }
                MentionText(text, mentions)
            }.getOrNull()
        }
    }
}
