package com.welrilio.messenger.data

/** Queues the reaction toggle operations for a message as outgoing messages. */
internal fun ChatRepository.insertToggledLike(
    original: Message,
    target: ReactionKind,
): Boolean {
    val writable = database.writableDatabase
    // Every early return skips setTransactionSuccessful, so endTransaction rolls back and nothing
    // is written.
    writable.beginTransaction()
    try {
        val chat = database.socialConversation(original.conversationId)
            ?: return false
        if (!chat.canSend
            || hasPendingRightsChange(chat, database.socialOperations())
            || !database.protectionRequired(chat.conversationId)
        ) return false
        val current = database.readSelectedMessages(
            chat.conversationId,
            setOf(original.clientId),
        ).singleOrNull() ?: return false
        // A message without a server sequence can be reacted to only if its device is
        // authenticated.
        if (current.deletedForEveryone ||
            current.systemEvent ||
            current.localProtectionFailed ||
            current.unverifiedLegacy ||
            (current.serverSequence == null &&
                !current.deviceAuthenticated)
        ) return false
        // Only the user's own existing reaction counts as the previous one.
        val previous = current.likes.firstOrNull { it.own }
        val actions = reactionToggleActions(current.clientId, previous, target)
        val previousAt = previous?.eventId?.let {
            database.storedMessage(it, chat.conversationId)?.createdAtMillis
        }
        val firstAt = database.nextOutgoingTime(
            chat.conversationId,
            reactionIntentTime(System.currentTimeMillis(), previousAt, actions.size),
        )
        // Actions get consecutive millisecond timestamps starting at firstAt, e.g. 5000 and 5001
        // for two actions, which keeps their order.
        actions.forEachIndexed { offset, action ->
            val operation = messageFactory.create(action.body(), conversationId = chat.conversationId)!!
            val outgoing = operation.copy(
                null,
                sentAtMillis = firstAt + offset,
                senderDeviceId = requireNotNull(database.socialValue("identity")),
                senderConversationEpoch = sendRevision(chat),
            )
            // A duplicate insert throws here, and the whole toggle rolls back.
            check(database.insertIfAbsent(outgoing))
        }
        writable.setTransactionSuccessful()
    } finally {
        writable.endTransaction()
    }
    return true
}
