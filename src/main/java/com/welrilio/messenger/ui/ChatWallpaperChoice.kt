package com.welrilio.messenger.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * fromStorage matches on id, so renaming an id makes saved choices fall back to ORIGINAL.
 */
enum class ChatWallpaperChoice(val id: String, val base: Long) {
    ORIGINAL("original", 0xFFCEC8D5),
    SPACE("space", 0xFFC7BDD3),
    FOREST("mushroom-forest", 0xFFC8BED5),
    PARTY("mushroom-party", 0xFFCBC0D8),
    SPHYNX("sphynx", 0xFFCBC0D8),
    CORGI("corgi", 0xFFCBC0D8),
    /** No picture of its own: the chat's plain paper; the picker marks it with a glyph. */
    Custom("custom", 0xFFCBC0D8),
    ;
    val title: String get() = when (this) { ORIGINAL -> uiText(R.string.copy_a8ac54fc7865, "Космонавт"); SPACE -> uiText(R.string.copy_43df0ad39cb7, "Горы и космос"); FOREST -> uiText(R.string.copy_5f40242af7e0, "Грибной лес"); PARTY -> uiText(R.string.copy_4cc36f71dc6d, "Грибная тусовка"); SPHYNX -> uiText(R.string.copy_df5f59488cea, "Лысая тусовка"); CORGI -> uiText(R.string.copy_89480b67ec7b, "Корги"); Custom -> uiText(R.string.copy_3e11bacc901c, "Свой") }
    /**
     * Only SPHYNX uses a tile image, as in "wallpapers/sphynx-tile.webp". The others load
     * "-portrait".
     */
    val asset: String get() = "wallpapers/$id-${if (this == SPHYNX) "tile" else "portrait"}.webp"
    /**
     * A small copy of the asset for the picker, decoded once per process; null for Custom, which
     * has no asset, or when the asset can't be read.
     */
    fun previewBitmap(context: Context): ImageBitmap? = if (this == Custom) null else synchronized(previews) {
        previews.getOrPut(this) {
            runCatching {
                context.assets.open(asset).use { input ->
                    BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = 8 })?.asImageBitmap()
                }
            }.getOrNull()
        }
    }
    /**
     * A null or unknown id falls back to ORIGINAL.
     */
    companion object { fun fromStorage(id: String?): ChatWallpaperChoice = entries.firstOrNull { it.id == id } ?: ORIGINAL }
}

private val previews = HashMap<ChatWallpaperChoice, ImageBitmap?>()
