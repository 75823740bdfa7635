/*
 * Loads, for one gesture kind, the bitmaps it draws and its parsed animation, doing all the work
 * on the IO dispatcher under a single mutex. The first call registers memory callbacks on the
 * application context that empty the bitmap cache. It also parses the raw motion catalog once and
 * keeps it for later calls. Each drawable comes from the LRU cache, or is decoded at full
 * resolution and then cached, so a resource id repeated in a kind's list resolves to one bitmap.
 * Presence kinds throw before any decoding starts.
 */
package com.welrilio.messenger.gestures

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.welrilio.messenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Decodes the gesture bitmaps and the motion catalog off the main thread and
 * caches them under a shared 12 MB bitmap budget.
 */
object GestureAssets {
    /**
     * Size is counted in bytes through allocationByteCount, so the limit is 12,582,912 bytes. A
     * 512x512 ARGB_8888 bitmap takes 1,048,576 bytes, so twelve such bitmaps fit, and a thirteenth
     * evicts the least recently used.
     */
    private class BitmapCache : LruCache<Int, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: Int, value: Bitmap) = value.allocationByteCount
    }

    private val bitmaps = BitmapCache()

    /**
     * Parsed on the first load and reused afterwards; it is only read or written while lock is
     * held.
     */
    private var catalog: GestureCatalog? = null
    /**
     * Keeps the memory callbacks from being registered more than once for this object.
     */
    private var registered = false
    /**
     * Serializes load, so concurrent callers cannot both register callbacks, both parse the
     * catalog, or both decode the same missing drawable.
     */
    private val lock = Mutex()

    suspend fun load(
        context: Context,
        kind: GestureKind,
    ): Pair<List<Bitmap>, GestureAnimation> =
        withContext(Dispatchers.IO) {
            lock.withLock {
                if (!registered) {
                    // Registered on the application context, so the callback does not keep the
                    // caller's context alive.
                    context.applicationContext.registerComponentCallbacks(
                        object : ComponentCallbacks2 {
                            override fun onConfigurationChanged(newConfig: Configuration) = Unit
                            override fun onLowMemory() = bitmaps.evictAll()
                            override fun onTrimMemory(level: Int) {
                                // Evicts at the UI-hidden level and at every more severe level;
                                // the lower running-state levels leave the cache intact.
                                if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                                    bitmaps.evictAll()
                                }
                            }
                        },
                    )
                    registered = true
                }
                // If parsing throws, catalog stays null and the next call tries again.
                val animations =
                    catalog ?: GestureCatalog(
                        context.resources
                            .openRawResource(R.raw.gesture_motion)
                            .bufferedReader()
                            .use { it.readText() },
                    ).also { catalog = it }
                // Repeated ids, such as HUG's pair, make the second lookup hit the entry that was
                // just cached, so both list items are the same Bitmap object.
                val resources =
                    when (kind) {
                        GestureKind.HUG ->
                            listOf(R.drawable.gesture_hug, R.drawable.gesture_hug)
                        GestureKind.TOAST ->
                            listOf(R.drawable.gesture_toast_other, R.drawable.gesture_toast_own)
                        GestureKind.FIST ->
                            listOf(R.drawable.gesture_fist, R.drawable.gesture_fist)
                        GestureKind.HIGHFIVE ->
                            listOf(R.drawable.gesture_highfive, R.drawable.gesture_highfive)
                        GestureKind.COFFEE ->
                            listOf(R.drawable.gesture_coffee, R.drawable.gesture_coffee, R.drawable.gesture_cup)
                        GestureKind.BLANKET ->
                            listOf(R.drawable.gesture_blanket)
                        GestureKind.TOMATO ->
                            listOf(R.drawable.gesture_tomato, R.drawable.gesture_tomato)
                        // Presence vocabulary is rendered from shared native
                        // illustrations and must not consult this bitmap tier.
                        GestureKind.SHAKE,
                        GestureKind.LISTEN,
                        GestureKind.HANDSHAKE,
                        -> error("Presence gestures use the shared illustrated renderer")
                    }
                val bitmapList =
                    resources.map { identifier ->
                        bitmaps[identifier]
                            ?: BitmapFactory
                                .Options()
                                .apply {
                                    // Decodes at the file's own pixel size instead of scaling to
                                    // screen density, at four bytes per pixel.
                                    inScaled = false
                                    inPreferredConfig = Bitmap.Config.ARGB_8888
                                }.let { options ->
                                    BitmapFactory.decodeResource(context.resources, identifier, options)
                                        .also { check(it != null) }
                                }.also { bitmap ->
                                    // Starts the GPU upload during the
                                    // background decode.
                                    bitmap.prepareToDraw()
                                    bitmaps.put(identifier, bitmap)
                                }
                    }
                // The catalog lookup throws if kind has no entry; presence kinds have already
                // thrown above and never reach this line.
                bitmapList to animations.get(kind)
            }
        }
}
