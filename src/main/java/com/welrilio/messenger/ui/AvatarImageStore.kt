package com.welrilio.messenger.ui

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Looper
import android.os.Trace
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Loads bundled avatar bitmaps away from the composition path and keeps decoded frames within a
 * bounded byte budget.
 */
class AvatarImageStore(maxBytes: Int = 16 * 1024 * 1024) {
    /**
     * Entries are weighed by their allocated bytes, so maxBytes is a total byte budget (16 MiB by
     * default), not an entry count.
     */
    private val cache = object : LruCache<Request, Entry>(maxBytes) {
        override fun sizeOf(key: Request, value: Entry): Int = value.bytes
    }
    /**
     * One lock for every request, so at most one avatar decodes at a time.
     */
    private val decode = Mutex()

    fun cached(request: Request): ImageBitmap? = cache[request]?.image

    suspend fun load(resources: Resources, request: Request): ImageBitmap = withContext(Dispatchers.IO) {
        cached(request)?.let { return@withContext it }
        decode.withLock {
            // A caller cancelled while waiting for the lock stops here instead of decoding.
            ensureActive()
            // Re-check after waiting for the lock so a queued duplicate request reuses the
            // earlier decode instead of allocating another bitmap.
            cached(request) ?: run {
                // Throws IllegalStateException if a decode ever reaches the main thread.
                check(Looper.myLooper() != Looper.getMainLooper())
                Trace.beginSection("shumim.avatar.decode")
                try {
                    // A resource that cannot be decoded throws IllegalArgumentException, and
                    // nothing is cached for it.
                    val bitmap = requireNotNull(
                        BitmapFactory.decodeResource(
                            resources,
                            request.resourceId,
                            BitmapFactory.Options().apply { inScaled = false },
                        )
                    )
                    // Prepare bitmap pixels here instead of leaving the upload to the first draw.
                    bitmap.prepareToDraw()
                    Entry(bitmap.asImageBitmap(), bitmap.allocationByteCount).also {
                        cache.put(request, it)
                    }.image
                } finally {
                    // Runs in finally so the trace section closes even when decoding throws.
                    Trace.endSection()
                }
            }
        }
    }


    /**
     * Configuration is part of the key, so one resource id under two configurations gets two
     * separate entries.
     */
    data class Request(val resourceId: Int, val configuration: Configuration)

    private data class Entry(val image: ImageBitmap, val bytes: Int)
}
