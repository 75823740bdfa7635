package com.welrilio.messenger.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be valid for items, just as in ItemKeyAt.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
