package com.welrilio.messenger.ui

/**
 * Maps a list index to its item's key. The index must be in range.
 */
private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
