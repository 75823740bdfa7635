/*
 * Key function that returns null for any item passed in.
 */
package com.welrilio.messenger.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
