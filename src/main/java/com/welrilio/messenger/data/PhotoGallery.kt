package com.welrilio.messenger.data

import com.welrilio.messenger.media.Photo
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun MessageDatabase.readAdjacentGalleryPhoto(anchor: Photo, forward: Boolean): Photo? {
    val message = readSelectedMessages(anchor.conversationId, setOf(anchor.messageId)).singleOrNull()
    // A view-once anchor returns null without searching.
    return Photo.from(message ?: return null)
        ?.takeUnless(Photo::viewOnce)
        ?.let { adjacentGalleryPhoto(message, forward) }
}

suspend fun MessageDatabase.readGalleryPhotos(anchor: Photo): GalleryPhotos {
    val message = readSelectedMessages(anchor.conversationId, setOf(anchor.messageId)).singleOrNull()
        ?: return GalleryPhotos(null, null, null)
    // A missing or view-once anchor blanks the whole gallery, neighbours included.
    val current = Photo.from(message)?.takeUnless(Photo::viewOnce)
        ?: return GalleryPhotos(null, null, null)

    return GalleryPhotos(
        current = current,
        previous = adjacentGalleryPhoto(message, forward = false),
        next = adjacentGalleryPhoto(message, forward = true)
    )
}

// Pages through the conversation's media messages in (created_at, client_id) order
// until a candidate resolves to a photo that is not view-once.
private suspend fun MessageDatabase.adjacentGalleryPhoto(
    original: Message,
    forward: Boolean
): Photo? {
    var anchorTime = original.createdAtMillis
    var anchorId = original.clientId
    val operator = if (forward) ">" else "<"
    val direction = if (forward) "ASC" else "DESC"
    while (true) {
        // The loop has no fixed bound, so cancellation is checked on every page.
        currentCoroutineContext().ensureActive()
        // Keyset paging on (created_at, client_id), 32 rows at a time; comparing client_id on
        // equal timestamps keeps ties from being skipped or repeated. The media marker must hold
        // this conversation's id.
        val candidateIds = readableDatabase.rawQuery(
            """
            SELECT m.client_id, m.created_at
            FROM messages m
            WHERE m.conversation_id = ?
              AND m.locally_visible = 1
              AND m.edit_of IS NULL
              AND m.delete_of IS NULL
              AND m.reaction_of IS NULL
              AND m.gesture_of IS NULL
              AND m.is_control = 0
              AND (m.created_at $operator ? OR (m.created_at = ? AND m.client_id $operator ?))
              AND EXISTS(
                SELECT 1 FROM social_metadata s
                WHERE s.key = 'media-message:' || m.client_id
                  AND s.value = ?
              )
            ORDER BY m.created_at $direction, m.client_id $direction
            LIMIT 32
            """.trimIndent(),
            arrayOf(
                original.conversationId,
                anchorTime.toString(),
                anchorTime.toString(),
                anchorId,
                original.conversationId
            )
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getLong(1))
            }
        }
        if (candidateIds.isEmpty()) return null
        for ((candidateId) in candidateIds) {
            currentCoroutineContext().ensureActive()
            val message = readSelectedMessages(original.conversationId, setOf(candidateId)).singleOrNull()
            // Unloadable, non-photo and view-once candidates are skipped, not treated as the end.
            val photo = message?.let { Photo.from(it) }?.takeUnless(Photo::viewOnce)
            if (photo != null) return photo
        }
        // The next page starts strictly after the last row read, in either direction.
        anchorId = candidateIds.last().first
        anchorTime = candidateIds.last().second
    }
}

/** The photo shown in the gallery and its neighbours in the chat, each null when absent. */
data class GalleryPhotos(val current: Photo?, val previous: Photo?, val next: Photo?)
