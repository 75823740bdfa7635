package com.welrilio.messenger.ui

/**
 * Maps a list index to its item's content type. The index must be in range.
 */
private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
