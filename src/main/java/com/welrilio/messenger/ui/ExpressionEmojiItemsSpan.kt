/*
 * Lets a span rule written per item serve the grid's index-based callback by calling span(scope,
 * items[index]). The scope is passed through unchanged, and an out-of-range index throws.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ExpressionEmojiItemsSpan(private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> { override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index]) }
