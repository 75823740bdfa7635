/*
 * Decodes a wallpaper asset on the IO dispatcher and keeps only the latest one in memory. The
 * mutex lets one load decode at a time, while the object monitor guards cached and generation for
 * the synchronous clear and cached calls.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Caches the decoded bitmap of the single selected wallpaper asset.
 */
object SelectedWallpaperAsset {
  private val lock = Mutex()
  private var cached: Pair<ChatWallpaperChoice, Bitmap>? = null
  private var generation = 0L

  @Synchronized
  fun clear() {
    // Bumping generation makes any load still decoding discard its result rather than refill the
    // cache.
    generation++
    cached = null
  }

  @Synchronized
  fun cached(choice: ChatWallpaperChoice): Bitmap? =
    cached?.takeIf { it.first == choice }?.second?.takeIf { !it.isRecycled }

  suspend fun load(context: Context, choice: ChatWallpaperChoice): Bitmap = withContext(Dispatchers.IO) {
    lock.withLock {
      synchronized(this@SelectedWallpaperAsset) {
        // A hit returns from the whole withContext block and skips decoding; a recycled bitmap
        // counts as a miss.
        cached(choice)?.let { return@withContext it }
        generation
      }.let { startedGeneration ->
        val decoded = context.assets.open(choice.asset).use { input ->
          requireNotNull(BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inScaled = false }))
        }.also(Bitmap::prepareToDraw)
        synchronized(this@SelectedWallpaperAsset) {
          // Skip publishing if the cache was cleared while decoding.
          if (generation == startedGeneration) {
            cached = choice to decoded
          }
        }
        decoded
      }
    }
  }
}
