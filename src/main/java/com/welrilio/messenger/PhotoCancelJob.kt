/*
 * Discards the unsent attachment of each given draft item through the repository, in list order.
 */
package com.welrilio.messenger

import com.welrilio.messenger.media.PhotoDraftItem

internal class PhotoCancelJob(
    private val old: List<PhotoDraftItem>,
    private val model: ChatViewModel,
) {
    suspend fun run() {
        for (item in old) {
            model.repository.discardUnsentAttachment(item.photo)
        }
    }
}
