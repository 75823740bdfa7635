/*
 * Adapts an item-based content-type function to an index-based lookup over items.
 */
package com.welrilio.messenger.ui

class ContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
override fun invoke(index: Int): Any? {
return contentType(items[index])
}
}
