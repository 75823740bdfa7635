package com.welrilio.messenger.ui

/**
 * Turns a per-item content-type function into an index lookup over items; the result may be null.
 */
internal class CreateGroupItemTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
                return contentType(item)
    }
}
