package com.welrilio.messenger.stickers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.welrilio.messenger.media.Photo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bundled sticker artwork (assets/stickers/<pack>/<id>.webp, 512 px), checked against its catalog hash. */
object StickerImages {
    private val cache = LruCache<String, Bitmap>(48)

    /** Null for a sticker the catalog does not hold; thumbnails decode at half size. */
    suspend fun load(context: Context, sticker: Sticker, full: Boolean): Bitmap? = withContext(Dispatchers.IO) {
        val known = StickerCatalog.get(context).resolve(sticker) ?: return@withContext null
        val key = "${known.id}:$full"
        cache.get(key)?.let { return@withContext it }
        val bytes = context.assets.open("stickers/${known.pack}/${known.id}.webp").use { it.readBytes() }
        check(Photo.digest(bytes) == known.sha256)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = if (full) 1 else 2 })
            ?.also { cache.put(key, it) }
    }
}
