/*
 * Turns a draft body into request text in which each mention and custom emoji is swapped for a
 * random-namespaced placeholder, then rebuilds a styled reply from it. prepare decodes an optional
 * mention envelope, checks lengths and plain-text rules, and records the protected pieces. restore
 * must run on the same instance: it needs every placeholder exactly once, restores the original
 * text and recomputes mention offsets. Bad input throws IllegalArgumentException with a short
 * reason code.
 */
package com.welrilio.messenger.data

import java.util.UUID

/** Replaces mentions and custom emoji with placeholders so that a restyled text can get them back. */
class TextStyleDraft private constructor(
    val requestText: String,
    private val protectedTexts: List<ProtectedText>,
) {
    fun restore(candidate: String): String {
        require(candidate.isNotBlank() && candidate.length <= MAX_RESULT_LENGTH &&
            validUtf16(candidate) && plainText(candidate) &&
            "shumim-mentions-v1:" !in candidate && !CUSTOM_EMOJI.containsMatchIn(candidate)
        ) { "invalid_style_result" }
        // Each placeholder must appear exactly once, so a dropped or duplicated one throws;
        // placeholders may still change position.
        val occurrences = protectedTexts.map { protected ->
            val index = candidate.indexOf(protected.placeholder)
            require(index >= 0 && candidate.indexOf(protected.placeholder, index + protected.placeholder.length) < 0) {
                "style_placeholder_changed"
            }
            index to protected
        }.sortedBy { it.first }
        val builder = StringBuilder()
        val mentions = ArrayList<Mention>()
        var cursor = 0
        occurrences.forEach { (index, protected) ->
            require(index >= cursor) { "style_placeholder_changed" }
            builder.append(candidate, cursor, index)
            // Mention offsets come from the rebuilt text. For candidate "Hey [[SM_x_0]]!" with
            // protected text "@Ann", the mention spans 4 to 8.
            val start = builder.length
            builder.append(protected.text)
            protected.participantId?.let { mentions += Mention(start, builder.length, it) }
            cursor = index + protected.placeholder.length
        }
        builder.append(candidate, cursor, candidate.length)
        val body = builder.toString()
        // A leftover prefix means the restyle invented or altered a placeholder.
        require(!body.contains(PLACEHOLDER_PREFIX) && body.length <= MAX_RESULT_LENGTH) { "style_placeholder_changed" }
        require(plainText(body)) { "invalid_style_result" }
        return MentionText(body, mentions).body()
    }

    /**
     * Shows only the count, keeping draft text out of string output.
     */
    override fun toString(): String = "TextStyleDraft(protectedCount=${protectedTexts.size})"

    /**
     * participantId is null for custom emoji and set for mentions.
     */
    private data class ProtectedText(val placeholder: String, val text: String, val participantId: String?)

    companion object {
        const val MAX_SOURCE_LENGTH = 6_000
        /**
         * Limit on the raw body, checked before any mention decoding.
         */
        private const val MAX_ENCODED_SOURCE_LENGTH = 64 * 1024
        const val MAX_RESULT_LENGTH = 12_000
        private const val PLACEHOLDER_PREFIX = "[[SM_"
        private val CUSTOM_EMOJI = Regex(":shumim:[a-z0-9-]+:[a-z0-9-]+:")
        private val PROTOCOL_ENVELOPE = Regex("shumim-[a-z0-9-]+-v[0-9]+:")

        fun prepare(body: String): TextStyleDraft {
            data class Span(val start: Int, val end: Int, val participantId: String?)

            require(body.length <= MAX_ENCODED_SOURCE_LENGTH) { "style_source_too_long" }
            val decoded = if (body.startsWith("shumim-mentions-v1:")) {
                // A body that starts with the envelope but fails to parse is rejected rather than
                // styled as raw text.
                MentionText.parse(body, Int.MAX_VALUE) ?: throw IllegalArgumentException("invalid_style_source")
            } else MentionText(body)
            require(decoded.text.isNotBlank() && decoded.text.length <= MAX_SOURCE_LENGTH) { "style_source_too_long" }
            require(validUtf16(decoded.text) && plainText(decoded.text) &&
                !decoded.text.contains(PLACEHOLDER_PREFIX)
            ) { "invalid_style_source" }
            val protectedRegions = decoded.mentions
                .map { Span(it.start, it.end, it.participantId) }
                .toMutableList()
            CUSTOM_EMOJI.findAll(decoded.text).forEach { match ->
                val start = match.range.first
                val end = match.range.last + 1
                // An emoji wholly inside one mention is covered by that mention's placeholder. One
                // that crosses a mention edge throws.
                val overlapping = decoded.mentions.filter { start < it.end && end > it.start }
                if (overlapping.isEmpty()) {
                    protectedRegions += Span(start, end, null)
                } else {
                    require(overlapping.size == 1 && start >= overlapping[0].start && end <= overlapping[0].end) {
                        "invalid_style_source"
                    }
                }
            }
            // Sixteen hex characters from a random UUID make placeholders such as "[[SM_<ns>_0]]"
            // distinct for each draft.
            val namespace = UUID.randomUUID().toString().replace("-", "").take(16)
            val builder = StringBuilder()
            val protectedTexts = ArrayList<ProtectedText>()
            var cursor = 0
            protectedRegions.sortedBy { it.start }.forEachIndexed { index, region ->
                require(region.start >= cursor) { "invalid_style_source" }
                builder.append(decoded.text, cursor, region.start)
                val placeholder = "$PLACEHOLDER_PREFIX${namespace}_$index]]"
                builder.append(placeholder)
                protectedTexts += ProtectedText(
                    placeholder = placeholder,
                    text = decoded.text.substring(region.start, region.end),
                    participantId = region.participantId,
                )
                cursor = region.end
            }
            builder.append(decoded.text, cursor, decoded.text.length)
            // Placeholders can be longer than the text they hide, so the request length is checked
            // again.
            require(builder.length <= MAX_SOURCE_LENGTH) { "style_source_too_long" }
            return TextStyleDraft(builder.toString(), protectedTexts)
        }

        /**
         * Rejects a lone high or low surrogate. A well-formed pair is consumed as one step.
         */
        private fun validUtf16(text: String): Boolean {
            var index = 0
            while (index < text.length) {
                val character = text[index++]
                if (Character.isHighSurrogate(character)) {
                    if (index == text.length || !Character.isLowSurrogate(text[index])) return false
                    index += 1
                } else if (Character.isLowSurrogate(character)) return false
            }
            return true
        }

        /**
         * Rejects text that starts with "shumim-" after leading whitespace or that contains a
         * protocol envelope anywhere.
         */
        private fun plainText(text: String): Boolean {
            val trimmed = text.trimStart()
            return !trimmed.startsWith("shumim-") && !PROTOCOL_ENVELOPE.containsMatchIn(text)
        }
    }
}
