/*
 * Puts a whitespace-normalized query first in the recent-search history, capped at twelve entries;
 * invalid or wordless queries leave the history unchanged.
 */
package com.welrilio.messenger.media

internal fun recentMusicQueries(previous: List<String>, query: String): List<String> {
    val trimmed = query.trim().replace(Regex("\\s+"), " ")
    if (trimmed.length !in 2..160 || trimmed.any(Char::isISOControl)) return previous.take(12)
    val terms = musicSearchWords(trimmed)
    if (terms.isEmpty()) return previous.take(12)
    // Older entries with the same search words are dropped, so "rock  jazz" replaces "rock jazz".
    return (listOf(trimmed) + previous.filterNot { musicSearchWords(it) == terms }).take(12)
}
