/*
 * Maps an index to the content type of the item at that position; an out-of-range index throws as
 * List.get does.
 */
package com.welrilio.messenger.ui

class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
