/*
 * Decodes sprite regions from WebP assets into `ImageBitmap`s, using a JSON index of each key's
 * bounds. The index is read from assets on the first cache miss and reused afterwards. Each region
 * is downsampled by a power of two, cropped, then kept in an LRU cache keyed by key and requested
 * size. `image` is synchronized, so concurrent callers share both the index and the cache.
 */
package com.welrilio.messenger.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.json.JSONObject

internal object KitCache {
    /**
     * `sizeOf` returns the bitmap's byte count, so the cache holds about 16 MiB of pixels rather
     * than 16M entries.
     */
    private val cache = object : LruCache<String, Entry>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Entry) = value.bytes
    }
    private var index: JSONObject? = null

    @Synchronized fun image(assets: AssetManager, key: String, maximum: Int): ImageBitmap {
        // The same key requested at two sizes gets two separate entries.
        val cacheKey = "$key/$maximum"
        cache[cacheKey]?.let { return it.image }
        val json = index ?: assets.open("ui_kits/index.json").bufferedReader().use { JSONObject(it.readText()) }
            .also { index = it }
        val entry = json.getJSONObject(key)
        // The four values are left, top, right and bottom in full-resolution pixels.
        val bounds = entry.getJSONArray("bounds").let { IntArray(4) { i -> it.getInt(i) } }
        val widthFull = bounds[2] - bounds[0]
        val heightFull = bounds[3] - bounds[1]
        // Largest power-of-two sample size that keeps the longer side at or above the requested size.
        var sample = 1
        // For example, with 1000×400 bounds and maximum 200, the sample goes from 2 to 4 and stops
        // at 8 (125 < 200), so the longer side decodes to 250.
        while (maxOf(widthFull, heightFull) / (sample * 2) >= maximum) sample *= 2
        val decoded = assets.open("ui_kits/$key.webp").use { stream ->
            requireNotNull(
                BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
            )
        }
        // Left and top round down and right and bottom round up, clamped to the decoded size, so
        // the crop stays inside the bitmap.
        val cropped = Bitmap.createBitmap(
            decoded,
            bounds[0] / sample,
            bounds[1] / sample,
            ((bounds[2] + sample - 1) / sample).coerceAtMost(decoded.width) - bounds[0] / sample,
            ((bounds[3] + sample - 1) / sample).coerceAtMost(decoded.height) - bounds[1] / sample
        )
        // `createBitmap` can return the source itself when the crop covers all of it, so the
        // decoded bitmap is recycled only when it differs.
        if (cropped !== decoded) decoded.recycle()
        val image = cropped.asImageBitmap()
        cache.put(cacheKey, Entry(image, cropped.allocationByteCount))
        return image
    }

    private data class Entry(val image: ImageBitmap, val bytes: Int)
}
