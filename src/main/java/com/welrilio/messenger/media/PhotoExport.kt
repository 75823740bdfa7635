package com.welrilio.messenger.media

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.welrilio.messenger.network.DeviceIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the decrypted photo to the gallery (Pictures/shumIM); a failed save leaves no entry behind. */
suspend fun exportPhoto(context: Context, photo: Photo): Uri = withContext(Dispatchers.IO) {
    val app = context.applicationContext
    val plain = PhotoFiles(app, DeviceIdentity(app).id).exportBytes(photo)
    var uri: Uri? = null
    try {
        val details = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "shumIM-${photo.id}.${if (photo.mime == "image/png") "png" else "jpg"}")
            put(MediaStore.MediaColumns.MIME_TYPE, photo.mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/shumIM")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val target = requireNotNull(app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, details))
        uri = target
        requireNotNull(app.contentResolver.openOutputStream(target)).use { it.write(plain) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            check(app.contentResolver.update(target, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null) > 0)
        }
        target
    } catch (failure: Throwable) {
        uri?.let { runCatching { app.contentResolver.delete(it, null, null) } }
        throw failure
    } finally {
        plain.fill(0)
    }
}
