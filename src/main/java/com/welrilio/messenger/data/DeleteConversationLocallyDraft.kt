package com.welrilio.messenger.data

/**
 * Deletes only locally and also hands draftStore to the database call.
 */
private suspend fun ChatRepository.deleteConversationLocallyDraft(
    conversationId: String
) = database.deleteConversationLocally(conversationId, draftStore)
