/*
 * Stores one account's messages, direct chats, per-chat sync cursors, media work queue and nearby
 * packet digests in a SQLite file, and turns rows into Message values for the chat screens, the
 * sender and sync. Every message read goes through query and row, which derive the shown status
 * and the legacy flag for each row. Timeline reads then pass through project, which adds the
 * visible event rows aimed at the fetched roots before projectMessageEdits. Every message write
 * goes through insertRow, which fills the event-index columns from the body and does receipt and
 * media bookkeeping. Send state moves by guarded updates that change nothing once a row has left
 * the states they name.
 */
package com.welrilio.messenger.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.gestures.GestureEvent
import com.welrilio.messenger.gestures.projectGestureAcceptances
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.network.BrowserHistoryArchive
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.RemoteDirectConversation
import com.welrilio.messenger.network.RemoteMessage
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** Thrown by a history read whose keepReading check turned false. */
class HistoryReadSuperseded : RuntimeException()

/**
 * The account's local store: one SQLite file per owner, named by AccountStorage. Bodies are kept
 * as given; body_protection names the e2ee scope a row belongs to.
 */
class MessageDatabase(
    context: Context,
    owner: String = DeviceIdentity(context).id,
) : SQLiteOpenHelper(context.applicationContext, AccountStorage.databaseName(context, owner), null, 1),
    MessageStore,
    AutoCloseable {
    val applicationContext: Context = context.applicationContext
    /** Moves on whenever presented history is dropped, so reads begun before stop. */
    val presentationGeneration = AtomicLong()

    /**
     * Builds the whole schema at version 1. Edit, delete, reaction, gesture-acceptance and receipt
     * rows live in messages beside the originals and are marked by edit_of, delete_of,
     * reaction_of, gesture_of or is_control, which the timeline filter excludes.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE messages (client_id TEXT PRIMARY KEY NOT NULL, conversation_id TEXT NOT NULL, " +
                "body TEXT NOT NULL, body_protection TEXT, created_at INTEGER NOT NULL, status TEXT NOT NULL, " +
                "is_own INTEGER NOT NULL, locally_visible INTEGER NOT NULL DEFAULT 1, sender_device_id TEXT, " +
                "server_sequence INTEGER, reply_to TEXT, send_revision INTEGER, edit_of TEXT, delete_of TEXT, " +
                "reaction_of TEXT, gesture_of TEXT, is_control INTEGER NOT NULL DEFAULT 0, device_context TEXT, " +
                "epoch_context TEXT, wire_verified INTEGER NOT NULL DEFAULT 0, nearby_received INTEGER NOT NULL DEFAULT 0, " +
                "device_seen INTEGER NOT NULL DEFAULT 0, device_delivered INTEGER NOT NULL DEFAULT 0, " +
                "device_read INTEGER NOT NULL DEFAULT 0, is_read INTEGER NOT NULL DEFAULT 0, " +
                "receipt_queued INTEGER NOT NULL DEFAULT 0)"
        )
        // Serves the per-chat, created_at-ordered scans of readTimeline and historySizeThrough.
        db.execSQL("CREATE INDEX messages_timeline ON messages(conversation_id, created_at)")
        db.execSQL(PendingMessagesQuery.index)
        db.execSQL(
            "CREATE TABLE conversations (conversation_id TEXT PRIMARY KEY NOT NULL, peer_device_id TEXT NOT NULL, " +
                "peer_display_name TEXT NOT NULL, peer_avatar_id TEXT, peer_active INTEGER NOT NULL, created_at INTEGER NOT NULL)"
        )
        // One cursor per chat. A chat without a row reads as cursor 0.
        db.execSQL("CREATE TABLE sync_state (conversation_id TEXT PRIMARY KEY NOT NULL, cursor INTEGER NOT NULL)")
        db.execSQL(
            "CREATE TABLE device_message_receipts (conversation_id TEXT NOT NULL, message_id TEXT NOT NULL, " +
                "reader_id TEXT NOT NULL, stage INTEGER NOT NULL, PRIMARY KEY(conversation_id, message_id, reader_id))"
        )
        // pending 1 means queued and 0 means blocked. attempted_at 0 means never tried, so new
        // items sort ahead of tried ones in readMediaWork.
        db.execSQL(
            "CREATE TABLE media_work (client_id TEXT PRIMARY KEY NOT NULL, conversation_id TEXT NOT NULL, " +
                "inbound INTEGER NOT NULL, pending INTEGER NOT NULL DEFAULT 1, attempted_at INTEGER NOT NULL DEFAULT 0)"
        )
        // Holds one digest per message id. Recording the same message again replaces its digest.
        db.execSQL("CREATE TABLE nearby_packets (message_id TEXT PRIMARY KEY NOT NULL, conversation_id TEXT NOT NULL, digest TEXT NOT NULL)")
        createSocialTables(db)
    }

    /**
     * The helper is opened at version 1 only, so there is no older schema to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * SQL NULL comes back as Kotlin null. A missing column throws.
     */
    private fun Cursor.text(column: String): String? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }
    private fun Cursor.number(column: String): Long? = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }
    /**
     * True only for the value 1, so NULL and 0 both read as false.
     */
    private fun Cursor.flag(column: String): Boolean = number(column) == 1L

    /** One stored row as it is, events included; derived projections are applied by the readers. */
    private fun row(cursor: Cursor, protectedChats: MutableMap<String, Boolean>): Message = with(cursor) {
        val own = flag("is_own")
        // valueOf throws on a status name that MessageStatus does not define.
        val stored = MessageStatus.valueOf(text("status")!!)
        Message(
            clientId = text("client_id")!!,
            body = text("body")!!,
            createdAtMillis = number("created_at")!!,
            status = when {
                // The shown status of an own row is raised by the device flags. device_read shows
                // READ whatever is stored, but device_delivered lifts only SENT to DELIVERED. For
                // example, a FAILED row with device_delivered still shows FAILED.
                own && flag("device_read") -> MessageStatus.READ
                own && flag("device_delivered") && stored == MessageStatus.SENT -> MessageStatus.DELIVERED
                else -> stored
            },
            senderDeviceId = text("sender_device_id"),
            isOwn = own,
            serverSequence = number("server_sequence"),
            replyToClientMessageId = text("reply_to"),
            conversationId = text("conversation_id")!!,
            sendRevision = number("send_revision"),
            editOf = text("edit_of"),
            deleteOf = text("delete_of"),
            // A sequenced plaintext row in a chat that is protected now predates its protection.
            unverifiedLegacy = text("body_protection") == null && number("server_sequence") != null &&
                !flag("wire_verified") && protectedChats.getOrPut(text("conversation_id")!!) { directEncryptionRequired(text("conversation_id")!!) },
            nearbyAuthenticated = flag("nearby_received"),
            deviceAuthenticated = flag("wire_verified") && (text("device_context") != null || text("epoch_context") != null),
        )
    }

    /**
     * The cursor is closed by use even when HistoryReadSuperseded escapes. protectedChats caches
     * directEncryptionRequired per chat for this one query, so it runs at most once per chat per
     * call.
     */
    private fun query(sql: String, args: Array<String>, keepReading: () -> Boolean = { true }): List<Message> =
        readableDatabase.rawQuery(sql, args).use { cursor ->
            val protectedChats = HashMap<String, Boolean>()
            buildList {
                while (cursor.moveToNext()) {
                    // keepReading is checked before each row, so a read can stop partway through
                    // the cursor. An empty result never calls it.
                    if (!keepReading()) throw HistoryReadSuperseded()
                    add(row(cursor, protectedChats))
                }
            }
        }

    /**
     * For example, 3 gives "?,?,?" and 0 gives an empty string.
     */
    private fun placeholders(count: Int) = List(count) { "?" }.joinToString(",")

    /** Root rows with every visible event that targets them, projected into what a chat shows. */
    private fun project(conversationId: String, roots: List<Message>, keepReading: () -> Boolean): List<Message> {
        // Root ids go in chunks of 200 so each events query binds a bounded number of arguments.
        val events = roots.map { it.clientId }.chunked(200).flatMap { ids ->
            val changes = messageChangesQuery(conversationId, ids)
            query(changes.sql, changes.arguments, keepReading)
        }
        // known starts with the root ids. Because add returns false for an id already present, an
        // event that is itself a root, or that comes back from two chunks, is appended only once.
        val known = roots.mapTo(HashSet()) { it.clientId }
        // Roots keep their order, and events follow them sorted by creation time, before
        // projectMessageEdits builds what the chat shows.
        return projectMessageEdits(roots + events.filter { known.add(it.clientId) }.sortedWith(compareBy { it.createdAtMillis }))
    }

    /**
     * Only visible originals match. gesture_of is filled only for accepting gestures, and
     * is_control only for receipts, so other gesture bodies stay on the timeline.
     */
    private val timelineRows = "conversation_id = ? AND locally_visible = 1 AND edit_of IS NULL AND delete_of IS NULL " +
        "AND reaction_of IS NULL AND gesture_of IS NULL AND is_control = 0"

    /** The newest [limit] messages after skipping [offset] newer ones, oldest first. */
    fun readTimeline(conversationId: String, limit: Int, offset: Int = 0, keepReading: () -> Boolean = { true }): List<Message> {
        // Rows are read newest first, with rowid breaking ties, and then reversed. For example,
        // with times 1, 2, 3, limit 2 and offset 1: the descending order 3, 2, 1 skips 3, keeps 2
        // and 1, and returns 1, 2.
        val roots = query(
            "SELECT * FROM messages WHERE $timelineRows ORDER BY created_at DESC, rowid DESC LIMIT ? OFFSET ?",
            arrayOf(conversationId, limit.toString(), offset.toString()),
            keepReading,
        ).asReversed()
        return project(conversationId, roots, keepReading)
    }

    /** Stops with HistoryReadSuperseded once keepReading fails or presentation is cleared. */
    fun readVisibleTimeline(conversationId: String, limit: Int, keepReading: () -> Boolean = { true }): List<Message> =
        readTimeline(conversationId, limit, 0, ReadHistoryState(true, presentationGeneration.get(), this, keepReading))

    /**
     * Wraps keepReading together with the current presentationGeneration in the same way
     * readVisibleTimeline does, for reply sources.
     */
    fun readVisibleReplySources(conversationId: String, ids: Set<String>, keepReading: () -> Boolean = { true }): List<Message> =
        readSelectedMessages(conversationId, ids, ReadHistoryState(true, presentationGeneration.get(), this, keepReading))

    /** Visible messages of the chat among [ids], projected, in timeline order. */
    fun readSelectedMessages(conversationId: String, ids: Set<String>, keepReading: () -> Boolean = { true }): List<Message> =
        ids.chunked(200).flatMap { chunk ->
            query(
                "SELECT * FROM messages WHERE conversation_id = ? AND locally_visible = 1 AND client_id IN (${placeholders(chunk.size)})",
                arrayOf(conversationId) + chunk,
                keepReading,
            )
        }.sortedWith(compareBy<Message> { it.createdAtMillis }.thenBy { it.clientId }).let { project(conversationId, it, keepReading) }

    /** The raw row, visible or not. */
    fun storedMessage(clientId: String, conversationId: String): Message? =
        query("SELECT * FROM messages WHERE client_id = ? AND conversation_id = ?", arrayOf(clientId, conversationId)).singleOrNull()

    /**
     * Every row of the chat, hidden ones and events included, unprojected. Rows with equal times
     * come in insertion order.
     */
    fun readAll(conversationId: String): List<Message> =
        query("SELECT * FROM messages WHERE conversation_id = ? ORDER BY created_at, rowid", arrayOf(conversationId))

    /** Own deletions still waiting to be sent. */
    fun readDeletionOutbox(conversationId: String): List<Message> = query(
        "SELECT * FROM messages WHERE ${PendingMessagesQuery.selection} AND conversation_id = ? AND delete_of IS NOT NULL ORDER BY created_at, rowid",
        arrayOf(conversationId),
    )

    /** How many timeline messages the window must hold to reach [clientId]. */
    fun historySizeThrough(conversationId: String, clientId: String): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM messages m JOIN messages t ON t.client_id = ? AND t.conversation_id = m.conversation_id " +
            "WHERE m.conversation_id = ? AND m.locally_visible = 1 AND m.edit_of IS NULL AND m.delete_of IS NULL " +
            "AND m.reaction_of IS NULL AND m.gesture_of IS NULL AND m.is_control = 0 " +
            "AND (m.created_at > t.created_at OR (m.created_at = t.created_at AND m.rowid >= t.rowid))",
        arrayOf(clientId, conversationId),
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * The chat's stored e2ee scope becomes the row's body_protection. The row is written as not
     * wire-verified.
     */
    fun insertIfAbsent(message: Message): Boolean {
        val scope = socialValue("e2ee-scope:${message.conversationId}")
        return insertRow(message, scope).also { inserted ->
            // A new own message starts fresh: it has not yet been tried on any route.
            if (inserted && message.isOwn && message.status == MessageStatus.PENDING) {
                putSocialValue("fresh-outgoing:${message.clientId}", message.conversationId)
            }
        }
    }

    /**
     * plain means the row is neither an edit nor a delete. Only plain rows are parsed as reactions
     * or gesture acceptances, so an edit whose text looks like one is not indexed.
     */
    private fun insertRow(message: Message, protection: String?, verified: Boolean = false): Boolean {
        val plain = message.editOf == null && message.deleteOf == null
        val values = ContentValues().apply {
            put("client_id", message.clientId)
            put("conversation_id", message.conversationId)
            put("body", message.body)
            put("body_protection", protection)
            put("created_at", message.createdAtMillis)
            put("status", message.status.name)
            put("is_own", message.isOwn)
            put("sender_device_id", message.senderDeviceId)
            put("server_sequence", message.serverSequence)
            put("reply_to", message.replyToClientMessageId)
            put("send_revision", message.sendRevision)
            put("edit_of", message.editOf)
            put("delete_of", message.deleteOf)
            put("reaction_of", if (plain) LikeAction.parse(message.body)?.target else null)
            put("gesture_of", if (plain) GestureEvent.parse(message.body)?.takeIf { it.accept }?.gestureId else null)
            // is_control is set for any body ReadReceipt.parse accepts, whether or not the row is
            // plain.
            put("is_control", ReadReceipt.parse(message.body) != null)
            put("wire_verified", verified)
        }
        // With CONFLICT_IGNORE a duplicate client_id gives -1. The stored row then stays as it
        // was, and none of the side effects below run.
        val inserted = writableDatabase.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
        // Receipts are applied only from peer rows and only on first insert, so a replayed page
        // does not apply them twice.
        if (inserted && !message.isOwn) applyReceipt(message)
        // A message carrying an attachment joins the gallery and the media work queue.
        if (inserted && ProtectedAttachment.from(message) != null) {
            putSocialValue("media-message:${message.clientId}", message.conversationId)
            queueMediaWork(message.clientId, message.conversationId, !message.isOwn)
        }
        return inserted
    }

    /** A peer's receipt moves the own messages it names to DELIVERED or READ. */
    private fun applyReceipt(message: Message) {
        // A delivered receipt lifts only SENT rows, and a read receipt lifts SENT or DELIVERED
        // rows. A row already READ is never lowered, and PENDING or FAILED rows stay as they are.
        val receipt = ReadReceipt.from(message) ?: return
        val (status, from) = if (receipt.delivered) "DELIVERED" to "'SENT'" else "READ" to "'SENT','DELIVERED'"
        // Arguments bind in order: the new status, the chat, then each named message id.
        writableDatabase.execSQL(
            "UPDATE messages SET status = ? WHERE conversation_id = ? AND is_own = 1 AND status IN ($from) " +
                "AND client_id IN (${placeholders(receipt.messages.size)})",
            (listOf(status, message.conversationId) + receipt.messages).toTypedArray(),
        )
    }

    private fun update(values: ContentValues, where: String, vararg args: String) =
        writableDatabase.update("messages", values, where, args)

    /**
     * Only own FAILED rows go back to PENDING. send_revision is overwritten, null included.
     */
    fun retryFailed(clientId: String, sendRevision: Long?) {
        update(
            ContentValues().apply { put("status", MessageStatus.PENDING.name); put("send_revision", sendRevision) },
            "client_id = ? AND is_own = 1 AND status = 'FAILED'", clientId,
        )
    }

    /**
     * PENDING and FAILED both qualify, so a server confirmation that arrives after a failure still
     * marks the row sent. Rows already SENT, DELIVERED or READ keep their sequence.
     */
    override fun markSent(clientId: String, serverSequence: Long) {
        update(
            ContentValues().apply { put("status", MessageStatus.SENT.name); put("server_sequence", serverSequence) },
            "client_id = ? AND is_own = 1 AND status IN ('PENDING','FAILED')", clientId,
        )
    }

    /**
     * Only PENDING rows change, so a row already sent or delivered stays as it is.
     */
    override fun markFailed(clientId: String) {
        update(ContentValues().apply { put("status", MessageStatus.FAILED.name) }, "client_id = ? AND status = 'PENDING'", clientId)
    }

    /**
     * Matches on the device context too and leaves server_sequence untouched.
     */
    override fun markDeviceSent(clientId: String, contextId: String) {
        update(
            ContentValues().apply { put("status", MessageStatus.SENT.name) },
            "client_id = ? AND device_context = ? AND is_own = 1 AND status IN ('PENDING','FAILED')", clientId, contextId,
        )
    }

    /** Hides the row on this device only; its local media goes with it. */
    override fun deleteLocally(clientId: String) {
        // The lookup has no chat filter, so every row with this client id, in any chat, is handed
        // to discardLocalPhoto before being hidden and dropped from media work.
        query("SELECT * FROM messages WHERE client_id = ?", arrayOf(clientId)).forEach(::discardLocalPhoto)
        update(ContentValues().apply { put("locally_visible", 0) }, "client_id = ?", clientId)
        finishMediaWork(clientId)
    }

    /** Own pending messages of the previous encryption revision wait for a manual retry. */
    fun pausePreviousQueue(conversationId: String, sendRevision: Long) {
        // Pending rows whose revision is null or differs from the current one fail. For example,
        // with revision 5, rows at 4 or null become FAILED and rows at 5 stay pending.
        update(
            ContentValues().apply { put("status", MessageStatus.FAILED.name) },
            "${PendingMessagesQuery.selection} AND conversation_id = ? AND (send_revision IS NULL OR send_revision != ?)",
            conversationId, sendRevision.toString(),
        )
    }

    /**
     * REPLACE writes a fresh row, so pending returns to 1 and attempted_at to 0. A requeued or
     * blocked item therefore goes back to the front of the queue.
     */
    private fun queueMediaWork(clientId: String, conversationId: String, inbound: Boolean) {
        writableDatabase.insertWithOnConflict("media_work", null, ContentValues().apply {
            put("client_id", clientId)
            put("conversation_id", conversationId)
            put("inbound", inbound)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Queued attachment messages of the chat, projected, least recently attempted first; [inbound]: only received ones
     * that came through a browser's device context, which the browser's pass downloads.
     */
    fun readMediaWork(conversationId: String, limit: Int = 32, inbound: Boolean = false, blocked: Boolean = false): List<Message> {
        // Maps each client id to its position in queue order (0, 1, 2 and so on, taken from size
        // before each put). The map is then handed to ReadMediaWorkComparator, because
        // readSelectedMessages returns timeline order. Ids whose message is hidden or missing drop
        // out there. blocked = true lists the pending = 0 items instead.
        val order = readableDatabase.rawQuery(
            "SELECT client_id FROM media_work WHERE conversation_id = ? AND pending = ?${if (inbound) deviceInbound else ""} " +
                "ORDER BY attempted_at, rowid LIMIT ?",
            arrayOf(conversationId, if (blocked) "0" else "1", limit.toString()),
        ).use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getString(0), size) } }
        return readSelectedMessages(conversationId, order.keys).sortedWith(ReadMediaWorkComparator(order))
    }

    /**
     * Narrows to received items whose message row has a device context.
     */
    private val deviceInbound = " AND inbound = 1 AND client_id IN (SELECT client_id FROM messages WHERE device_context IS NOT NULL)"

    /**
     * Visible and projected, or null when the message is hidden or absent.
     */
    fun readOrdinaryMediaWorkItem(conversationId: String, clientId: String): Message? =
        readSelectedMessages(conversationId, setOf(clientId)).singleOrNull()

    /**
     * Counts only pending = 1 items, so blocked attachments do not keep work alive.
     */
    fun hasMediaWork(conversationId: String, inbound: Boolean = false): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM media_work WHERE conversation_id = ? AND pending = 1${if (inbound) deviceInbound else ""} LIMIT 1",
        arrayOf(conversationId),
    ).use { it.moveToFirst() }

    /**
     * Wall-clock milliseconds move the item behind never-tried and earlier-tried items.
     */
    fun attemptedMediaWork(clientId: String) {
        writableDatabase.update("media_work", ContentValues().apply { put("attempted_at", System.currentTimeMillis()) }, "client_id = ?", arrayOf(clientId))
    }

    /** An attachment that cannot be read here leaves the pending queue. */
    fun blockUnreadableMedia(clientId: String) {
        // The item stays in media_work but only readMediaWork(blocked = true) lists it, until
        // queueMediaWork replaces it.
        writableDatabase.update("media_work", ContentValues().apply { put("pending", 0) }, "client_id = ?", arrayOf(clientId))
    }

    fun finishMediaWork(clientId: String) {
        writableDatabase.delete("media_work", "client_id = ?", arrayOf(clientId))
    }

    /** Queues the attachment again unless it is known to be gone; false when there is none. */
    fun retryAttachment(messageId: String, conversationId: String): Boolean {
        // Only visible messages of this chat qualify. A missing message or one without an
        // attachment returns false.
        val message = readSelectedMessages(conversationId, setOf(messageId)).singleOrNull() ?: return false
        val attachment = ProtectedAttachment.from(message) ?: return false
        // The received marker is cleared unless its value is one of the three final states. The
        // queue entry is replaced even when such a marker survives.
        writableDatabase.delete(
            "social_metadata", "key = ? AND value NOT IN ('unavailable', 'invalid', 'discarded')",
            arrayOf("media-received:${attachment.id}"),
        )
        queueMediaWork(messageId, conversationId, !message.isOwn)
        return true
    }

    /**
     * The pinned chat's messages created between request.from and request.to, oldest first, for a
     * linked browser: at most 500; the rest and unreadable ones count as omitted. [authorize] runs
     * before and after the read, so an access change stops it.
     */
    fun readPhoneHistory(request: BrowserHistoryArchive.Request, authorize: () -> Unit): JSONObject {
        // A throw here stops the read before it starts. The second call, after the JSON is built,
        // discards the result if access changed meanwhile.
        authorize()
        val chat = request.pin.conversationId
        // Reads the entire projected timeline and keeps times inside the inclusive range.
        val rows = readTimeline(chat, Int.MAX_VALUE).filter { it.createdAtMillis in request.from..request.to }
        // takeLast keeps the newest 500. For example, 620 rows in range with 20 unreadable leaves
        // 600, keeps 500, and reports 120 as omitted.
        val readable = rows.filter { !it.localProtectionFailed && !it.unverifiedLegacy && !it.deletedForEveryone }.takeLast(500)
        val messages = JSONArray()
        readable.forEach {
            // Own rows have no sender device id and are attributed to request.ownerId. A missing
            // reply target becomes JSON null.
            messages.put(JSONObject().put("id", it.clientId).put("sender", it.senderDeviceId ?: request.ownerId)
                .put("createdAt", it.createdAtMillis).put("body", it.body).put("replyTo", it.replyToClientMessageId ?: JSONObject.NULL))
        }
        authorize()
        return JSONObject().put("messages", messages).put("omitted", rows.size - readable.size)
    }

    /** Where a page of pending own messages ends: ordered by creation time, then id. */
    data class NearbyCursor(val createdAt: Long, val id: String)

    /**
     * next is the last message's position, so it is non-null even on a short final page and null
     * only when the page is empty.
     */
    data class NearbyPage(val messages: List<Message>, val next: NearbyCursor?)

    /** Pending own messages after [after], of one chat or of all. */
    fun nearbyPending(conversationId: String? = null, after: NearbyCursor? = null, limit: Int): NearbyPage {
        /**
         * An empty string stands for all chats. The first page starts at (Long.MIN_VALUE, "").
         * Paging is keyset, so after (100, "b") the next row is (100, "c") or anything at 101 or
         * later.
         */
        val messages = query(
            "SELECT * FROM messages WHERE ${PendingMessagesQuery.selection} AND (? = '' OR conversation_id = ?) " +
                "AND (created_at > ? OR (created_at = ? AND client_id > ?)) ORDER BY created_at, client_id LIMIT ?",
            arrayOf(conversationId ?: "", conversationId ?: "", (after?.createdAt ?: Long.MIN_VALUE).toString(),
                (after?.createdAt ?: Long.MIN_VALUE).toString(), after?.id ?: "", limit.toString()),
        )
        return NearbyPage(messages, messages.lastOrNull()?.let { NearbyCursor(it.createdAtMillis, it.clientId) })
    }

    fun nearbyStillPending(clientId: String, conversationId: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM messages WHERE ${PendingMessagesQuery.selection} AND client_id = ? AND conversation_id = ?",
        arrayOf(clientId, conversationId),
    ).use { it.moveToFirst() }

    /** True once the own message is hidden here or a deletion of it is queued. */
    fun nearbyOutgoingWithdrawn(clientId: String, conversationId: String): Boolean = !nearbyOutgoingVisible(clientId, conversationId) ||
        readableDatabase.rawQuery(
            "SELECT 1 FROM messages WHERE conversation_id = ? AND delete_of = ? AND is_own = 1 AND locally_visible = 1",
            arrayOf(conversationId, clientId),
        ).use { it.moveToFirst() }

    fun nearbyOutgoingVisible(clientId: String, conversationId: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM messages WHERE client_id = ? AND conversation_id = ? AND is_own = 1 AND locally_visible = 1",
        arrayOf(clientId, conversationId),
    ).use { it.moveToFirst() }

    /**
     * REPLACE overwrites the digest recorded earlier for the same message id.
     */
    private fun recordNearbyPacket(clientId: String, conversationId: String, digest: String) {
        writableDatabase.insertWithOnConflict("nearby_packets", null, ContentValues().apply {
            put("message_id", clientId)
            put("conversation_id", conversationId)
            put("digest", digest)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * check throws IllegalStateException when the message is no longer pending, so no packet is
     * recorded for it.
     */
    fun recordNearbyOutgoing(message: Message, digest: String, owner: String) = forSocialIdentity(owner) {
        check(nearbyStillPending(message.clientId, message.conversationId))
        recordNearbyPacket(message.clientId, message.conversationId, digest)
    }

    /** The packet with this digest is recorded and its message is still stored. */
    fun hasNearbyMessage(clientId: String, conversationId: String, digest: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM nearby_packets p JOIN messages m ON m.client_id = p.message_id AND m.conversation_id = p.conversation_id " +
            "WHERE p.message_id = ? AND p.conversation_id = ? AND p.digest = ?",
        arrayOf(clientId, conversationId, digest),
    ).use { it.moveToFirst() }

    /** The peer confirmed the packet: the own message counts as delivered nearby. */
    fun markNearbyDelivered(clientId: String, conversationId: String, digest: String) {
        // A digest that does not match a recorded packet of a stored message throws before
        // anything changes. Only the own row is flagged.
        check(hasNearbyMessage(clientId, conversationId, digest))
        update(ContentValues().apply { put("nearby_received", 1) }, "client_id = ? AND conversation_id = ? AND is_own = 1", clientId, conversationId)
    }

    /** Stores a message received nearby; false when it was already here. */
    fun applyNearbyMessage(conversationId: String, remote: RemoteMessage, digest: String, owner: String): Boolean = forSocialIdentity(owner) {
        // The row counts as own when its sender is the owner. It has no server sequence, and it is
        // wire-verified exactly when it carries a protection scope.
        val inserted = insertRow(
            Message(
                remote.clientMessageId, remote.payload, remote.receivedAtMillis, MessageStatus.SENT, remote.senderDeviceId,
                remote.senderDeviceId == owner, null, remote.replyToClientMessageId, conversationId, editOf = remote.editOf,
                deleteOf = remote.deleteOf,
            ),
            remote.protectionScope,
            remote.protectionScope != null,
        )
        // A duplicate returns false with nothing changed. Only a new row gets the nearby flag and
        // its packet digest.
        if (inserted) {
            update(ContentValues().apply { put("nearby_received", 1) }, "client_id = ?", remote.clientMessageId)
            recordNearbyPacket(remote.clientMessageId, conversationId, digest)
        }
        inserted
    }

    fun failedOutgoing(clientId: String, conversationId: String): Message? =
        storedMessage(clientId, conversationId)?.takeIf { it.isOwn && it.status == MessageStatus.FAILED }

    /** A failed message never tried on any route is requeued fresh under [sendRevision]. */
    fun deferFreshRetry(clientId: String, sendRevision: Long?): Boolean {
        // The fresh mark is left in place, so takeFreshOutgoing can still claim it on the next
        // send.
        if (socialValue("fresh-outgoing:$clientId") == null) return false
        retryFailed(clientId, sendRevision)
        return true
    }

    /** Claims the fresh mark of a message about to be sent; true when it was still fresh. */
    fun takeFreshOutgoing(clientId: String, conversationId: String): Boolean =
        writableDatabase.delete("social_metadata", "key = ? AND value = ?", arrayOf("fresh-outgoing:$clientId", conversationId)) == 1

    /** A time not before [time] and after every own message of the chat, keeping send order. */
    fun nextOutgoingTime(conversationId: String, time: Long): Long = readableDatabase.rawQuery(
        "SELECT MAX(created_at) FROM messages WHERE conversation_id = ? AND is_own = 1", arrayOf(conversationId),
    ).use { if (it.moveToFirst() && !it.isNull(0)) maxOf(time, Math.addExact(it.getLong(0), 1)) else time }

    fun hasProtectedMessages(conversationId: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM messages WHERE conversation_id = ? AND body_protection IS NOT NULL LIMIT 1", arrayOf(conversationId),
    ).use { it.moveToFirst() }

    /** Binds the chat's unprotected pending own rows to [scope]. */
    fun protectPending(conversationId: String, scope: String) {
        // Rows that already have a scope keep it.
        update(
            ContentValues().apply { put("body_protection", scope) },
            "${PendingMessagesQuery.selection} AND conversation_id = ? AND body_protection IS NULL", conversationId,
        )
    }

    fun markWireVerified(clientId: String, conversationId: String) {
        update(ContentValues().apply { put("wire_verified", 1) }, "client_id = ? AND conversation_id = ?", clientId, conversationId)
    }

    /** At logout nothing more is sent: pending own messages fail. */
    fun abandonPendingMessages() {
        // Covers every chat.
        update(ContentValues().apply { put("status", MessageStatus.FAILED.name) }, "status = 'PENDING' AND is_own = 1")
    }

    /**
     * Only hiding has an effect. Becoming visible again changes nothing.
     */
    fun setPresentationVisible(visible: Boolean) {
        if (!visible) clearPresentationCache()
    }

    fun clearPresentationCache() {
        presentationGeneration.incrementAndGet()
    }

    /** Marks the shown incoming messages read; true when any changed. */
    fun markVisibleMessagesRead(conversationId: String, ids: Set<String>): Boolean = ids.chunked(200).sumOf { chunk ->
        update(
            ContentValues().apply { put("is_read", 1) },
            "conversation_id = ? AND is_own = 0 AND is_read = 0 AND locally_visible = 1 AND client_id IN (${placeholders(chunk.size)})",
            conversationId, *chunk.toTypedArray(),
        )
    } > 0

    /** Queues one receipt per 50 read, not yet receipted peer messages among [ids]. */
    fun queueReadReceipt(conversationId: String, ids: Set<String>, actor: String, sendRevision: Long?): Boolean {
        // One transaction covers the receipt_queued claims and the receipt inserts, so a failure
        // rolls the claims back too.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // A message qualifies when it is from the peer, is not a system event, is sequenced or
            // device-authenticated, and its id is in canonical UUID form, which is why the id must
            // round-trip unchanged. Each id is then claimed by flipping receipt_queued from 0 to 1
            // on a read row. The update count is 1 only for the first claim, so unread or already
            // queued ids drop out.
            val due = readSelectedMessages(conversationId, ids).filter { message ->
                !message.isOwn && !message.systemEvent && (message.serverSequence != null || message.deviceAuthenticated) &&
                    runCatching { UUID.fromString(message.clientId).toString() == message.clientId }.getOrDefault(false)
            }.map { it.clientId }.filter { id ->
                update(ContentValues().apply { put("receipt_queued", 1) }, "client_id = ? AND is_read = 1 AND receipt_queued = 0", id) == 1
            }
            val now = System.currentTimeMillis()
            // Chunks of 50, so 120 ids give 3 receipts of 50, 50 and 20. Times start at now plus
            // the chunk index and pass through nextOutgoingTime, so each receipt lands after every
            // own row, the receipts just inserted included.
            due.chunked(50).forEachIndexed { index, chunk ->
                check(insertIfAbsent(Message(UUID.randomUUID().toString(), ReadReceipt(chunk).body(), nextOutgoingTime(conversationId, now + index),
                    MessageStatus.PENDING, actor, conversationId = conversationId, sendRevision = sendRevision)))
            }
            db.setTransactionSuccessful()
            return due.isNotEmpty()
        } finally {
            db.endTransaction()
        }
    }

    /** Gesture messages of every chat, the newest last. */
    fun readGestureInbox(): List<Message> {
        // Matches bodies by prefix with substr across all chats and keeps the newest 100 visible
        // rows that are not edits or deletes.
        val rows = query(
            "SELECT * FROM messages WHERE locally_visible = 1 AND edit_of IS NULL AND delete_of IS NULL AND substr(body, 1, ?) = ? " +
                "ORDER BY created_at DESC, rowid DESC LIMIT 100",
            arrayOf(GestureEvent.PREFIX.length.toString(), GestureEvent.PREFIX),
        )
        // Accepting gestures go one way. Everything else, bodies that fail to parse included, is
        // treated as a sent gesture.
        val (accepts, sends) = rows.partition { GestureEvent.parse(it.body)?.accept == true }
        // After projection, the first 50 in comparator order are kept and reversed.
        return projectGestureAcceptances(sends, accepts).sortedWith(ReadGestureInboxComparator()).take(50).asReversed()
    }

    /**
     * The excluded ids bind first and the limit last.
     */
    override fun readPending(limit: Int, excludedConversationIds: Set<String>): List<Message> = query(
        "SELECT * FROM messages WHERE ${PendingMessagesQuery.selection} AND conversation_id NOT IN " +
            "(${placeholders(excludedConversationIds.size)}) ORDER BY created_at, rowid LIMIT ?",
        excludedConversationIds.toTypedArray() + limit.toString(),
    )

    /**
     * Same selection narrowed by PendingMessagesQuery.recallConversation, with a fixed page of 50.
     */
    override fun readPendingRecallTurn(excludedConversationIds: Set<String>): List<Message> = query(
        "SELECT * FROM messages WHERE ${PendingMessagesQuery.selection} AND ${PendingMessagesQuery.recallConversation} " +
            "AND conversation_id NOT IN (${placeholders(excludedConversationIds.size)}) ORDER BY created_at, rowid LIMIT 50",
        excludedConversationIds.toTypedArray(),
    )

    /**
     * The arguments-free forms act on DEFAULT_GENERAL_CONVERSATION_ID.
     */
    override fun readSyncCursor(): Long = readSyncCursor(DEFAULT_GENERAL_CONVERSATION_ID)

    /**
     * 0 when the chat has no stored cursor.
     */
    override fun readSyncCursor(conversationId: String): Long = readableDatabase.rawQuery(
        "SELECT cursor FROM sync_state WHERE conversation_id = ?", arrayOf(conversationId),
    ).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    override fun applyRemotePage(messages: List<RemoteMessage>, nextCursor: Long, ownDeviceId: String) =
        applyRemotePage(DEFAULT_GENERAL_CONVERSATION_ID, messages, nextCursor, ownDeviceId)

    /** Stores a server page and moves the chat's cursor, all or nothing. */
    override fun applyRemotePage(conversationId: String, messages: List<RemoteMessage>, nextCursor: Long, ownDeviceId: String) {
        // The rows and the cursor commit together, so a failure leaves both as they were.
        val db = writableDatabase
        db.beginTransaction()
        try {
            messages.forEach { remote ->
                val own = remote.senderDeviceId == ownDeviceId
                // Server rows are stored as SENT with their sequence, and are wire-verified when
                // they carry a protection scope.
                val inserted = insertRow(
                    Message(
                        remote.clientMessageId, remote.payload, remote.receivedAtMillis, MessageStatus.SENT, remote.senderDeviceId, own,
                        remote.sequence, remote.replyToClientMessageId, conversationId, editOf = remote.editOf, deleteOf = remote.deleteOf,
                    ),
                    remote.protectionScope,
                    remote.protectionScope != null,
                )
                // A duplicate own row is one this device queued, so the server copy confirms it
                // through markSent's PENDING/FAILED guard. Duplicate peer rows are ignored.
                if (!inserted && own) markSent(remote.clientMessageId, remote.sequence)
            }
            db.insertWithOnConflict("sync_state", null, ContentValues().apply {
                put("conversation_id", conversationId)
                // The cursor never moves back. For example, a stored 40 with a page cursor of 35
                // stays at 40.
                put("cursor", maxOf(nextCursor, readSyncCursor(conversationId)))
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun readConversationIds(): Set<String> =
        readableDatabase.rawQuery("SELECT conversation_id FROM conversations", null).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }

    /**
     * REPLACE overwrites every peer field of an already known chat.
     */
    override fun upsertDirectConversations(conversations: List<RemoteDirectConversation>) {
        conversations.forEach { chat ->
            writableDatabase.insertWithOnConflict("conversations", null, ContentValues().apply {
                put("conversation_id", chat.conversationId)
                put("peer_device_id", chat.peer.deviceId)
                put("peer_display_name", chat.peer.displayName)
                put("peer_avatar_id", chat.peer.avatarId)
                put("peer_active", chat.peer.active)
                put("created_at", chat.createdAtMillis)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /** Direct chats with their newest visible message and unread count, newest activity first. */
    fun readDirectConversations(): List<DirectConversation> =
        readableDatabase.rawQuery("SELECT * FROM conversations", null).use { cursor ->
            buildList {
                // Each chat runs a full readTimeline of one message, projected, to find its newest
                // visible message.
                while (cursor.moveToNext()) with(cursor) {
                    val id = text("conversation_id")!!
                    val last = readTimeline(id, 1).lastOrNull()
                    // Unread counts peer timeline rows that are neither read nor seen on another
                    // device.
                    val unread = readableDatabase.rawQuery(
                        "SELECT COUNT(*) FROM messages WHERE $timelineRows AND is_own = 0 AND is_read = 0 AND device_seen = 0",
                        arrayOf(id),
                    ).use { it.moveToFirst(); it.getInt(0) }
                    // A chat with no messages has null last fields. A status is given only when
                    // the newest message is own.
                    add(DirectConversation(
                        id, text("peer_device_id")!!, text("peer_display_name")!!, text("peer_avatar_id"), flag("peer_active"),
                        number("created_at")!!, last?.body, last?.createdAtMillis, last?.senderDeviceId, unread,
                        last?.takeIf { it.isOwn }?.status,
                    ))
                }
            }
        }.sortedWith(ReadDirectConversationsComparator())
}
