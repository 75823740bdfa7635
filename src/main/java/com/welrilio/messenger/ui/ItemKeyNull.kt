/*
 * A shared function object that maps every input value to null.
 */
package com.welrilio.messenger.ui

internal object ItemKeyNull : (Any?) -> Any? {
    override fun invoke(value: Any?) = null
}
