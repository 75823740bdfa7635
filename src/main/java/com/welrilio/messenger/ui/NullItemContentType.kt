/*
 * A content-type function that returns null for any item, so every item gets the same type.
 */
package com.welrilio.messenger.ui

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
