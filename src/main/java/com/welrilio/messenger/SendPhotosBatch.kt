/*
 * Queues the selected photos in the view model scope and removes each from the photo batch as it
 * is queued. Photos that could not be queued stay in the batch, and an error message is shown.
 * Afterwards the busy flag is cleared, media advances once the batch is empty, and a sync runs if
 * anything was queued.
 */
package com.welrilio.messenger

import androidx.lifecycle.viewModelScope
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PhotoDraftItem
import com.welrilio.messenger.media.queuePhotoBatch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun ChatViewModel.sendPhotosBatch(
    selected: List<PhotoDraftItem>,
    reply: String?,
    revision: Long,
) {
    viewModelScope.launch {
        // Only the first photo queued gets the reply; if the first enqueue fails, the next photo
        // still carries it.
        var inserted = 0
        try {
            queuePhotoBatch(
                items = selected,
                enqueue = { item ->
                    repository.enqueuePhoto(
                        photo = item.photo,
                        caption = item.caption,
                        reply = if (inserted == 0) reply else null,
                        viewOnce = item.viewOnce,
                    )
                },
                onQueued = { item ->
                    inserted += 1
                    _photoBatch.value = _photoBatch.value.remove(item.photo.messageId)
                    if (replyRevision == revision) {
                        // The reply is dropped only if it has not changed since this batch
                        // started.
                        cancelReply()
                    }
                    photoDrawing.clear()
                },
            )
            // Leftover items mean some photos were never queued.
            if (_photoBatch.value.items.isNotEmpty()) {
                _photoError.value = uiText(
                    R.string.copy_55ef68a9d913,
                    "Не все фото попали в очередь. Неотправленные остались здесь — попробуй ещё раз.",
                )
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of showing an error.
            throw cancellation
        } catch (error: Exception) {
            _photoError.value = uiText(
                R.string.copy_55ef68a9d913,
                "Не все фото попали в очередь. Неотправленные остались здесь — попробуй ещё раз.",
            )
        } finally {
            // Runs on success, failure and cancellation alike.
            _photoBusy.value = false
        }
        if (_photoBatch.value.items.isEmpty()) {
            advanceMedia()
        }
        // A sync is needed only if at least one photo was queued.
        if (inserted > 0) {
            repository.syncNow(true)
        }
    }
}
