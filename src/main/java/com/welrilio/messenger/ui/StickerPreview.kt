/*
 * Wraps a sticker with an accessible flag that defaults to false.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.stickers.Sticker

internal data class StickerPreview(
    val sticker: Sticker,
    val accessible: Boolean = false,
)
