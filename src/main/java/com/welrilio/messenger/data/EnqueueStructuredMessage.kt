package com.welrilio.messenger.data

import kotlinx.coroutines.withContext

internal suspend fun ChatRepository.enqueueStructuredMessage(
    id: String,
    body: String,
    sender: String,
    reply: String,
    chatId: String?
): Boolean {
    val preview = Message(
        id = id,
        text = body,
        timestamp = System.currentTimeMillis(),
        status = MessageStatus.PENDING,
        senderId = sender,
        peerId = reply,
        chatId = chatId
    )
    // The pending preview is shown before the IO write, and each failure path below withdraws it
    // again.
    present(preview)
    val queued = try {
        withContext(ioDispatcher) { enqueueResult(sender, chatId, body, preview) }
    } catch (exception: Exception) {
        withdrawPreview(id)
        // Rethrown after the withdrawal so the caller still sees the failure.
        throw exception
    }
    if (!queued) {
        withdrawPreview(id)
        return false
    }
    // A sync is requested only once the message is durably queued.
    afterDurableMessageQueued(onSyncRequested) { syncAfterQueued() }
    return queued
}
