package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.media.PhotoFiles

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

suspend fun ChatRepository.enqueuePhoto(
    photo: Photo,
    caption: String,
    viewOnce: Boolean,
    reply: String = "",
): Boolean {
    try {
        // A delivery policy rejection ends the call here, before any preview appears, so nothing
        // needs withdrawing.
        withContext(ioDispatcher) { enqueuePhotoPrepare(photo, caption, viewOnce) } as MessageDeliveryPolicy.Surface
    } catch (rejected: MessageDeliveryRejected) {
        _draftSaveError.value = rejected.userMessage()
        return false
    }
    // The preview shows at once. If durable queueing below fails, it is withdrawn at the end.
    present(
        Message(
            id = photo.messageId,
            text = photo.copy(caption = caption.trim(), viewOnce = viewOnce).body(),
            time = System.currentTimeMillis(),
            status = MessageStatus.PENDING,
            sender = photo.sender,
            reply = reply,
            conversationId = photo.conversationId,
        ),
    )
    var queued = false
    var prepared = photo
    try {
        queued = withContext(ioDispatcher) {
            // Any failed check falls into the generic catch, which keeps the photo in the send
            // window.
            check(socialValue(database, "identity") == photo.sender)
            check(socialValue(database, "media-supported") == "1")
            val value = socialConversation(database, photo.conversationId)
            check(value?.canSend == true)
            check(!hasPendingRightsChange(value))
            check(protectionRequired(database, photo.conversationId))
            // The 2000-character limit counts the caption before trimming.
            check(
                Photo.parse(photo.copy(caption = caption.trim()).body()) != null &&
                    caption.length <= 2000,
            )
            check(
                socialValue(database, "e2ee-scope:" + photo.conversationId) !=
                    null,
            )
            // This may return a copy with a different id, and prepared tracks it for the cleanup
            // below.
            prepared = PhotoFiles(database.applicationContext, photo.sender).withViewOnce(photo, viewOnce)
            insertWithDeliveryPolicy(
                database,
                Message(
                    id = photo.messageId,
                    text = prepared.copy(caption = caption.trim()).body(),
                    time = System.currentTimeMillis(),
                    status = MessageStatus.PENDING,
                    sender = photo.sender,
                    reply = reply,
                    conversationId = photo.conversationId,
                    position = sendRevision(value),
                ),
                value?.isSelf == true,
            )
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation is not reported as a queue failure.
        throw cancelled
    } catch (_: Exception) {
        _draftSaveError.value =
            uiText(
                R.string.copy_bb16dc349b75,
                "Не удалось поставить фото в очередь. Оно осталось в окне отправки.",
            )
    }
    // Drop whichever photo copy the stored message does not reference.
    if (prepared.id != photo.id) {
        try {
            discardPhoto(if (queued) photo else prepared)
        } catch (_: Exception) {
        }
    }
    if (!queued) {
        withdrawPreview(photo.messageId)
    } else {
        // Sync and reload run only after the message is stored.
        afterDurableMessageQueued(onSyncRequested) { loadCurrentHistory() }
    }
    return queued
}
