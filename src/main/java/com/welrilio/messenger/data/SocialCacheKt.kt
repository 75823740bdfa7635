/*
 * Keeps the social layer's local state in SQLite. The key/value table social_metadata holds the
 * server snapshot, the owning device id, per-chat protection markers, hide marks, notes and
 * cursors; social_events stores group events by position, and social_operations queues outgoing
 * commands. Writers such as saveSocialSnapshot, deleteConversationLocally and saveSocialEvents run
 * their checks and writes in one transaction, so a failed check leaves nothing half-applied.
 * Readers rebuild views on demand: socialSnapshot overlays local notes and the pinned stash onto
 * the parsed snapshot, socialConversations merges that with direct-conversation rows, and
 * groupTimeline interleaves stored events with loaded messages.
 */
package com.welrilio.messenger.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.welrilio.messenger.R
import com.welrilio.messenger.calls.CallHistory
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.photoPreview
import com.welrilio.messenger.media.PlaylistAttachment
import com.welrilio.messenger.media.PlaylistFiles
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import com.welrilio.messenger.network.BrowserSelfChat
import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.RemoteDirectConversation
import org.json.JSONObject
import java.util.UUID

/**
 * Runs block inside one write transaction after checking who owns the cache. The first caller's
 * deviceId is stored as "identity", and later calls with a different id throw before block runs.
 * setTransactionSuccessful is reached only when block returns, so an exception from block rolls
 * back its writes together with a first-time identity claim.
 */
internal fun <T> MessageDatabase.forSocialIdentity(deviceId: String, block: () -> T): T {
    val db = writableDatabase
    db.beginTransaction()
    try {
        val storedOwner = socialValue("identity")
        if (storedOwner != null && storedOwner != deviceId) {
            error("Social cache belongs to another identity")
        }
        if (storedOwner == null) putSocialValue("identity", deviceId)
        val result = block()
        db.setTransactionSuccessful()
        return result
    } finally {
        db.endTransaction()
    }
}

/**
 * Hands the cache to newDeviceId. The presentation cache and the photo memory cache are cleared
 * first. Then, in one transaction, each snapshot conversation has its messages hidden and its
 * sync_state and conversations rows dropped, and the social tables are emptied.
 */
internal fun MessageDatabase.resetSocialIdentity(newDeviceId: String) {
    clearPresentationCache()
    PhotoFiles.clearMemoryCache(); writableDatabase.beginTransaction()
    try {
        // Read before social_metadata is wiped, so the enabled flag survives the reset. The
        // snapshot is likewise read on the next line while it still exists.
        val enabled = socialEnabled()
        // Messages are kept but made invisible rather than deleted, and a PENDING status becomes
        // FAILED, so no message of these chats is left pending.
        socialSnapshot()?.conversations.orEmpty().forEach { chat ->
            writableDatabase.execSQL("UPDATE messages SET locally_visible = 0, status = CASE WHEN status = 'PENDING' THEN 'FAILED' ELSE status END WHERE conversation_id = ?", arrayOf(chat.conversationId))
            writableDatabase.delete("sync_state", "conversation_id = ?", arrayOf(chat.conversationId))
            writableDatabase.delete("conversations", "conversation_id = ?", arrayOf(chat.conversationId))
        }
        writableDatabase.delete("social_metadata", null, null)
        writableDatabase.delete("social_events", null, null)
        writableDatabase.delete("device_message_receipts", null, null)
        writableDatabase.delete("social_operations", null, null)
        if (enabled) putSocialValue("enabled", "1")
        // Written after the wipe, so the new owner is recorded even though the metadata table was
        // just emptied. From then on forSocialIdentity accepts only this id.
        putSocialValue("identity", newDeviceId)
        writableDatabase.setTransactionSuccessful()
    } finally { writableDatabase.endTransaction() }
}

/**
 * social_events is keyed by (conversation_id, position), so each group position is stored at most
 * once. social_operations.error stays NULL until an operation is marked failed.
 */
internal fun createSocialTables(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE social_metadata (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
    db.execSQL("CREATE TABLE social_events (conversation_id TEXT NOT NULL, position INTEGER NOT NULL, value TEXT NOT NULL, PRIMARY KEY(conversation_id, position))")
    db.execSQL("CREATE TABLE social_operations (id TEXT PRIMARY KEY NOT NULL, command TEXT NOT NULL, error TEXT, created_at INTEGER NOT NULL)")
}

/**
 * Returns the stored value, or null when the key is absent. Only one row can match because key is
 * the primary key.
 */
internal fun MessageDatabase.socialValue(key: String) =
    readableDatabase.rawQuery("SELECT value FROM social_metadata WHERE key = ?", arrayOf(key)).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }

