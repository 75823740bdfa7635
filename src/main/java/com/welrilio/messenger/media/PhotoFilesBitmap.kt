package com.welrilio.messenger.media

import android.graphics.Bitmap

import kotlinx.coroutines.sync.withPermit

internal suspend fun PhotoFiles.bitmap(
    photo: Photo,
    maxDimension: Int,
): Bitmap {
    check(!photo.viewOnce) { "View-once photos have no reusable thumbnail" }
    val key = bitmapPrefix(photo) + maxDimension
    cachedBitmap(photo, maxDimension)?.let { return it }
    PhotoBitmapCache.decoding.withPermit {
        // Checked again under the permit, since another caller may have decoded and cached it
        // while this one waited.
        cachedBitmap(photo, maxDimension)?.let { return it }
        val result = decode(photo, maxDimension)
        result.prepareToDraw()
        // Re-check under the file lock so a photo removed during decoding is never cached; the
        // unused bitmap is recycled.
        synchronized(PhotoFiles.fileState) {
            if (!exists(photo)) {
                result.recycle()
                error("Photo was removed")
            }
            PhotoBitmapCache.put(key, result)
        }
        return result
    }
}
