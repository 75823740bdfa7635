/*
 * Searches one conversation's stored messages for a case-insensitive substring and streams growing
 * result lists while paging through the timeline on the IO dispatcher. It counts eligible rows,
 * reads pages of 48, skips deleted, protection-failed and system messages, passes each message's
 * visible text through plain, and keeps at most 200 unique hits.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.network.StructuredContent
import com.welrilio.messenger.stickers.Sticker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.yield

fun MessageDatabase.searchConversation(
    chat: String,
    query: String,
    plain: suspend (String) -> String,
): Flow<SearchResults> = flow {
    // The query is trimmed and capped at 200 characters; a blank query ends the flow with one
    // not-searching result.
    val pattern = query.trim().take(200)
    if (pattern.isEmpty()) {
        emit(SearchResults(searching = false))
        return@flow
    }
    // The count bounds paging: with 100 rows, pages start at 0, 48 and 96, then offset 144 ends
    // the loop.
    val persistedCount = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM messages WHERE conversation_id = ? AND locally_visible = 1 AND edit_of IS NULL AND delete_of IS NULL AND reaction_of IS NULL AND gesture_of IS NULL AND is_control = 0",
        arrayOf(chat),
    ).use { cursor ->
        cursor.moveToFirst()
        cursor.getInt(0)
    }
    var offset = 0
    val matches = mutableListOf<SearchHit>()
    while (offset < persistedCount && matches.size < 200) {
        // Cancellation is checked per page and per message so a cancelled collection stops
        // promptly.
        currentCoroutineContext().ensureActive()
        val batch = readTimeline(chat, 48, offset).asReversed()
        for (message in batch) {
            currentCoroutineContext().ensureActive()
            if (message.deletedForEveryone || message.localProtectionFailed || message.systemEvent) continue
            val photo = Photo.from(message)
            val sticker = Sticker.from(message)
            // Only text a user can see is searched: captions of non-view-once photos, sticker labels,
            // mention text, or plain bodies that are neither structured content nor encoded photos.
            val searchableBody = when {
                photo != null -> if (photo.viewOnce) "" else photo.caption
                sticker != null -> sticker.label
                MentionText.parse(message.body) != null -> MentionText.parse(message.body)!!.text
                !StructuredContent.isStructured(message.body) &&
                    !message.body.startsWith("shumim-photo-v1:") -> message.body
                else -> ""
            }
            val plaintext = plain(searchableBody)
            // The clientId check keeps a message from being listed twice.
            if (plaintext.contains(pattern, ignoreCase = true) && matches.none { it.id == message.clientId }) {
                matches += SearchHit(message.clientId, plaintext, message.createdAtMillis)
            }
            if (matches.size == 200) break
        }
        offset += 48
        // The second flag stays true while rows remain under the cap; the third reports that 200
        // hits were reached.
        emit(SearchResults(matches.toList(), offset < persistedCount && matches.size < 200, matches.size == 200))
        yield()
    }
    // With no rows the loop never emits, so this supplies the only result.
    if (persistedCount == 0) emit(SearchResults(searching = false))
}.flowOn(Dispatchers.IO)
