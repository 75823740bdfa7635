package com.welrilio.messenger.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
