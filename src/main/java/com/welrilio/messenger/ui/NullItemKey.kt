/*
 * A single shared function object that maps any argument to null.
 */
package com.welrilio.messenger.ui

private data object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
