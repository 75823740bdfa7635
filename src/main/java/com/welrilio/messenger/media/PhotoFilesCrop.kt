package com.welrilio.messenger.media

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PhotoFiles.crop(
    photo: Photo,
    area: PhotoCrop,
): Photo = withContext(Dispatchers.IO) {
    require(photo.sender == identity && !photo.viewOnce) {
        "Only an unsent photo can be cropped"
    }
    if (area == PhotoCrop.full) return@withContext photo
    val source = decode(photo, 2048)
    var result = try {
        val pixels = area.pixels(source.width, source.height)
        Bitmap.createBitmap(
            source,
            pixels.x,
            pixels.y,
            pixels.width,
            pixels.height,
        )
    } catch (e: Exception) {
        source.recycle()
        throw e
    }
    // createBitmap can return the source itself when the area covers it, so recycle only a
    // distinct bitmap.
    if (result !== source) source.recycle()
    // Re-encode, shrinking by 20% each round until the image fits the size limit
    while (true) {
        try {
            val plain = ByteArrayOutputStream()
            val format = if (photo.mime == "image/png") {
                Bitmap.CompressFormat.PNG
            } else {
                Bitmap.CompressFormat.JPEG
            }
            check(result.compress(format, 92, plain))
            val bytes = plain.toByteArray()
            // Encoded bytes must be at most 6291440; larger output is discarded and the image
            // shrunk.
            if (bytes.size <= 6291440) {
                val cropped = try {
                    val (sealed, key) = Photo.encrypt(
                        server,
                        photo.conversationId,
                        photo.sender,
                        photo.messageId,
                        bytes,
                        result.width,
                        result.height,
                        photo.mime,
                    )
                    save(sealed, key)
                    // Caption is not an encrypt input, so it is carried over from the original
                    // photo.
                    sealed.copy(caption = photo.caption)
                } finally {
                    // Plain image bytes are zeroed whether encrypting or saving succeeds or
                    // throws.
                    bytes.fill(0)
                }
                result.recycle()
                return@withContext cropped
            }
            bytes.fill(0)
            // Each round scales by 0.8, e.g. 3000x2000 becomes 2400x1600; never below 1 pixel.
            val width = (result.width * 0.8f).toInt().coerceAtLeast(1)
            val height = (result.height * 0.8f).toInt().coerceAtLeast(1)
            val smaller = Bitmap.createScaledBitmap(result, width, height, true)
            // Once both sides reach 1, scaling returns the same bitmap; this check ends the loop
            // instead of spinning.
            check(smaller !== result)
            result.recycle()
            result = smaller
        } catch (t: Throwable) {
            result.recycle()
            throw t
        }
    }
    error("unreachable")
}
