/*
 * Turns a per-contact content-type function into an index-based one by looking the contact up in
 * items.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.data.PersonalContact

class ItemContentTypeLambda(
    private val contentType: (PersonalContact) -> Any?,
    private val items: List<PersonalContact>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
