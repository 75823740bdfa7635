package com.welrilio.messenger.ui

/**
 * Maps a list index to its item's content type. The index must be in range.
 * The index must be valid for items, just as in ItemKeyAt.
 */
private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
