/*
 * Item function that ignores its argument and always returns null.
 */
package com.welrilio.messenger.ui

private object ParticipantItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
