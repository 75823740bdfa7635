package com.welrilio.messenger.data

import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.media.VkTrack
import com.welrilio.messenger.network.StructuredContent

suspend fun ChatRepository.enqueueStructuredResult(
    sender: String,
    chatId: String,
    body: String,
    preview: Message,
): Boolean {
    // Failed checks throw IllegalStateException to the caller. False comes only from the insert.
    check(socialValue(database, "identity") == sender)
    val value = socialConversation(database, chatId)
    check(value?.canSend == true)
    check(!hasPendingRightsChange(value))
    check(protectionRequired(database, chatId))
    check(socialValue(database, "e2ee-scope:" + chatId) != null)
    check(
        (StructuredContent.isStructured(body) || VkTrack.parse(body) != null) &&
            body.length <= 4000,
    )
    check(!body.startsWith("shumim-gesture-v1:"))
    // Media support matters only when the body parses as a protected attachment.
    check(
        ProtectedAttachment.parse(body) == null ||
            socialValue(database, "media-supported") == "1",
    )
    // The preview's own position is replaced by the conversation's send revision.
    return insertWithDeliveryPolicy(
        database,
        preview.copy(position = sendRevision(value)),
        value?.isSelf == true,
    )
}
