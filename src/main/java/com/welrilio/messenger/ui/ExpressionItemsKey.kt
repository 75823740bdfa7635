/*
 * Turns a list index into the key that key computes for that item.
 */
package com.welrilio.messenger.ui

class ExpressionItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
