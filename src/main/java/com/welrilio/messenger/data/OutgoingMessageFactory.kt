/*
 * Builds pending outgoing messages using injected id and clock functions, either as one trimmed
 * message or as several parts cut by OutgoingTextParts.
 */
package com.welrilio.messenger.data

import java.util.UUID

class OutgoingMessageFactory(
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val now: () -> Long = System::currentTimeMillis,
) {
    fun create(
        rawBody: String,
        replyToClientMessageId: String? = null,
        conversationId: String = "11111111-1111-4111-8111-111111111111",
    ): Message? {
        val body = MentionText.fromBody(rawBody).trimmed().body()
        // Null means nothing is left to send after trimming, for example a body of only spaces.
        if (body.isEmpty()) return null
        return Message(
            clientId = newId(),
            body = body,
            createdAtMillis = now(),
            status = MessageStatus.PENDING,
            replyToClientMessageId = replyToClientMessageId,
            conversationId = conversationId,
        )
    }
    internal fun createParts(
        rawBody: String,
        replyToClientMessageId: String? = null,
        conversationId: String = "11111111-1111-4111-8111-111111111111",
    ): List<Message> {
        val createdAt = now()
        // All parts share one clock reading offset by index, so they keep their order by creation
        // time: at 1000, three parts get 1000, 1001 and 1002. Only the first part carries the
        // reply reference.
        return OutgoingTextParts.split(rawBody).mapIndexed { index, body ->
            Message(
                clientId = newId(),
                body = body,
                createdAtMillis = createdAt + index,
                status = MessageStatus.PENDING,
                replyToClientMessageId = if (index == 0) replyToClientMessageId else null,
                conversationId = conversationId,
            )
        }
    }
}
