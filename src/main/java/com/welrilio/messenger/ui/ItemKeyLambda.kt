/*
 * Turns a per-contact key function into an index-based one; p1 must index into items.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.PersonalContact

class ItemKeyLambda(
    private val key: (PersonalContact) -> Any?,
    private val items: List<PersonalContact>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
