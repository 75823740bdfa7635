/*
 * Sends text shared from another app into the chosen conversation, then requests that conversation
 * so the chat root opens it.
 */
package com.welrilio.messenger

class AcceptSharedTextLambda(
    private val activity: MainActivity,
    private val sharedText: String
) {
    /**
     * Always returns true unless a call throws.
     */
    suspend fun invoke(conversationId: String): Boolean {
        activity.chatViewModel.acceptSharedText(conversationId, sharedText)
        activity.requestedConversationId = conversationId
        return true
    }
}
