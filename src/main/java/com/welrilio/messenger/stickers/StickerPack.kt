package com.welrilio.messenger.stickers

/** A sticker set of the catalog: its id, title and stickers in catalog order. */
data class StickerPack(val id: String, val title: String, val items: List<Sticker>)
