package com.welrilio.messenger.data

internal suspend fun ChatRepository.enqueueQueuedParts(
    conversationId: String,
    parts: List<Message>,
    sourceDraft: DraftSnapshot,
    social: SocialConversation
): DraftQueueResult {
    draftPersistence.flush()
    // This throws if a draft revision for this conversation is still unsaved after the flush.
    check(draftPersistence.latest(conversationId) == null) { "Draft revision is not saved" }
    return enqueueSnapshot(
        draftStore,
        database,
        parts.map {
            // Each part gets its own sendRevision(social) call.
            it.copy(sendRevision = sendRevision(social))
        },
        sourceDraft
    )
}
