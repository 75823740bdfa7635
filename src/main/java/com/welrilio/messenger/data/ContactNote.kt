package com.welrilio.messenger.data

/** Accepts a note of at most 120 code points after trimming, without control or line/paragraph separator characters. */
fun validContactNote(value: String): Boolean =
    value.trim().codePointCount(0, value.trim().length) <= 120 &&
        value.none { it.isISOControl() || it == '\u2028' || it == '\u2029' }

/** Matches the trimmed query case-insensitively against the display name or the note. */
fun PersonalContact.matchesContactQuery(query: String): Boolean {
    // Surrounding whitespace in the query is ignored, and a match can be anywhere in the name or
    // note.
    val clean = query.trim()
    return participant.displayName.contains(clean, ignoreCase = true) ||
        note.contains(clean, ignoreCase = true)
}
