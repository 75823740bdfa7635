package com.welrilio.messenger.ui

/**
 * Maps a list index to its item's key. The index must be in range.
 * The index must lie within items; otherwise items[index] throws.
 */
private class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
