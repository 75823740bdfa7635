/*
 * Content-type function that returns null for every item it is given.
 */
package com.welrilio.messenger.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