/**
 * The read before the write skips the insert when the stored value already equals value, so saving
 * the same snapshot or marker again costs only a query. Otherwise CONFLICT_REPLACE overwrites the
 * existing row.
 */
internal fun MessageDatabase.putSocialValue(key: String, value: String) {
    val current = socialValue(key)
    if (current == value) return
    val values = ContentValues().apply {
        put("key", key)
        put("value", value)
    }
    writableDatabase.insertWithOnConflict(
        "social_metadata",
        null,
        values,
        SQLiteDatabase.CONFLICT_REPLACE
    )
}

/**
 * Parses the stored snapshot, or returns null when none is stored. When the snapshot's own device
 * is not the cache identity, it is returned untouched, without notes or the stash.
 */
internal fun MessageDatabase.socialSnapshot() = socialValue("snapshot")?.let {
    val snapshot = parseSocialSnapshot(JSONObject(it))
    // Contact notes are stored locally for the current identity and replace
    // whatever the snapshot carries.
    if (socialValue("identity") != snapshot.own.deviceId) return@let snapshot
    // Notes are stored under keys "note:<peer deviceId>", and the prefix is stripped so the map is
    // keyed by device id. Every contact's note is then replaced, and a contact without a stored
    // note gets an empty string.
    val notes = readableDatabase.rawQuery(
        "SELECT key, value FROM social_metadata WHERE key LIKE 'note:%'", null
    ).use { cursor ->
        buildMap {
            while (cursor.moveToNext()) put(
                cursor.getString(0).removePrefix("note:"), cursor.getString(1)
            )
        }
    }
    // When a verified stash exists, it is put first in the list and any snapshot entry with the
    // same id is dropped, so it appears exactly once.
    val selfChat = selfConversation(snapshot)
    snapshot.copy(
        contacts = snapshot.contacts.map { contact ->
            contact.copy(note = notes[contact.participant.deviceId].orEmpty())
        },
        conversations = selfChat?.let { pinned ->
            listOf(pinned) + snapshot.conversations.filterNot {
                it.conversationId == pinned.conversationId
            }
        } ?: snapshot.conversations
    )
}

/**
 * Builds the pinned stash chat from the "device-self-chat" claim, or returns null. The claim must
 * name this device as accountId. Its serialized text must equal that of the object
 * BrowserSelfChat.pin derives from its server and rootKey, and an "e2ee-scope" entry must be
 * stored for the derived id. A failed check or a JSON error is caught by runCatching and yields
 * null.
 */
private fun MessageDatabase.selfConversation(snapshot: SocialSnapshot): SocialConversation? {
    val claimText = socialValue("device-self-chat") ?: return null
    return runCatching {
        val claim = JSONObject(claimText)
        val own = snapshot.own.deviceId
        check(claim.getString("accountId") == own)
        val derived = BrowserSelfChat.pin(
            claim.getString("server"), own, claim.getString("rootKey")
        )
        check(claim.toString() == derived.toString())
        val conversationId = derived.getString("conversationId")
        // This return is a non-local return from selfConversation, so a missing scope yields null
        // directly rather than through getOrNull.
        socialValue("e2ee-scope:$conversationId") ?: return null
        // This is a private stash, not a one-person direct chat.
        val title = uiText(R.string.my_stash_title, "Заначка")
        SocialConversation(
            conversationId = conversationId,
            kind = "notes",
            title = title,
            peer = snapshot.own.copy(displayName = title),
            deletedThrough = 0,
            createdAtMillis = 1
        )
    }.getOrNull()
}

/**
 * Stores or clears the local note for one contact inside the owner's identity transaction. The
 * snapshot must belong to owner, and peer must be another device that is an accepted, active
 * contact. Otherwise an IllegalArgumentException with a localized message is thrown and the
 * transaction rolls back.
 */
