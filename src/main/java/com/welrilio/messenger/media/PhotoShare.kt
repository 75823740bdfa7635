/*
 * Prepares a stored photo for sharing through a FileProvider content URI, downloading it first
 * when no local file exists. The owner id is read once, and validatePhotoShare runs before the
 * download, after it and after the copy, so a changed identity, a logout or a removed message at
 * any of those points aborts the share. If any exception escapes, the exported file is deleted
 * when one was created, and the error is rethrown.
 */
package com.welrilio.messenger.media

import android.content.Context
import androidx.core.content.FileProvider
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.network.DeviceIdentity
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

suspend fun preparePhotoShare(context: Context, photo: Photo): PreparedPhotoShare {
    // View-once photos are rejected before any identity lookup or IO.
    require(!photo.viewOnce) { "A view-once photo cannot be shared" }
    val appContext = context.applicationContext
    val owner = DeviceIdentity(appContext).id
    var outbound: File? = null
    return try {
        withContext(Dispatchers.IO) {
            validatePhotoShare(appContext, owner, photo)
            val store = PhotoFiles(appContext, owner)
            if (!store.exists(photo)) {
                requestMaterialDownload(appContext, owner, photo)
                try {
                    withTimeout(120_000L) {
                        // Every emission re-checks the identity and logout state, and a failing
                        // check throws IllegalStateException, which ends the wait early. first
                        // returns as soon as the file exists.
                        PhotoFiles.updates.first {
                            check(
                                DeviceIdentity(appContext).id == owner &&
                                    !AccountStorage.loggingOut(appContext)
                            )
                            store.exists(photo)
                        }
                    }
                } catch (error: TimeoutCancellationException) {
                    // The timeout is rethrown as an IOException that keeps the timeout as its
                    // cause.
                    throw IOException("Photo download is still pending", error)
                }
            }
            validatePhotoShare(appContext, owner, photo)
            val directory = File(appContext.cacheDir, "photo-shares")
            check(directory.isDirectory || directory.mkdirs())
            // The cutoff is 24 × 60 × 60 × 1000 = 86,400,000 ms ago, so each call deletes share
            // files in this folder that are older than a day.
            val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L
            directory.listFiles()
                ?.filter { it.isFile && it.lastModified() < cutoff }
                ?.forEach(File::delete)

            // Write the plaintext to a single temporary file and wipe the buffer afterwards.
            val bytes = store.exportBytes(photo)
            // Any MIME type other than image/png gets a .jpg name.
            val extension = if (photo.mime == "image/png") ".png" else ".jpg"
            val exported = File(directory, "${UUID.randomUUID()}$extension")
            // outbound is set before the write, so a failed or partial write is still deleted by
            // the outer catch.
            outbound = exported
            try {
                exported.outputStream().use { it.write(bytes) }
            } finally {
                bytes.fill(0)
            }
            // Rechecking ensures a logout or deletion during the final copy
            // removes the just-created plaintext instead of leaving it cached.
            validatePhotoShare(appContext, owner, photo)
            val uri = FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                exported,
            )
            PreparedPhotoShare(exported, uri, photo.mime, owner)
        }
    } catch (error: Exception) {
        outbound?.delete()
        throw error
    }
}

private fun validatePhotoShare(context: Context, owner: String, photo: Photo) {
    // A fresh DeviceIdentity read must still match the captured owner.
    check(DeviceIdentity(context).id == owner && !AccountStorage.loggingOut(context))
    MessageDatabase(context, owner).use { database ->
        val message = database
            .readSelectedMessages(photo.conversationId, setOf(photo.messageId))
            .singleOrNull()
        // The message must exist exactly once, must not be deleted or flagged, and must still
        // produce a Photo equal to the one passed in.
        if (
            message == null ||
            message.deletedForEveryone ||
            message.localProtectionFailed ||
            message.unverifiedLegacy ||
            Photo.from(message) != photo
        ) throw IllegalStateException("Photo is no longer available")
    }
}
