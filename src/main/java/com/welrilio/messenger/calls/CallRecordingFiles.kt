/*
 * Keeps call recordings in a private no-backup folder tied to the server and device identity. It
 * then copies finished recordings into the shared video gallery through MediaStore. pending()
 * lists only files ending in ".ready.mp4". Each of those can be passed to publish(), which leaves
 * the source file in place.
 */
package com.welrilio.messenger.calls

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import java.io.File

object CallRecordingFiles {

    fun directory(context: Context): File {
        val base = context.noBackupFilesDir
        val server = NetworkConfig.fromBuild().encryptionServerId
        val device = DeviceIdentity(context).id

        // The folder name comes from a digest of the server id and device id. A different server
        // or device identity therefore sees a separate, empty folder.
        val digest = Photo.digest("$server|$device".toByteArray(Charsets.UTF_8))

        return File(base, "call-recordings/$digest").apply {
            // This throws IllegalStateException when the folder is missing and cannot be created.
            check(isDirectory || mkdirs())
        }
    }

    fun pending(context: Context): List<File> = directory(context)
        .listFiles()
        .orEmpty()
        .filter { it.name.endsWith(".ready.mp4") }

    fun publish(context: Context, file: File) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(
                MediaStore.MediaColumns.DISPLAY_NAME,
                "shumIM-${System.currentTimeMillis()}.mp4"
            )
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // On Android Q and later the entry goes under Movies/shumIM and is marked pending,
            // which keeps it hidden until the copy is done. Older versions skip both columns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/shumIM"
                )
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        // insert can return null. In that case the call fails before anything is written.
        val target = requireNotNull(
            resolver.insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                values
            )
        )
        try {
            resolver.openOutputStream(target)?.use { output ->
                file.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: error("Gallery write failed")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val update = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                // Clearing the pending flag makes the video visible. If no row is updated, check
                // throws and the catch below runs.
                check(
                    resolver.update(
                        target,
                        update,
                        null,
                        null
                    ) > 0
                )
            }
        } catch (error: Exception) {
            // On any failure the partly written gallery entry is removed and the error is
            // rethrown. The source recording stays untouched.
            resolver.delete(target, null, null)
            throw error
        }
    }
}
