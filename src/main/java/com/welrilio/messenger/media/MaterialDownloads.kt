/*
 * Requests a download of a received attachment on the IO dispatcher and returns true at once if
 * the file already exists. Otherwise it checks the attachment and its received state against the
 * owner's database, marks it for retry and asks SyncScheduler for an immediate sync, then returns
 * false. Any failed check throws IllegalStateException.
 */
package com.welrilio.messenger.media

import android.content.Context
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.SyncScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestMaterialDownload(
    context: Context,
    owner: String,
    attachment: ProtectedAttachment
): Boolean = withContext(Dispatchers.IO) {
    check(DeviceIdentity(context).id == owner && !AccountStorage.loggingOut(context))
    val files = PhotoFiles(context, owner)
    if (files.exists(attachment)) return@withContext true
    MessageDatabase(context, owner).use { database ->
    val message = database.readSelectedMessages(
        attachment.conversationId,
        setOf(attachment.messageId)
    ).singleOrNull()
    val entry = message?.let(ProtectedAttachment::from)
        val playlist = entry as? PlaylistAttachment
    // The attachment must equal the message's own attachment, or be a Music child of that
    // message's playlist whose playlist file is already present.
    check(entry == attachment || playlist != null && attachment is Music &&
            files.exists(playlist) && PlaylistFiles(context, owner)
                .children(playlist).any { it == attachment })
    check(message != null && !attachment.viewOnce && !message.isOwn && !files.downloadRemoved(attachment))
    check(socialValue(database, "media-received:${attachment.id}") !in
            setOf("unavailable", "invalid", "discarded"))
        check(database.retryAttachment(attachment.messageId, attachment.conversationId))
        SyncScheduler.requestImmediate(context)
        false
    }
}