internal fun MessageDatabase.saveContactNote(
    owner: String,
    peer: String,
    value: String
) = forSocialIdentity(owner) {
    val snapshot = socialSnapshot()
    if (snapshot?.own?.deviceId != owner || peer == owner ||
        snapshot.contacts.none {
            it.participant.deviceId == peer && it.status == "accepted" &&
                it.participant.active
        }
    ) {
        throw IllegalArgumentException(
            uiText(
                R.string.copy_7f1b4e9292b8,
                "Пометка доступна для человека из «Своих»"
            )
        )
    }
    // The trimmed text is what gets saved. A note that trims to empty deletes the "note:<peer>"
    // row instead of storing an empty value.
    val normalized = value.trim()
    if (!validContactNote(value)) throw IllegalArgumentException(
        uiText(
            R.string.copy_b5e345f8cc1c,
            "Пометка — до 120 символов, одной строкой"
        )
    )
    if (normalized.isEmpty()) writableDatabase.delete(
        "social_metadata", "key = ?", arrayOf("note:$peer")
    ) else putSocialValue("note:$peer", normalized)
}


/**
 * Updates the own mood inside the cached snapshot as one read-modify-write
 * transaction.
 */
internal fun MessageDatabase.saveOwnMood(owner: String, mood: ProfileMood?) {
    // Edits the raw snapshot JSON rather than the parsed model, so fields that parseSocialSnapshot
    // ignores are kept. requireNotNull throws when no snapshot is stored, and the check throws
    // when the snapshot belongs to another device; either one aborts the transaction. A null mood
    // is written as JSON null, not removed.
    forSocialIdentity(owner) {
        val snapshot = JSONObject(requireNotNull(socialValue("snapshot")))
        check(snapshot.getJSONObject("participant").getString("deviceId") == owner)
        snapshot.getJSONObject("participant").put("mood", mood?.toJson() ?: JSONObject.NULL)
        putSocialValue("snapshot", snapshot.toString())
    }
}

/**
 * True only for the exact string "1"; a missing key means disabled.
 */
internal fun MessageDatabase.socialEnabled() =
    socialValue("enabled") == "1"

// A group is protected once either group marker is stored.
internal fun MessageDatabase.groupEncryptionRequired(id: String) =
    socialValue("g-e2ee-required:$id") == "1" ||
        socialValue("g-e2ee:$id") != null

/** True when the chat needs group or direct protection. */
internal fun MessageDatabase.protectionRequired(id: String) =
    groupEncryptionRequired(id) ||
        directEncryptionRequired(id)

// A stored marker, a captured scope or protected local history makes a
// non-group chat protected.
internal fun MessageDatabase.directEncryptionRequired(id: String) =
    socialValue("e2ee-required:$id") == "1" ||
        socialValue("e2ee:$id") != null ||
        (!groupEncryptionRequired(id) &&
            (socialValue("e2ee-scope:$id") != null ||
                hasProtectedMessages(id)))

/**
 * Replaces the cached snapshot after validating it against local protection state. Every check,
 * including the group deletion checks, runs before the first write. The whole method is one
 * transaction, so a rejected snapshot leaves messages and metadata unchanged.
 */
internal fun MessageDatabase.saveSocialSnapshot(json: JSONObject) {
    val parsed = parseSocialSnapshot(json)
    writableDatabase.beginTransaction()
    try {
        // Protected chats must keep their kind; all checks run before any write.
        parsed.conversations.filter { directEncryptionRequired(it.conversationId) }.forEach { chat ->
            if (chat.kind != "direct" || chat.deletedThrough != 0L) {
                // A chat already protected as direct must still arrive with kind "direct" and
                // deletedThrough 0, or the whole snapshot is rejected.
                error("Protected direct conversation metadata changed")
            }
        }
        // A chat carrying a group protection marker must still be a group.
        parsed.conversations.filter { groupEncryptionRequired(it.conversationId) }.forEach { group ->
            if (!group.isGroup) error("Protected group metadata changed")
        }
        // Each group deletion is validated in a full pass before the next loop applies any of
        // them. One disallowed deletion therefore rejects the snapshot before any group history is
        // removed.
        parsed.conversations.filter { it.isGroup && it.deletedThrough > 0 }.forEach {
            requireGroupHistoryDeletionAllowed(it.conversationId, it.deletedThrough)
        }
        // applyGroupHistoryDeletion skips a group whose deletedThrough does not exceed its stored
        // "deleted:<id>" watermark. Saving the same snapshot again deletes nothing a second time.
        parsed.conversations.filter { it.isGroup && it.deletedThrough > 0 }.forEach {
            applyGroupHistoryDeletion(it.conversationId, it.deletedThrough)
        }
        putSocialValue("enabled", "1")
        putSocialValue("snapshot", json.toString())
        // Every conversation, group or not, is mirrored into the direct-conversation rows. A chat
        // without a peer gets a Participant built from an empty string, its title, "member" and
        // false.
        upsertDirectConversations(
            parsed.conversations.map {
                RemoteDirectConversation(
                    it.conversationId,
                    it.peer ?: Participant("", it.title, "member", false),
                    it.createdAtMillis,
                    it.lastMessage
                )
            }
        )
        writableDatabase.setTransactionSuccessful()
    } finally {
        writableDatabase.endTransaction()
    }
}

