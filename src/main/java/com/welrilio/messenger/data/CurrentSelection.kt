package com.welrilio.messenger.data

private suspend fun currentSelection(
    messages: List<Message>,
    repository: ChatRepository
): List<Message> {
    // Accepts 1 to 100 messages from one conversation; first() below relies on this.
    require(messages.size in 1..100 && messages.map { it.conversationId }.distinct().size == 1)
    check(repository.canSynchronize())
    val ids = messages.mapTo(linkedSetOf()) { it.clientId }
    val current = repository.database.readSelectedMessages(
        messages.first().conversationId,
        ids
    ).selectedMessages(ids)
    // Equal createdAtMillis values are ordered by clientId.
    return current.sortedWith(compareBy<Message> { it.createdAtMillis }.thenBy { it.clientId })
}
