/*
 * Turns reaction events into per-actor like state on their target messages, and derives the
 * actions and timestamps for a new reaction. projectMessageLikes filters the events, groups them
 * by target message and sender device, and uses latestReaction to pick each group's winner. It
 * then copies the winners into every message's likes. reactionIntentTime returns a time strictly
 * after any previous one.
 */
package com.welrilio.messenger.data

internal fun reactionToggleActions(
    target: String,
    previous: MessageLike?,
    kind: ReactionKind,
): List<LikeAction> = buildList {
    // Switching from a liked heart to another kind first emits an unlike of the heart.
    if (
        previous?.liked == true &&
        previous.kind == ReactionKind.HEART &&
        kind != ReactionKind.HEART
    ) {
        add(LikeAction(target, false))
    }
    add(LikeAction(
        target = target,
        liked = previous?.liked != true || previous.kind != kind,
        kind = kind,
    ))
}

internal fun reactionIntentTime(
    now: Long,
    previous: Long?,
    count: Int,
): Long {
    require(count in 1..2)
    // Keeps previous+1 and the later count-1 steps from overflowing; for example now=100 and
    // previous=100 gives 101.
    require(previous == null || previous < Long.MAX_VALUE - count)
    return maxOf(
        now,
        previous?.plus(1) ?: now,
    ).also { require(it <= Long.MAX_VALUE - (count - 1)) }
}

// Server-sequenced events win over their own order; unsequenced ones are then compared by time.
private fun latestReaction(events: List<Message>): Message {
    // Equal times fall back to clientId, so the winner does not depend on input order.
    val byTime = compareBy<Message> { it.createdAtMillis }.thenBy { it.clientId }
    val sequenced = events
        .filter { it.serverSequence != null }
        .maxWithOrNull(compareBy<Message> { it.serverSequence }.then(byTime))
    val unsequenced = events
        .filter { it.serverSequence == null }
        .maxWithOrNull(byTime)
    // The two candidates compete by time alone, so a sequenced event at time 5 loses to an
    // unsequenced one at time 7.
    return listOfNotNull(sequenced, unsequenced).maxWith(byTime)
}

internal fun projectMessageLikes(
    messages: List<Message>,
    events: List<Message>,
): List<Message> {
    val byId = messages.associateBy { it.clientId }
    val likes = LinkedHashMap<String, MutableMap<String, MessageLike>>()
    // Reaction events grouped by (target message, sender device).
    val grouped = LinkedHashMap<Pair<String, String>, MutableList<Message>>()
    for (event in events) {
        val action = LikeAction.parse(event.body) ?: continue
        val target = byId[action.target] ?: continue
        val actor = event.senderDeviceId?.takeIf { it.isNotBlank() } ?: continue
        // Also dropped are edits, deletes, replies, system or cross-conversation events,
        // unauthenticated unsequenced reactions from other devices, and sequenced reactions not
        // after a sequenced target.
        if (event.localProtectionFailed ||
            event.unverifiedLegacy ||
            event.editOf != null ||
            event.deleteOf != null ||
            event.replyToClientMessageId != null ||
            event.systemEvent ||
            target.systemEvent ||
            target.localProtectionFailed ||
            target.deletedForEveryone ||
            (target.serverSequence == null && !target.deviceAuthenticated) ||
            event.conversationId != target.conversationId ||
            (event.serverSequence == null && !event.isOwn && !event.deviceAuthenticated) ||
            (event.serverSequence != null &&
                target.serverSequence != null &&
                event.serverSequence <= target.serverSequence)
        ) continue
        grouped.getOrPut(target.clientId to actor) { ArrayList() }.add(event)
    }
    for ((key, reactions) in grouped) {
        val latest = latestReaction(reactions)
        // Every grouped event already parsed above, so this never throws.
        val action = checkNotNull(LikeAction.parse(latest.body))
        likes.getOrPut(key.first) { LinkedHashMap() }[key.second] = MessageLike(
            key.second,
            latest.isOwn,
            action.liked,
            latest.status,
            latest.clientId,
            action.kind,
        )
    }
    // Each message's likes are replaced, including with an empty list, and unlikes stay in the
    // list as liked=false.
    return messages.map { message ->
        message.copy(likes = likes[message.clientId]?.values?.sortedBy { it.actor } ?: emptyList())
    }
}
