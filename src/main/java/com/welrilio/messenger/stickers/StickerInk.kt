package com.welrilio.messenger.stickers

/** Half-open ink bounds within a 512×512 coordinate space. */
data class StickerInk(val left: Int, val top: Int, val right: Int, val bottom: Int)
