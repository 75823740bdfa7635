/*
 * A key function that maps every item to null.
 */
package com.welrilio.messenger.ui

internal class CreateGroupItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null

    companion object {
        val INSTANCE = CreateGroupItemKey()
    }
}
