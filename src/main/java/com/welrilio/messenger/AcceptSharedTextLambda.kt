package com.welrilio.messenger

class AcceptSharedTextLambda(
    private val activity: MainActivity,
    private val sharedText: String?
) {
    /**
     * sharedText may be null; always returns true unless a call throws.
     */
    suspend fun invoke(conversationId: String): Boolean {
        activity.chatViewModel.acceptSharedText(conversationId, sharedText)
        activity.setRequestedConversationId(conversationId)
        return true
    }
}
