/*
 * Key lambda that returns null for every item, whatever it is.
 */
package com.welrilio.messenger.ui

internal object PhotoGridNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
