/*
 * Maps an index to the key of the item there.
 */
package com.welrilio.messenger.ui

class KeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
override fun invoke(index: Int): Any {
return key(items[index])
}
}
