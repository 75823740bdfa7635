/*
 * Key function returning null for every item, whatever its value.
 */
package com.welrilio.messenger.ui

object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
