package com.welrilio.messenger.ui

/**
 * Maps a list index to its item's key and throws on an out-of-range index.
 */
class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
