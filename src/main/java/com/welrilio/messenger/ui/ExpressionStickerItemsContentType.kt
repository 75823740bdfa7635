/*
 * Turns a grid index into contentType(items[index]); an out-of-range index throws.
 */
package com.welrilio.messenger.ui

class ExpressionStickerItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
