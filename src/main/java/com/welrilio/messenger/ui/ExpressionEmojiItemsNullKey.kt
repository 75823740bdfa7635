/*
 * A function that ignores its argument and always returns null.
 */
package com.welrilio.messenger.ui

object ExpressionEmojiItemsNullKey : Function1<Any, Nothing?> { override fun invoke(it: Any): Nothing? = null }
