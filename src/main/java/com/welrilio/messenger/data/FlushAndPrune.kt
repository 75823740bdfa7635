package com.welrilio.messenger.data

import kotlinx.coroutines.withContext

internal suspend fun ChatRepository.flushAndPrune(
    sourceDraft: DraftSnapshot,
    conversationId: String
) {
    // Pending drafts are flushed before the consumed draft is cleared and pruned.
    flushDrafts()
    withContext(ioDispatcher) {
        draftStore.clearConsumed(sourceDraft, conversationId)
        pruneConsumedDrafts(database, conversationId, draftStore.confirmedRevision(conversationId))
    }
}