/**
 * Throws when a group deletion may not proceed, and a chat with direct protection never allows it.
 * The fence is consulted only when through moves past the stored watermark and an identity is
 * stored. Example: with "deleted:g" at 50, through 50 passes without the fence, while through 60
 * calls requireOldSendAllowed.
 */
private fun MessageDatabase.requireGroupHistoryDeletionAllowed(
    id: String,
    through: Long
) {
    if (directEncryptionRequired(id)) error(
        "Group deletion cannot remove protected direct history"
    )
    // A missing or non-numeric watermark counts as 0, so any positive through advances a group
    // that has never been deleted.
    val current = socialValue("deleted:$id")?.toLongOrNull() ?: 0L
    // Advancing the deletion watermark needs the fence to allow old sends.
    if (through > current) {
        socialValue("identity")?.let {
            FreshOrdinaryFence.requireOldSendAllowed(this, it, id)
        }
    }
}

/**
 * Wipes a group's local history up to the server's deletion point. The checks run again, so direct
 * callers are checked too, and the method returns early when through does not exceed the
 * watermark. Otherwise it discards local photos and deletes every message, event, conversation and
 * sync row for the id, whatever their position. It then empties the member list and sets both the
 * event cursor and the watermark to through.
 */
internal fun MessageDatabase.applyGroupHistoryDeletion(id: String, through: Long) {
    requireGroupHistoryDeletionAllowed(id, through)
    val current = socialValue("deleted:$id")?.toLongOrNull() ?: 0L
    if (through <= current) return
    // Local media is discarded before the messages that reference it.
    readAll(id).forEach(this::discardLocalPhoto)
    writableDatabase.delete("messages", "conversation_id = ?", arrayOf(id))
    writableDatabase.delete("social_events", "conversation_id = ?", arrayOf(id))
    writableDatabase.delete("conversations", "conversation_id = ?", arrayOf(id))
    writableDatabase.delete("sync_state", "conversation_id = ?", arrayOf(id))
    putSocialValue("members:$id", "[]")
    // With the event cursor at through, the next saveSocialEvents page must start above through,
    // because that method requires each position to exceed the stored cursor.
    putSocialValue("events:$id", through.toString())
    putSocialValue("deleted:$id", through.toString())
}

/**
 * Returns one chat's list entry by running socialConversations on a snapshot reduced to that chat,
 * or null when the chat is absent. The empty direct list means the unread count is 0, and preview,
 * time and status come from the snapshot alone.
 */
internal fun MessageDatabase.socialConversation(id: String) =
    socialSnapshot()?.let { snapshot ->
        snapshot.conversations.firstOrNull { it.conversationId == id }?.let {
            socialConversations(
                snapshot.copy(conversations = snapshot.conversations.filter { chat -> chat.conversationId == id }),
                emptyList()
            ).singleOrNull()
        }
    }

/**
 * Builds the chat list. Each snapshot chat is overlaid with its local direct row when one exists,
 * and a stored hide mark is applied. The list is then sorted newest first by the later of last
 * activity and creation time.
 */
