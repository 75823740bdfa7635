package com.welrilio.messenger.data

/** Re-checks identity and send rights inside one transaction, then inserts a deletion revision per original. */
internal suspend fun ChatRepository.deleteForEveryoneInserted(conversation: String, ids: LinkedHashSet<String>): Boolean {
    check(canSynchronize())
    val startingIdentity = database.socialValue("identity")
    val writable = database.writableDatabase
    writable.beginTransaction()
    try {
        // Identity and sync state can change before the transaction opens, so both are checked
        // again; a switched identity aborts.
        check(canSynchronize() && database.socialValue("identity") == startingIdentity)
        val latest = database.socialConversation(conversation)
        check(latest != null && latest.canSend && !hasPendingRightsChange(latest))
        val current = database.readSelectedMessages(conversation, ids)
        check(current.size == ids.size && current.all(::canRecall))
        current.sortedWith(compareBy<Message> { it.createdAtMillis }.thenBy { it.clientId }).forEach { original ->
            val removed = requireNotNull(messageFactory.create("Сообщение удалено", null, conversation))
            // The deletion sorts after its original: original 5000 gives 5001 or later. Overflow
            // throws and rolls everything back.
            val changed = removed.copy(
                id = null,
                createdAtMillis = maxOf(
                    removed.createdAtMillis, Math.addExact(original.createdAtMillis, 1),
                ),
                revision = sendRevision(latest), clientId = original.clientId,
            )
            // A failed insert throws before setTransactionSuccessful, so partial deletions are
            // never kept.
            check(database.insertIfAbsent(changed))
        }
        writable.setTransactionSuccessful()
    } finally {
        writable.endTransaction()
    }
    return true
}
