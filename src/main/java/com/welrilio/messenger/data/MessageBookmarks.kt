/*
 * Stores per-message bookmarks as social_metadata rows whose key is the prefix plus the message id
 * and whose value is the conversation id, then reads them back as filtered and sorted messages.
 * Every read and write checks the owner binding before and after its work, and writes check again
 * inside forSocialIdentity. canBookmark decides which messages qualify, both when saving and when
 * listing.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.network.DeviceIdentity

/**
 * A bookmark belongs to one device identity plus a local app account.
 */
private const val BOOKMARK_PREFIX = "pencil-bookmark:"

fun Message.canBookmark(): Boolean = !systemEvent &&
    !deletedForEveryone &&
    !localProtectionFailed &&
    !locallyPreparing &&
    editOf == null && deleteOf == null &&
    Photo.parse(body)?.viewOnce != true &&
    LikeAction.parse(body) == null &&
    ReadReceipt.from(this) == null &&
    GestureEvent.parse(body)?.accept != true

/** Require the complete app and device bindings to match the owner. */
private fun MessageDatabase.requireBookmarkOwner(owner: String) {
    check(!AccountStorage.loggingOut(applicationContext))
    check(DeviceIdentity(applicationContext).id == owner)
    // Passes when no identity is stored or it equals owner, and fails only when a different
    // identity is stored.
    check(socialValue("identity")?.takeIf { it != owner } == null)
}

fun MessageDatabase.readMessageBookmarks(owner: String, conversationId: String): List<Message> {
    requireBookmarkOwner(owner)
    // substr compares the first prefix-length characters (16 for this prefix) with the prefix, and
    // the value match keeps only this conversation's bookmarks.
    val ids = readableDatabase.rawQuery(
        "SELECT key FROM social_metadata WHERE substr(key, 1, ?) = ? AND value = ?",
        arrayOf(BOOKMARK_PREFIX.length.toString(), BOOKMARK_PREFIX, conversationId),
    ).use { cursor ->
        buildSet { while (cursor.moveToNext()) add(cursor.getString(0).removePrefix(BOOKMARK_PREFIX)) }
    }
    // Rows whose message no longer qualifies are left in the table but dropped from the result.
    val messages = if (ids.isEmpty()) emptyList() else readSelectedMessages(conversationId, ids).filter { it.canBookmark() }
    // Repeated after the query, so a logout or identity change during the read throws instead of
    // returning data.
    requireBookmarkOwner(owner)
    // Newest first, and equal timestamps are ordered by clientId ascending.
    return messages.sortedWith(compareByDescending<Message> { it.createdAtMillis }.thenBy { it.clientId })
}

fun MessageDatabase.setMessageBookmark(
    owner: String,
    conversationId: String,
    id: String,
    saved: Boolean,
) {
    requireBookmarkOwner(owner)
    forSocialIdentity(owner) {
        requireBookmarkOwner(owner)
        val key = BOOKMARK_PREFIX + id
        if (saved) {
            // Saving requires exactly one matching message in this conversation that is
            // bookmarkable; otherwise check throws and nothing is written.
            check(readSelectedMessages(conversationId, setOf(id)).singleOrNull()?.canBookmark() == true)
            putSocialValue(key, conversationId)
        } else {
            // Both key and value must match, so unsaving with another conversation id deletes
            // nothing and does not throw.
            writableDatabase.delete("social_metadata", "key = ? AND value = ?", arrayOf(key, conversationId))
        }
        requireBookmarkOwner(owner)
    }
}