internal fun MessageDatabase.socialConversations(
    snapshot: SocialSnapshot? = socialSnapshot(),
    conversations: List<DirectConversation>? = null
): List<SocialConversation> {
    if (snapshot == null) return emptyList()
    // A null list makes the method read rows from the database; any non-null list, even an empty
    // one, is used as given.
    val directById = (conversations ?: readDirectConversations()).associateBy { it.conversationId }
    return snapshot.conversations.map { chat ->
        val direct = directById[chat.conversationId]
        val archiveText = socialValue("archive:${chat.conversationId}")
        // When both marks are stored, the local deletion mark takes precedence over the archive
        // mark. Both carry throughSequence and joinedPosition.
        val hideText = socialValue("deleted-local:${chat.conversationId}") ?: archiveText
        val mark = hideText?.let(::JSONObject)
        // The mark hides the chat only while nothing newer than throughSequence is known and, for
        // groups, sendRevision has not passed joinedPosition. Example: with throughSequence 40, a
        // latest sequence of 42 makes the chat visible again.
        val hidden = mark != null &&
            latestConversationSequence(chat) <= mark.getLong("throughSequence") &&
            (!chat.isGroup || chat.sendRevision <= mark.getLong("joinedPosition"))
        // Once a mark no longer hides the chat, both keys are deleted, so this read also writes
        // and that mark is not checked again.
        if (mark != null && !hidden) writableDatabase.delete(
            "social_metadata",
            "key IN (?, ?)",
            arrayOf("deleted-local:${chat.conversationId}", "archive:${chat.conversationId}")
        )
        // archived is true only when an archive key is stored and the chat is currently hidden by
        // a mark.
        chat.copy(
            hidden = chat.hidden || hidden,
            archived = archiveText != null && hidden,
            unreadCount = direct?.unreadCount ?: 0,
            preview = (if (direct != null) direct.lastMessagePreview else chat.preview)?.let(::photoPreview),
            lastMessageAtMillis = if (direct != null) direct.lastMessageAtMillis else chat.lastMessageAtMillis,
            lastOutgoingStatus = if (direct != null) direct.lastOutgoingStatus else if (
                chat.lastMessage?.senderDeviceId == snapshot.own.deviceId)
                MessageStatus.SENT else null,
            lastActivityAtMillis = maxOf(
                chat.lastActivityAtMillis, direct?.lastMessageAtMillis ?: 0L
            )
        )
    }.sortedByDescending {
        // A chat whose last activity is older than its creation, or 0, is placed by
        // createdAtMillis.
        maxOf(it.lastActivityAtMillis, it.createdAtMillis)
    }
}

/**
 * Removes a chat's local history and hides the chat until newer activity arrives. Inside one
 * transaction, the fence must allow old sends and the chat must be present and not hidden. The
 * hide mark is recorded at the latest known sequence, photos and rows are removed, and sync_state
 * is recreated with its cursor at that sequence.
 */
