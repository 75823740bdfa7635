/*
 * Finds the stored message that a deletion targets, looked up within the same conversation, and
 * queues it as a sent deletion.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.Message

internal class SendDeletionAction(
    private val transport: SocialMessageTransport,
    private val message: Message
) {
    suspend fun run() {
        // A message with no deleteOf target returns without doing anything.
        val targetId = message.deleteOf ?: return
        transport.database.storedMessage(targetId, message.conversationId)
            ?.let { transport.photos.queueSentDeletion(it) }
    }
}
