/*
 * Exports a protected video clip and returns a content Uri, either as a temporary file in the app
 * cache for sharing or as an entry in the device's shared video collection. exportVideo reads the
 * encrypted bytes and turns them into playable bytes for the chosen quality. It writes them out,
 * then calls validate before and after writing to confirm that the same account is active and that
 * the message still holds this clip. On any exception, the partly written file or media entry is
 * removed before the exception is rethrown. videoShareIntent wraps a returned Uri in a send intent
 * that grants read access.
 */
package com.welrilio.messenger.media

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun Context.exportVideo(video: VideoClip, quality: String, share: Boolean): Uri {
    val app = applicationContext
    // The owner id is read once up front, so that each later validate call can detect an account
    // switch during the export by comparing it with the current id.
    val owner = DeviceIdentity(app).id
    // These are set as soon as a target exists so the catch block knows what to remove; they stay
    // null if the failure happens before anything was created.
    var pendingFile: File? = null
    var pendingUri: Uri? = null
    try {
        return withContext(Dispatchers.IO) {
            validate(app, owner, video)
            val encrypted = PhotoFiles(app, owner).bytes(video)
            val playable = video.playbackBytes(
                NetworkConfig.fromBuild().encryptionServerId,
                encrypted,
                quality
            )
            try {
                if (share) {
                    val root = File(app.cacheDir, "video-shares").apply {
                        // Throws IllegalStateException when the directory neither exists nor can
                        // be created.
                        check(isDirectory || mkdirs())
                    }
                    // The cutoff is 24 hours back: 24 × 60 × 60,000 ms = 86,400,000 ms. Older
                    // files in the share folder are deleted on every share export.
                    val expired = System.currentTimeMillis() - 24L * 60L * 60_000L
                    root.listFiles()
                        ?.filter { it.isFile && it.lastModified() < expired }
                        ?.forEach { it.delete() }
                    val file = File(root, "${UUID.randomUUID()}.mp4")
                    pendingFile = file
                    FileOutputStream(file).use { it.write(playable) }
                    // If the coroutine is cancelled, or the account or message changes while the
                    // file is written, this throws, and the catch block deletes the written file.
                    currentCoroutineContext().ensureActive()
                    validate(app, owner, video)
                    FileProvider.getUriForFile(
                        app,
                        app.packageName + ".fileprovider",
                        file
                    )
                } else {
                    val details = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, "shumIM-${video.id}-$quality.mp4")
                        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_MOVIES + "/shumIM"
                            )
                            // On Android 10 and later the entry stays pending, hidden from other
                            // apps, until it is cleared after the bytes are written and validated.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                    }
                    val uri = requireNotNull(
                        app.contentResolver.insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            details
                        )
                    )
                    pendingUri = uri
                    requireNotNull(app.contentResolver.openOutputStream(uri)).use {
                        it.write(playable)
                    }
                    currentCoroutineContext().ensureActive()
                    validate(app, owner, video)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val published = ContentValues().apply {
                            put(MediaStore.MediaColumns.IS_PENDING, 0)
                        }
                        // Fails when no row was updated, which sends the entry to the cleanup
                        // path.
                        check(app.contentResolver.update(uri, published, null, null) > 0)
                    }
                    uri
                }
            } finally {
                // The playable copy is overwritten with zeros whether writing succeeded or threw.
                playable.fill(0)
            }
        }
    } catch (e: Exception) {
        // NonCancellable lets cleanup run even when the failure is a cancellation. A failed media
        // delete is swallowed so that the original exception is the one rethrown.
        withContext(NonCancellable + Dispatchers.IO) {
            pendingFile?.delete()
            pendingUri?.let { uri -> runCatching { app.contentResolver.delete(uri, null, null) } }
        }
        throw e
    }
}

fun videoShareIntent(uri: Uri): Intent =
    Intent(Intent.ACTION_SEND).apply {
        type = "video/mp4"
        putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant flag covers Uris in the intent's data and ClipData, so the Uri is also
        // placed in ClipData besides EXTRA_STREAM.
        clipData = ClipData.newRawUri("video", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

/** Fails unless the same account is still active and the message still holds this video. */
private fun validate(context: Context, ownerToken: String, expected: VideoClip) {
    // Fails if the device identity no longer matches the token captured at export start or a
    // logout is underway.
    check(DeviceIdentity(context).id == ownerToken && !AccountStorage.loggingOut(context))
    MessageDatabase(context, ownerToken).use { database ->
        val current =
            database.readSelectedMessages(expected.conversationId, setOf(expected.messageId)).singleOrNull()
        // singleOrNull gives null when the message is gone or more than one row comes back. An
        // attachment that no longer equals the expected clip fails the same way.
        if (current == null || ProtectedAttachment.from(current) != expected) {
            throw IllegalStateException(
                uiText(R.string.media_feedback_a31ce353cda1, "Видео больше недоступно").toString()
            )
        }
    }
}