internal fun MessageDatabase.deleteConversationLocally(
    id: String,
    draftStore: DraftStore
) {
    writableDatabase.beginTransaction()
    try {
        socialValue("identity")?.let { owner ->
            FreshOrdinaryFence.requireOldSendAllowed(this, owner, id)
        }
        val chat = socialSnapshot()?.conversations
            ?.firstOrNull { it.conversationId == id && !it.hidden }
            ?: error(uiText(R.string.copy_fff85b2a3b62, "Чат недоступен"))
        // This is the highest of the snapshot's last message, the sync cursor and the stored
        // message sequences, computed before the messages are deleted.
        val through = latestConversationSequence(chat)
        putSocialValue(
            "deleted-local:$id",
            JSONObject()
                .put("throughSequence", through)
                .put("joinedPosition", chat.sendRevision)
                .toString()
        )
        readAll(id).forEach { discardLocalPhoto(it) }
        writableDatabase.delete("messages", "conversation_id = ?", arrayOf(id))
        writableDatabase.delete("conversations", "conversation_id = ?", arrayOf(id))
        writableDatabase.delete("social_events", "conversation_id = ?", arrayOf(id))
        writableDatabase.delete("sync_state", "conversation_id = ?", arrayOf(id))
        // Rewritten after the deletes, so sync_state keeps the deletion point once the message
        // rows that held it are gone.
        writableDatabase.insertWithOnConflict(
            "sync_state", null,
            ContentValues().apply {
                put("conversation_id", id)
                put("cursor", through)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
        writableDatabase.setTransactionSuccessful()
    } finally {
        writableDatabase.endTransaction()
    }
    // Drafts and call history are cleared once the local deletion has committed.
    draftStore.clearConversation(id)
    CallHistory.get(applicationContext).deleteChat(id)
}

/**
 * Records an archive mark at the latest sequence after checking that the chat is visible and has
 * no PENDING message; the messages themselves are kept. socialConversations then reports the chat
 * as archived and hidden until newer activity arrives.
 */
@Deprecated("The UI now offers destructive local deletion")
internal fun MessageDatabase.archiveConversation(id: String) {
    writableDatabase.beginTransaction()
    try {
        val chat = socialSnapshot()?.conversations
            ?.firstOrNull { it.conversationId == id && !it.hidden }
            ?: error(uiText(R.string.copy_fff85b2a3b62, "Чат недоступен"))
        // A single PENDING message is enough to block archiving, because the query stops at the
        // first match.
        val hasPendingOutbound = readableDatabase.rawQuery(
            "SELECT 1 FROM messages WHERE conversation_id = ? AND status = 'PENDING' LIMIT 1",
            arrayOf(id)
        ).use { it.moveToFirst() }
        if (hasPendingOutbound) error(uiText(
            R.string.copy_6935346e75ea,
            "Сначала дождись отправки сообщений в этом чате."
        ))
        putSocialValue(
            "archive:$id",
            JSONObject()
                .put("throughSequence", latestConversationSequence(chat))
                .put("joinedPosition", chat.sendRevision)
                .toString()
        )
        writableDatabase.setTransactionSuccessful()
    } finally {
        writableDatabase.endTransaction()
    }
}

/**
 * Deletes both kinds of mark, so socialConversations shows the chat again. This also lifts a local
 * deletion mark, but messages already deleted stay gone. It runs outside any transaction.
 */
@Deprecated("The UI no longer exposes archive restore")
internal fun MessageDatabase.restoreConversationToList(id: String) {
    writableDatabase.delete(
        "social_metadata",
        "key IN (?, ?)",
        arrayOf("archive:$id", "deleted-local:$id")
    )
}

/**
 * Returns the highest known sequence for a chat, taken from the snapshot's last message, the sync
 * cursor and the largest stored server_sequence, each counted as 0 when missing. Example: last
 * message 12, cursor 15 and database 14 give 15.
 */
private fun MessageDatabase.latestConversationSequence(chat: SocialConversation): Long {
    val databaseSequence = readableDatabase.rawQuery(
        "SELECT COALESCE(MAX(server_sequence), 0) FROM messages WHERE conversation_id = ?",
        arrayOf(chat.conversationId)
    ).use {
        it.moveToFirst()
        it.getLong(0)
    }
    return maxOf(chat.lastMessage?.sequence ?: 0L, readSyncCursor(chat.conversationId), databaseSequence)
}

/**
 * Queues command and returns its id. The serialized JSON text is the dedupe key: while an
 * identical text is queued without an error, its existing id is returned. Once that copy has
 * failed, a new row with a fresh id is inserted. The lookup and the insert share one transaction.
 */
internal fun MessageDatabase.enqueueSocialOperation(command: JSONObject): String {
    val db = writableDatabase
    db.beginTransaction()
    try {
        val wire = command.toString()
        // An identical command that has not failed is reused instead of queued twice.
        val existingId = readableDatabase.rawQuery(
            "SELECT id FROM social_operations WHERE command = ? AND error IS NULL LIMIT 1",
            arrayOf(wire)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        val id = existingId ?: UUID.randomUUID().toString().also { newId ->
            db.insertOrThrow("social_operations", null, ContentValues().apply {
                put("id", newId)
                put("command", wire)
                put("created_at", System.currentTimeMillis())
            })
        }
        db.setTransactionSuccessful()
        return id
    } finally {
        db.endTransaction()
    }
}

/**
 * Lists every operation, failed ones included, oldest first. Rows with equal created_at fall back
 * to id order.
 */
internal fun MessageDatabase.socialOperations(): List<SocialOperation> =
    readableDatabase.rawQuery(
        "SELECT id, command, error FROM social_operations ORDER BY created_at, id", null
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(SocialOperation(
            cursor.getString(0), cursor.getString(1),
            if (cursor.isNull(2)) null else cursor.getString(2)
        )) }
    }

/**
 * An operation whose error is NULL is left in place.
 */
internal fun MessageDatabase.dismissSocialOperation(id: String) {
    // Only failed operations can be dismissed.
    writableDatabase.delete("social_operations", "id = ? AND error IS NOT NULL", arrayOf(id))
}

/**
 * A null error means success and removes the row. Any other value marks the row failed, which
 * makes it dismissable and stops enqueueSocialOperation from reusing it.
 */
internal fun MessageDatabase.finishSocialOperation(id: String, error: String? = null) {
    if (error == null) writableDatabase.delete("social_operations", "id = ?", arrayOf(id)) else
        writableDatabase.update("social_operations", ContentValues().apply {
            put("error", error)
        }, "id = ?", arrayOf(id))
}

/**
 * Returns the position of the last stored group event, or 0 when none is stored. toLong throws if
 * the stored text is not a number.
 */
internal fun MessageDatabase.eventCursor(id: String) =
    socialValue("events:$id")?.toLong() ?: 0L

/**
 * Appends one page of group events. Positions must rise strictly, starting above the stored
 * cursor, and the last one must equal cursor; any violation throws and rolls back the page.
 * Example: with a stored cursor of 10, positions 11 and 13 with cursor 13 are accepted, while 11
 * then 11 fails. An empty page passes only when cursor equals the stored value.
 */
internal fun MessageDatabase.saveSocialEvents(
    id: String,
    events: org.json.JSONArray,
    cursor: Long
) {
    writableDatabase.beginTransaction()
    try {
        var current = eventCursor(id)
        events.objects().forEach { event ->
            val position = event.getLong("position")
            require(position > current) { "Non-monotonic group event page" }
            // CONFLICT_IGNORE keeps a row already stored for the same position.
            writableDatabase.insertWithOnConflict(
                "social_events", null,
                ContentValues().apply {
                    put("conversation_id", id)
                    put("position", position)
                    put("value", event.toString())
                },
                SQLiteDatabase.CONFLICT_IGNORE
            )
            current = position
        }
        require(current == cursor) { "Group event cursor mismatch" }
        putSocialValue("events:$id", cursor.toString())
        writableDatabase.setTransactionSuccessful()
    } finally {
        writableDatabase.endTransaction()
    }
}

/**
 * Returns every stored event for the group in position order, each parsed from its stored text.
 */
internal fun MessageDatabase.groupEvents(id: String): List<JSONObject> =
    readableDatabase.rawQuery(
        "SELECT value FROM social_events WHERE conversation_id = ? ORDER BY position",
        arrayOf(id)
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) } }

