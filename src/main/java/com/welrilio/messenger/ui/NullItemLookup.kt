/*
 * A lookup that ignores its argument and always returns null.
 */
package com.welrilio.messenger.ui

object NullItemLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
