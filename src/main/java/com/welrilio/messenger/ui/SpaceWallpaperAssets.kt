/*
 * Decodes the space pattern once off the main thread, trims it and caches it; the mutex makes
 * concurrent first calls decode only once.
 */
package com.welrilio.messenger.ui

import android.content.res.Resources
import android.graphics.BitmapFactory
import com.welrilio.messenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object SpaceWallpaperAssets {
    private val mutex = Mutex()
    /**
     * Set only under the mutex; volatile so lock-free readers see the published bitmaps.
     */
    @Volatile var cached: WallpaperBitmaps? = null
        private set

    suspend fun load(resources: Resources): WallpaperBitmaps = withContext(Dispatchers.Default) {
        mutex.withLock {
            cached ?: run {
                val options = BitmapFactory.Options().apply {
                    // Keeps the resource's own pixel size, ignoring screen density.
                    inScaled = false
                }
                // Decode failure throws before caching, so a later call retries.
                val original = requireNotNull(
                    BitmapFactory.decodeResource(
                        resources,
                        R.drawable.shumim_space_pattern,
                        options
                    )
                )
                WallpaperBitmaps(
                    pattern = trimSpacePatternPadding(original),
                ).also {
                    it.pattern.prepareToDraw()
                    cached = it
                }
            }
        }
    }
}
