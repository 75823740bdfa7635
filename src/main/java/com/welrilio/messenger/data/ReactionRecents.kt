/*
 * Orders reaction kinds for a picker: up to four remembered kinds first, then the rest in
 * declaration order.
 */
package com.welrilio.messenger.data

object ReactionRecents {
    fun ordered(saved: List<String>): List<ReactionKind> {
        // Unknown names are dropped, and for duplicates the first occurrence wins.
        val restored = saved.mapNotNull { name -> ReactionKind.entries.firstOrNull { it.name == name } }
        val recent = restored.distinct().take(4)
        return recent + ReactionKind.entries.filterNot { it in recent }
    }

    fun remember(saved: List<String>, kind: ReactionKind): List<String> {
        return (listOf(kind) + ordered(saved).filterNot { it == kind }).take(4).map { it.name }
    }
}
