/*
 * Keeps decoded bitmaps in one process-wide LRU cache with string keys, bounded by total bitmap
 * bytes rather than by entry count. Lookups by a key prefix plus a pixel dimension can fall back
 * to the smallest larger cached size. Every cache method is synchronized on the object, and a
 * recycled bitmap is dropped when it is read.
 */
package com.welrilio.messenger.media

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.sync.Semaphore

object PhotoBitmapCache {
    val decoding = Semaphore(1)
    /**
     * The budget is one twelfth of the maximum heap, clamped to 4–24 MiB, so a 192 MiB heap gives
     * 16 MiB.
     */
    private val cacheSize = (Runtime.getRuntime().maxMemory() / 12)
        .coerceIn(4L shl 20, 24L shl 20)
        .toInt()
    private val cache = object : LruCache<String, Entry>(cacheSize) {
        override fun sizeOf(key: String, value: Entry): Int = value.bytes
    }

    @Synchronized
    fun get(key: String): Bitmap? {
        val entry = cache[key] ?: return null
        if (entry.bitmap.isRecycled) {
            cache.remove(key)
            return null
        }
        return entry.bitmap
    }

    @Synchronized
    fun atLeast(prefix: String, dimension: Int): Bitmap? {
        get("$prefix$dimension")?.let { return it }
        // Otherwise it tries keys with this prefix whose suffix parses as a number above
        // dimension, smallest first, and skips any recycled match.
        return cache.snapshot().keys.asSequence()
            .filter { it.startsWith(prefix) }
            .mapNotNull { key ->
                key.removePrefix(prefix).toIntOrNull()
                    ?.takeIf { it > dimension }
                    ?.let { key to it }
            }
            .sortedBy { it.second }
            .firstNotNullOfOrNull { get(it.first) }
    }

    @Synchronized
    fun put(key: String, bitmap: Bitmap) {
        if (!bitmap.isRecycled) cache.put(key, Entry(bitmap))
    }

    @Synchronized
    fun invalidate(prefix: String) {
        cache.snapshot().keys.filter { it.startsWith(prefix) }.forEach(cache::remove)
    }

    @Synchronized
    fun clear() = cache.evictAll()

    @Synchronized
    fun bytes(): Int = cache.size()

    private data class Entry(
        val bitmap: Bitmap,
        val bytes: Int = bitmap.allocationByteCount,
    )
}
