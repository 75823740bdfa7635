package com.welrilio.messenger.ui

/**
 * Maps a list index to its item's key and throws on an out-of-range index.
 * Maps a position to key(items[index]); an out-of-range index throws.
 */
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
