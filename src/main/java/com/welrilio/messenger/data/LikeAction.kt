/*
 * Turns a reaction on a target ID into a message body and back: a visible label line, then a
 * bracketed machine tag. HEART uses the v1 tag with a liked flag, and other kinds use the v2 tag,
 * which also carries the kind name. parse tries v2 first and falls back to the stricter v1
 * pattern.
 */
package com.welrilio.messenger.data

import java.util.UUID

data class LikeAction(
    val target: String,
    val liked: Boolean,
    val kind: ReactionKind = ReactionKind.HEART
) {
    fun body(): String = if (kind == ReactionKind.HEART) {
        val visible = if (liked) "❤️ Лайк" else "♡ Лайк убран"
        "$visible\n[shumim-like-v1:$target:${if (liked) 1 else 0}]"
    } else {
        val visible = "${kind.symbol} ${if (liked) "Реакция" else "Реакция убрана"}"
        "$visible\n[shumim-reaction-v2:$target:${kind.name}:${if (liked) 1 else 0}]"
    }

    companion object {
        private val format = Regex("^(❤️ Лайк|♡ Лайк убран)\\n\\[shumim-like-v1:([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}):([01])]$")

        fun parse(body: String): LikeAction? {
            // The v2 pattern allows any label line, but the final check rebuilds the body, so only
            // exact body() output parses; HEART is rejected here and parses only through v1.
            Regex("^.+\\n\\[shumim-reaction-v2:([0-9a-fA-F-]{36}):([A-Z_]+):([01])]$").matchEntire(body)?.let { match ->
                val target = match.groupValues[1]
                // fromString may throw, which gives false; the round-trip comparison rejects forms
                // whose toString differs beyond letter case.
                val canonicalUuid = runCatching { UUID.fromString(target).toString().equals(target, ignoreCase = true) }.getOrDefault(false)
                if (!canonicalUuid) return null
                val kind = ReactionKind.entries.firstOrNull { it.name == match.groupValues[2] && it != ReactionKind.HEART } ?: return null
                val action = LikeAction(target = target, liked = match.groupValues[3] == "1", kind = kind)
                // Accept only bodies that are rebuilt exactly by body()
                return action.takeIf { it.body() == body }
            }
            val match = format.matchEntire(body) ?: return null
            val liked = match.groupValues[3] == "1"
            val prefix = if (liked) "❤️ Лайк" else "♡ Лайк убран"
            // The label must agree with the flag, so a removed-like label paired with flag 1
            // returns null.
            if (match.groupValues[1] != prefix) return null
            return LikeAction(match.groupValues[2], liked, ReactionKind.HEART)
        }
    }
}
