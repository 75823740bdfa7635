package com.welrilio.messenger.media

/**
 * One photo of the batch being prepared for sending, with its caption and view-once choice.
 */
data class PhotoDraftItem(
    val photo: Photo,
    val caption: String = "",
    val viewOnce: Boolean = false,
)

/**
 * Queues the photos in order and reports each one queued; it stops at the first photo that is not
 * queued, so no later photo overtakes it.
 */
suspend fun queuePhotoBatch(
    items: List<PhotoDraftItem>,
    enqueue: suspend (PhotoDraftItem) -> Boolean,
    onQueued: (PhotoDraftItem) -> Unit,
) {
    for (item in items) {
        if (!enqueue(item)) return
        onQueued(item)
    }
}
