package com.welrilio.messenger.ui

/**
 * Maps a position to contentType(items[index]); an out-of-range index throws.
 */
class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
