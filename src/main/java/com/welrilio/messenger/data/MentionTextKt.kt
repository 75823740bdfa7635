/*
 * Decides whether a message mentions a participant, finds an '@' query being typed at the cursor,
 * and replaces that query with a mention.
 */
@file:JvmName("MentionTextKt")

package com.welrilio.messenger.data

fun Message.mentionsParticipant(id: String?): Boolean {
    // Own, system, failed, unverified, deleted, edit and delete messages never count as mentions.
    if (id == null || isOwn || systemEvent || localProtectionFailed || unverifiedLegacy || deletedForEveryone || editOf != null || deleteOf != null) return false
    // parse's default limit of 4000 characters applies, so a longer body never counts.
    return MentionText.parse(body)?.mentions?.any { it.participantId == id } == true
}

fun MentionText.mentionQuery(cursor: Int): MentionQuery? {
    // Returns null for a cursor inside or at the end of an existing mention.
    if (cursor !in 1..text.length || mentions.any { cursor > it.start && cursor <= it.end }) return null
    val start = text.lastIndexOf('@', cursor - 1).takeIf { it >= 0 } ?: return null
    // The '@' must start the text or follow whitespace or an opening bracket or quote, so "a@b"
    // gives no query.
    if (start > 0 && !text[start - 1].isWhitespace() && text[start - 1] !in "([{«\"") return null
    if (mentions.any { it.start == start }) return null
    val query = text.substring(start + 1, cursor)
    if (query.length > 80 || query.any { it == '\n' || it == '\r' || !(it.isLetterOrDigit() || it in " _-'.") }) return null
    return MentionQuery(start, cursor, query)
}

fun MentionText.insertMention(query: MentionQuery, id: String, name: String): MentionText {
    // The query must still match the current text at query.end.
    require(mentionQuery(query.end) == query && mentions.size < MentionText.MAX_MENTIONS && id.matches(Regex("[A-Za-z0-9_-]{1,128}")))
    val displayName = "@" + name.replace(Regex("[\\p{Cntrl}\\s]+"), " ").trim()
    require(displayName.length > 1)
    val replacement = "$displayName "
    // For "hi @al" with the query [3,6) and the name "Alice", this gives "hi @Alice " and the
    // mention [3,9), without the trailing space.
    return edited(text.replaceRange(query.start, query.end, replacement), query.start).let { next ->
        next.copy(mentions = (next.mentions + Mention(query.start, query.start + displayName.length, id)).sortedBy { it.start })
    }
}
