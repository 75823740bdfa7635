/*
 * Decodes header art with inSampleSize 4, crops it to the box scaled down by four, and caches one
 * bitmap per enum value. Synchronization keeps concurrent callers from decoding twice or
 * corrupting the map.
 */
package com.welrilio.messenger.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes header artwork at a quarter of its resolution, crops it to its box
 * and caches the result.
 */
internal object HeaderArtworkCache {
    private val images = LinkedHashMap<HeaderArtwork, ImageBitmap>()

    @Synchronized
    fun load(assets: AssetManager, art: HeaderArtwork): ImageBitmap = images.getOrPut(art) {
        val source = assets.open("header_art/${art.asset}.webp").use { stream ->
            requireNotNull(
                BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = 4 })
            )
        }
        // Start edges round down and end edges round up, so the crop covers the whole box. For
        // MOUTH that is 41..279 by 62..253.
        val left = art.left / 4
        val top = art.top / 4
        // The clamp keeps the rectangle inside the decoded bitmap, which createBitmap requires.
        val right = ((art.right + 3) / 4).coerceAtMost(source.width)
        val bottom = ((art.bottom + 3) / 4).coerceAtMost(source.height)
        val cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top)
        // createBitmap can return the source itself, and then it must not be recycled.
        if (cropped !== source) source.recycle()
        cropped.asImageBitmap()
    }
}
