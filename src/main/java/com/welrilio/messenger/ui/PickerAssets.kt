/*
 * Loads call-picker images and animations from the call_picker asset folder and keeps them in
 * process-wide caches keyed by file or animation name. An animation is built from animation.json,
 * and its frames are loaded through image, so they share the image cache. Both methods lock this
 * object, and animation may call image while holding that lock.
 */
package com.welrilio.messenger.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.json.JSONObject

internal object PickerAssets {
    private val images = mutableMapOf<String, ImageBitmap>()
    private val animations = mutableMapOf<String, PickerAnimation>()

    @Synchronized
    fun image(assets: AssetManager, file: String): ImageBitmap = images.getOrPut(file) {
        val bitmap = assets.open("call_picker/$file").use { stream ->
            val requiredSample = if (file == "megaphone.webp") 8 else 2
            val options = BitmapFactory.Options().apply {
                // Decode downscaled; the megaphone image is reduced further than the rest.
                inSampleSize = requiredSample
            }
            // A failed decode throws here, and getOrPut then stores nothing for this file.
            requireNotNull(BitmapFactory.decodeStream(stream, null, options))
        }
        if (file == "paper-background.webp") {
            // The crop region applies to the downscaled bitmap, and it must fit inside it or this
            // call throws.
            val trimmed = Bitmap.createBitmap(bitmap, 28, 60, 590, 488)
            bitmap.recycle()
            trimmed.asImageBitmap()
        } else {
            bitmap.asImageBitmap()
        }
    }

    @Synchronized
    fun animation(assets: AssetManager, name: String): PickerAnimation = animations.getOrPut(name) {
        // The whole file is read and parsed again for each animation name not yet cached.
        val root = assets.open("call_picker/animation.json").bufferedReader().use { JSONObject(it.readText()) }
        val source = root.getJSONObject("animations").getJSONObject(name)
        val framesJson = source.getJSONArray("frames")
        val sequenceJson = source.getJSONArray("sequence")
        val frames = List(framesJson.length()) { index -> image(assets, framesJson.getJSONObject(index).getString("file")) }
        val sequence = List(sequenceJson.length()) { index ->
            val item = sequenceJson.getJSONObject(index)
            // Each frame value is used as an index into frames, and this code does not check it
            // against the list size.
            item.getInt("frame") to item.getLong("durationMs")
        }
        PickerAnimation(frames, sequence)
    }
}
