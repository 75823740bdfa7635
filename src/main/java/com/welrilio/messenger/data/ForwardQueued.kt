package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.ProtectedAttachment
import java.util.UUID

internal fun ChatRepository.forwardQueued(source: Message, target: String): Boolean {
    check(canSynchronize())
    val identity = requireNotNull(database.socialValue("identity"))
    val files = PhotoFiles(applicationContext, identity)
    findForwardableMessage(source)
    MessageDeliveryPolicy.requireSendable(
        source.body,
        database.socialConversation(target)?.isSelf == true
    )
    var reservation: ProtectedAttachment? = null
    try {
        val attachment = ProtectedAttachment.from(source)
        val content = if (attachment != null) {
            if (!files.exists(attachment)) {
                throw IllegalStateException(uiText(R.string.copy_dea43e0f8be9, "Сначала дождись загрузки вложения").toString())
            }
            files.forwarded(attachment, target).also { reservation = it }.body()
        } else {
            // An already forwarded body is unwrapped, and mention markup is reduced to its text,
            // so the new forward is not wrapped twice.
            ForwardedContent.unwrap(source.body).let { MentionText.parse(it)?.text ?: it }
        }
        val forwardedBody = ForwardedContent(content).body()
        // Rejects bodies over 4000 characters, or ones that don't parse back as forwarded content.
        if (forwardedBody.length > 4000 || ForwardedContent.parse(forwardedBody) == null) {
            throw IllegalStateException(uiText(R.string.copy_12dbb3027953, "Сообщение слишком длинное для пересылки").toString())
        }
        // Reusing the reservation's message id ties the stored attachment copy to the queued
        // message. Otherwise a fresh random id is used.
        val clientId = reservation?.messageId ?: UUID.randomUUID().toString()
        val writableDatabase = database.writableDatabase
        writableDatabase.beginTransaction()
        try {
            // Re-check the source, the identity and the target inside the transaction.
            findForwardableMessage(source)
            // The identity is read again so the message is not queued under a different account
            // than the one whose files were copied.
            check(canSynchronize() && database.socialValue("identity") == identity)
            val conversation = database.socialConversation(target)
            check(
                conversation?.canSend == true &&
                    !conversation.hidden &&
                    !conversation.closed &&
                    !conversation.locallyDeleted &&
                    !hasPendingRightsChange(conversation) &&
                    database.protectionRequired(target) &&
                    database.socialValue("e2ee-scope:$target") != null
            ) {
                uiText(R.string.copy_caffc158306a, "Дождись настройки защиты выбранного чата")
            }
            // Forwarding an attachment requires the "media-supported" flag to equal "1".
            check(reservation == null || database.socialValue("media-supported") == "1")
            check(
                insertWithDeliveryPolicy(
                    database,
                    Message(
                        clientId = clientId,
                        body = forwardedBody,
                        time = System.currentTimeMillis(),
                        status = MessageStatus.PENDING,
                        contactId = identity,
                        conversationId = target,
                        deliveryRevision = sendRevision(conversation)
                    ),
                    conversation.isSelf
                )
            )
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
    } catch (error: Throwable) {
        // Drop the forwarded attachment copy when queuing fails.
        reservation?.let(files::remove)
        // The original error is rethrown after cleanup, including any failure from the
        // transaction.
        throw error
    }
    return true
}

private fun ChatRepository.findForwardableMessage(message: Message): Message {
    val current = database.readSelectedMessages(
        message.conversationId,
        setOf(message.clientId)
    ).singleOrNull()
    // A changed body means the message was edited since it was picked, so forwarding is refused.
    if (
        current == null ||
        current.body != message.body ||
        !ForwardedContent.canForward(current)
    ) {
        throw IllegalStateException(
            uiText(R.string.copy_a77ccc193dcc, "Это сообщение уже нельзя переслать").toString()
        )
    }
    return current
}