/**
 * Merges the group's non-message events inside the loaded window into the
 * messages, ordered by group position and then by creation time.
 */
internal fun MessageDatabase.groupTimeline(
    id: String,
    messages: List<Message>,
    hasEarlierMessages: Boolean = false
): List<Message> {
    // Events that carry a clientMessageId give that message its group position; messages without
    // such an event keep no position.
    val events = groupEvents(id)

    val messagePositions = events.mapNotNull {
        it.optionalString("clientMessageId")?.to(it.getLong("position"))
    }.toMap()

    // The window starts at the oldest loaded message by time. That message's group position, when
    // known, bounds which events are shown.
    val oldest = messages.minByOrNull { it.createdAtMillis }
    val oldestPosition = oldest?.let { messagePositions[it.clientId] }

    // Events of kind "message" are left out because the messages themselves are in the list. Every
    // other event becomes a SENT system message whose id is built from the group id and its
    // position, so the id is the same on every call.
    val visibleEvents = events
        .filter { event ->
            event.getString("kind") != "message" &&
                groupEventInLoadedWindow(
                    hasEarlierMessages,
                    oldestPosition,
                    oldest?.createdAtMillis,
                    event.getLong("position"),
                    event.time("createdAt")
                )
        }
        .map { event ->
            Message(
                clientId = "event:$id:${event.getLong("position")}",
                body = eventText(event),
                createdAtMillis = event.time("createdAt"),
                status = MessageStatus.SENT,
                isOwn = false,
                conversationId = id,
                systemEvent = true,
                groupPosition = event.getLong("position")
            )
        }

    // Messages without a group position sort after all positioned items, and by creation time
    // among themselves. Example: messages at positions 5 and 9 and a joined event at 7 come out as
    // 5, 7, 9, followed by any unpositioned local message.
    return (messages.map { it.copy(groupPosition = messagePositions[it.clientId]) } + visibleEvents)
        .sortedWith(compareBy<Message>{ it.groupPosition ?: Long.MAX_VALUE }.thenBy{ it.createdAtMillis })
}

/**
 * With earlier messages still unloaded, only events from the oldest loaded message on are shown:
 * by group position when that message has one, else by time.
 */
