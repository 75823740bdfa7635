/*
 * Copies a picked photo into a fresh cache file and chooses a usable MIME type. stagePhotoSource
 * clears its folder, reads the Uri through openMediaSource in 64 KiB chunks, and deletes the
 * partial file on any failure. openMediaSource falls back to a provider client for content Uris.
 */
package com.welrilio.messenger.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun stagePhotoSource(
    context: Context,
    uri: Uri,
    current: () -> Unit
): File {
    val directory = File(context.cacheDir, "photo-preparation")
    check(directory.isDirectory || directory.mkdirs())
    // Each call wipes the folder, so a file returned by an earlier call is gone once this runs
    // again.
    directory.listFiles()?.forEach { child -> check(child.deleteRecursively()) }
    val source = File.createTempFile("source-", ".image", directory)
    try {
        openMediaSource(context.contentResolver, uri).use { input ->
            source.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                try {
                    while (true) {
                        // Cancellation and the caller's current callback are checked before every
                        // read, and a throw from either reaches the catch below.
                        coroutineContext.ensureActive()
                        current()
                        val read = input.input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The cap is 268,435,456 bytes, which is 4,096 full 64 KiB reads.
                        require(total <= 256L * 1024 * 1024) { "Photo source exceeds 256 MiB" }
                        output.write(buffer, 0, read)
                    }
                } finally {
                    buffer.fill(0)
                }
                require(total > 0) { "Empty photo source" }
            }
        }
    } catch (throwable: Throwable) {
        source.delete()
        throw throwable
    }
    return source
}

internal fun openMediaSource(resolver: ContentResolver, uri: Uri): MediaSourceInput {
    return try {
        MediaSourceInput(resolver.openInputStream(uri) ?: throw FileNotFoundException("Empty source"))
    } catch (normal: FileNotFoundException) {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw normal
        // Only content Uris get this fallback, and a missing client or descriptor rethrows the
        // original FileNotFoundException.
        val client = resolver.acquireUnstableContentProviderClient(uri) ?: throw normal
        try {
            val descriptor = client.openFile(uri, "r") ?: throw normal
            MediaSourceInput(
                ParcelFileDescriptor.AutoCloseInputStream(descriptor),
                client
            )
        } catch (failure: Throwable) {
            // On success, MediaSourceInput receives the client to close later, so it is closed
            // here only when opening fails.
            client.close()
            throw failure
        }
    }
}

internal fun mediaSelectionType(
    providerType: String?,
    shareType: String?
): String? {
    // providerType wins when both qualify, so (application/octet-stream, image/png) gives
    // image/png and two nulls give null.
    return listOfNotNull(providerType, shareType).firstOrNull { type ->
        type.startsWith("image/") || type.startsWith("video/")
    }
}
