package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.ProtectedAttachment

// Re-sends a failed outgoing message; protected attachments are re-sent as a fresh copy under a new id.
internal fun ChatRepository.retryMessageBlock(message: Message) {
    // A failed edit is retried under the id of the message it edits; otherwise the message's own
    // client id is used.
    val originalId = (if (message.editStatus == MessageStatus.FAILED) message.editMessageId else null)
        ?: message.clientId
    // No matching failed outgoing row means there is nothing to retry.
    val current = database.failedOutgoing(originalId, message.conversationId) ?: return
    check(!current.localProtectionFailed && !current.unverifiedLegacy)
    val localDeviceId = database.socialValue("identity")
    check(current.senderDeviceId == null || current.senderDeviceId == localDeviceId)
    val currentConversation = database.socialConversation(current.conversationId)
    check(!database.socialEnabled() || currentConversation != null && currentConversation.canSend && !hasPendingRightsChange(currentConversation, database.socialOperations()))
    val sendRevision = sendRevision(currentConversation)
    // A row that already has a server sequence reached the server, so it is only marked sent and
    // not sent again.
    if (current.serverSequence != null) {
        database.markSent(current.clientId, current.serverSequence)
        return
    }
    // When the fresh retry is deferred for this revision, nothing else happens now.
    if (database.deferFreshRetry(originalId, sendRevision)) return
    val deviceRoute = database.deliveryRoute(current)
    if (retryUsesDeviceRoute(
            isSelf = currentConversation?.isSelf == true,
            hasDeviceContext = database.deviceMessageContext(current.clientId) != null,
            deviceRoute = deviceRoute,
        )
    ) {
        database.retryFailed(current.clientId, current.sendRevision)
        return
    }
    if (currentConversation?.isGroup == true && database.groupEncryptionRequired(currentConversation.conversationId)) {
        check(groupEncryption?.canRetry(current) == true) {
            uiText(
                R.string.copy_22a36e797f78,
                "Состав группы изменился. Подтверди повторную отправку",
            )
        }
    } else if (currentConversation != null && database.directEncryptionRequired(currentConversation.conversationId)) {
        check(directEncryption?.status(currentConversation.conversationId)?.ready == true)
    }
    val protectedAttachment = ProtectedAttachment.from(current)
    check(protectedAttachment == null || database.protectionRequired(current.conversationId))
    val protectedReceipt = when {
        // Receipt recovery is skipped without a protected attachment when the chat is a group or
        // its send revision is unchanged.
        protectedAttachment == null && (currentConversation?.isGroup == true || current.sendRevision == sendRevision) -> null
        !database.protectionRequired(current.conversationId) -> null
        currentConversation?.isGroup == true -> requireNotNull(groupEncryption).recoveredReceipt(current)
        else -> requireNotNull(directEncryption).recoveredReceipt(current, true)
    }
    if (protectedReceipt != null) {
        database.markSent(current.clientId, checkNotNull(protectedReceipt.sequence))
    } else if (protectedAttachment != null && current.serverSequence == null) {
        val files = PhotoFiles(database.applicationContext, protectedAttachment.sender)
        val freshAttachment = files.renewed(protectedAttachment)
        // The new copy, its group audience, its delivery route and the removal of the old row
        // commit together. On any failure the renewed attachment files are removed and the error
        // is rethrown.
        database.writableDatabase.beginTransaction()
        try {
            val freshMessage = current.copy(
                clientId = freshAttachment.messageId,
                body = if (ForwardedContent.parse(current.body) == null) freshAttachment.body()
                else ForwardedContent(freshAttachment.body()).body(),
                status = MessageStatus.PENDING,
                sendRevision = if (currentConversation?.isGroup == true) {
                    current.sendRevision
                } else {
                    sendRevision
                },
            )
            // An existing row with the fresh id fails the check and rolls back the whole
            // transaction.
            check(database.insertIfAbsent(freshMessage))
            if (currentConversation?.isGroup == true) {
                requireNotNull(groupEncryption).bindRetryAudience(current, freshMessage)
            }
            deviceRoute?.let { database.rememberDeliveryRoute(freshMessage, it) }
            database.deleteLocally(current.clientId)
            database.writableDatabase.setTransactionSuccessful()
        } catch (error: Exception) {
            files.remove(freshAttachment)
            throw error
        } finally {
            database.writableDatabase.endTransaction()
        }
    } else {
        val retryRevision = if (currentConversation?.isGroup == true) {
            current.sendRevision
        } else {
            sendRevision
        }
        database.retryFailed(current.clientId, retryRevision)
    }
}
