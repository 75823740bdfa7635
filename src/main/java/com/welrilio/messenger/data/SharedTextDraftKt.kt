/*
 * Appends shared text to a draft on its own line, editing MentionText's text and rebuilding the
 * body with body().
 */
@file:JvmName("SharedTextDraftKt")

package com.welrilio.messenger.data

internal fun appendSharedTextToDraft(existing: String, shared: String): String {
    require(shared.isNotBlank())
    val source = MentionText.fromBody(existing)
    val delimiter = if (source.text.isEmpty()) "" else "\n"
    val result = source.copy(text = source.text + delimiter + shared).body()
    // Throws on blank shared text or on a result over 4000 characters.
    require(result.length <= 4000)
    return result
}
