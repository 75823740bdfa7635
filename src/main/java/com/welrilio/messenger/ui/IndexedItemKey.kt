/*
 * Maps an index to the key computed for the item at that position; an out-of-range index throws.
 */
package com.welrilio.messenger.ui

class IndexedItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
