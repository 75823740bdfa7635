/*
 * Content-type function that gives null for every item, whatever it is.
 */
package com.welrilio.messenger.ui

object DefaultContentType : (Any?) -> Any? {
override fun invoke(item: Any?): Any? = null
}
