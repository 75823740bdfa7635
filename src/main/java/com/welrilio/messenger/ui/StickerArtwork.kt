/*
 * Holds a sticker's Compose image together with its StickerInk value.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.ImageBitmap
import com.welrilio.messenger.stickers.StickerInk

internal data class StickerArtwork(val image: ImageBitmap, val ink: StickerInk)
