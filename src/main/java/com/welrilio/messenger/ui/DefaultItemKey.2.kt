package com.welrilio.messenger.ui

/**
 * Returns null for every item, so no item gets a key.
 */
object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
