package com.welrilio.messenger.ui

/**
 * Maps a list index to its item's content type, which may be null.
 * Maps a position to contentType(items[index]); an out-of-range index throws.
 */
class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
