/*
 * Maps a list index to its item's content type; an index outside items throws.
 */
package com.welrilio.messenger.ui

class ExpressionItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
