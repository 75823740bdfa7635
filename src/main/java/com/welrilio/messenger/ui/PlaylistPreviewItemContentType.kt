/*
 * Turns a per-item content-type function into an index lookup, and the index must lie within
 * items.
 */
package com.welrilio.messenger.ui

private class PlaylistPreviewItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
