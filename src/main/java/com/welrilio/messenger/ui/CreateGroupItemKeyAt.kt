package com.welrilio.messenger.ui

/**
 * Turns a per-item key function into an index lookup over items; an index outside the list throws.
 */
internal class CreateGroupItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
                return key(item)
    }
}