private fun groupEventInLoadedWindow(
    hasEarlierMessages: Boolean,
    oldestPosition: Long?,
    oldestCreatedAt: Long?,
    position: Long,
    createdAt: Long,
): Boolean = !hasEarlierMessages || when {
    // Example: an oldest loaded message at position 20 hides an event at 18 and shows one at 20.
    oldestPosition != null -> position >= oldestPosition
    // When no message is loaded at all, every event passes.
    oldestCreatedAt != null -> createdAt >= oldestCreatedAt
    else -> true
}

/**
 * Turns one event into display text. Missing actor or target names fall back to generic localized
 * words. Events flagged automatic in details get their own wording without an actor, and an
 * unknown kind in either branch falls back to a general membership-change text.
 */
internal fun eventText(e: JSONObject): String {
    val actor = e.optionalString("actorName") ?: uiText(R.string.copy_6998addb060c, "Участник")
    val target = e.optionalString("targetName") ?: uiText(R.string.copy_cebd852c5ddf, "участника")
    val details = e.optJSONObject("details") ?: JSONObject()
    if (details.optBoolean("automatic")) return when (e.getString("kind")) {
        "removed" -> uiText(
            R.string.copy_6adf1fe1db66,
            "Доступ {0} к shumIM отозван",
            target
        )

        "transferred" -> uiText(
            R.string.copy_20d46409cd8f,
            "Новый владелец группы — {0}",
            target
        )

        "closed" -> uiText(
            R.string.copy_134703445de0,
            "Группа закрыта: не осталось участников"
        )

        else -> uiText(R.string.copy_056236ca9e17, "Состав группы изменён")
    }
    return when (e.getString("kind")) {
        "created" -> uiText(R.string.copy_824b3184841f, "{0} создал группу", actor)
        "joined" -> uiText(
            R.string.copy_c28422f17840,
            "{0} добавил {1}",
            actor,
            target
        )

        "role" -> {
            // Any role other than "admin", including a missing one, is shown as a member.
            val role = uiText(
                if (details.optString("role") == "admin") R.string.copy_8ff98a186075 else R.string.copy_3728896b3609,
                if (details.optString("role") == "admin") "администратор" else "участник"
            )
            uiText(R.string.copy_c1958a3823e1, "{0} изменил роль {1}: {2}", actor, target, role)
        }

        "removed" -> uiText(
            R.string.copy_1b66a2d9eac3,
            "{0} удалил {1} из группы",
            actor,
            target
        )

        "left" -> uiText(R.string.copy_de230fbf719c, "{0} вышел из группы", actor)
        "transferred" -> uiText(
            R.string.copy_fef69e7f4c11,
            "{0} передал владение: {1}",
            actor,
            target
        )

        "renamed" -> uiText(
            R.string.copy_b8cc2f3a1063,
            "{0} изменил название: {1}",
            actor,
            details.optString("title")
        )

        "avatar" -> uiText(R.string.copy_3af53669f849, "{0} изменил аватар группы", actor)
        "closed" -> uiText(R.string.copy_3b7b01006034, "{0} закрыл группу", actor)
        else -> uiText(R.string.copy_056236ca9e17, "Состав группы изменён")
    }
}


/**
 * Drops a message's protected attachment from local storage and records the discard. Nothing
 * happens when there is no attachment or no stored identity. For a playlist still on disk, its
 * children plus the playlist itself are marked; otherwise only the attachment is marked. Each
 * marked item is recorded as received and discarded. Incoming media also gets an ack entry, and
 * own media without a server sequence gets a revoke entry.
 */
internal fun MessageDatabase.discardLocalPhoto(message: Message) {
    val attachment = ProtectedAttachment.from(message) ?: return
    val owner = socialValue("identity") ?: return
    val files = PhotoFiles(applicationContext, owner)
    val playlist = attachment as? PlaylistAttachment
    // A failure while listing children is caught, and then only the playlist itself is marked.
    val attached = if (playlist != null && files.exists(playlist)) runCatching {
        PlaylistFiles(applicationContext, owner).children(playlist)
    }.getOrDefault(emptyList()) + playlist else listOf(attachment)
    // Presence was checked and the children listed before this removal, so both see the files
    // while they are still there.
    files.remove(attachment)
    attached.forEach { item ->
        putSocialValue("media-received:${item.id}", "discarded")
        // Own messages that already have a server sequence get no media-discard entry.
        if (!message.isOwn) putSocialValue("media-discard:${item.id}", "ack")
        else if (message.serverSequence == null) putSocialValue("media-discard:${item.id}", "revoke")
    }
}
