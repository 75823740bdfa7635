/*
 * Key function that returns null for every item it receives.
 */
package com.welrilio.messenger.ui

object ExpressionItemsDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
