package com.welrilio.messenger.data

/**
 * One marker row per chat and draft token; its value is the consumed revision.
 */
private fun draftConsumptionKey(chat: String, token: String): String = "draft-consumed:$chat:$token"

private fun MessageDatabase.insertDraftIfAbsent(messages: List<Message>, snapshot: DraftSnapshot): Boolean {
    require(messages.isNotEmpty() && messages.map(Message::clientId).distinct().size == messages.size)
    require(snapshot.revision > 0L)
    require(messages.all { it.isOwn && it.status == MessageStatus.PENDING && it.body.length <= 4000 })
    require(messages.all { it.conversationId == snapshot.conversationId })
    require(messages.all { it.senderDeviceId == null || it.senderDeviceId == snapshot.owner })
    check(socialValue("identity") in setOf(null, snapshot.owner))
    val key = draftConsumptionKey(snapshot.conversationId, snapshot.token)
    val database = writableDatabase
    database.beginTransaction()
    return try {
        // Re-read inside the transaction so a marker written after the caller's check still stops
        // a second insert.
        if (socialValue(key) != null) return false
        // Consecutive timestamps keep the messages in enqueue order.
        val base = nextOutgoingTime(snapshot.conversationId, messages.first().createdAtMillis)
        // Message rows and the idempotency marker commit together.
        messages.forEachIndexed { index, message ->
            if (!insertIfAbsent(message.copy(createdAtMillis = base + index, senderDeviceId = snapshot.owner))) return false
        }
        putSocialValue(key, snapshot.revision.toString())
        database.setTransactionSuccessful()
        true
    } finally {
        // Any early return or exception comes before setTransactionSuccessful, so all inserted rows
        // and the marker roll back.
        database.endTransaction()
    }
}

fun DraftStore.enqueueSnapshot(
    database: MessageDatabase,
    message: Message,
    snapshot: DraftSnapshot
): DraftQueueResult = enqueueSnapshot(database, listOf(message), snapshot)

fun DraftStore.enqueueSnapshot(
    database: MessageDatabase,
    messages: List<Message>,
    snapshot: DraftSnapshot
): DraftQueueResult = withSnapshotLock {
    val chat = snapshot.conversationId
    // A hit in the database alone is copied into the store's record.
    if (wasConsumed(snapshot, chat) || database.isDraftConsumed(chat, snapshot)) {
        rememberConsumed(snapshot, chat)
        DraftQueueResult.ALREADY_QUEUED
    } else {
        confirmThrough(snapshot, chat)
        if (database.insertDraftIfAbsent(messages, snapshot)) {
            // Remember the consumption only after the database commit.
            rememberConsumed(snapshot, chat)
            DraftQueueResult.INSERTED
        } else {
            DraftQueueResult.NOT_INSERTED
        }
    }
}

fun MessageDatabase.isDraftConsumed(chat: String, snapshot: DraftSnapshot): Boolean =
    snapshot.revision > 0L && socialValue(draftConsumptionKey(chat, snapshot.token)) == snapshot.revision.toString()

fun MessageDatabase.pruneConsumedDrafts(chat: String, confirmedRevision: Long) {
    // Non-positive revisions confirm nothing, so no marker is deleted.
    if (confirmedRevision <= 0L) return
    // Match the chat's key prefix and compare the stored revisions numerically.
    val prefix = "draft-consumed:$chat:"
    // substr avoids LIKE, where _ or % in a chat id would act as wildcards; the CAST keeps "9"
    // below "10".
    writableDatabase.delete(
        "social_metadata",
        "substr(key, 1, ?) = ? AND CAST(value AS INTEGER) < ?",
        arrayOf(prefix.length.toString(), prefix, confirmedRevision.toString())
    )
}

fun DraftStore.readRecoverableSnapshot(database: MessageDatabase, chat: String): DraftSnapshot =
    withSnapshotLock {
        val persisted = readSnapshot(chat)
        // A snapshot that is already marked as consumed is never reopened.
        if (wasConsumed(persisted, chat) || database.isDraftConsumed(chat, persisted)) {
            rememberConsumed(persisted, chat)
            // Cleanup failures must not block draft recovery.
            runCatching {
                clearConsumed(persisted, chat)
                database.pruneConsumedDrafts(chat, confirmedRevision(chat))
            }
            // Only a newer revision, i.e. a newer user edit, survives the clear.
            readSnapshot(chat).takeIf { it.revision > persisted.revision } ?: emptySnapshot(chat)
        } else {
            runCatching { database.pruneConsumedDrafts(chat, confirmedRevision(chat)) }
            persisted
        }
    }
