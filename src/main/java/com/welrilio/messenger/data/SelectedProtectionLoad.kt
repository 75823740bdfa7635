package com.welrilio.messenger.data

/** Loads the protection state for the selected conversation request. */
internal suspend fun ChatRepository.loadSelectedProtectionStep(conversationId: String, request: Long) {
    // The conversation id and request number pass through unchanged.
    loadSelectedProtection(conversationId, request)
}
