package com.welrilio.messenger.data

/** Recovers the draft snapshot after flushing pending draft writes. */
internal suspend fun ChatRepository.flushAndRecoverDraft(conversationId: String): DraftSnapshot {
    // Flush first so recovery also sees draft writes that were still pending.
    draftPersistence.flush()
    return recoverDraftSnapshot(conversationId)
}
