package com.welrilio.messenger.ui

/**
 * The index must lie within items, or items[index] throws.
 */
private class ItemContentTypeAt(
    private val contentType: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
