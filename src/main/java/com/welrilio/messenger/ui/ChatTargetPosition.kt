/*
 * Scrolls a lazy chat list so that a chosen message sits at the vertical centre of the viewport.
 * centerMessage first waits until both content paddings equal the requested padding. It jumps by
 * index only when the keyed item is off screen. Then it measures the item with messageCenterDelta
 * and scrolls by the result.
 */
package com.welrilio.messenger.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * The subtraction is done in Long and clamped, so extreme inputs saturate at the Int limits
 * instead of wrapping; offset 300 with padding 100 gives 200.
 */
internal fun unpaddedChatOffset(offset: Int, beforePadding: Int): Int = (offset.toLong() - beforePadding).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

internal fun LazyListState.targetCenterPadding(): Int {
    val viewport = layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset
    // Half the viewport height, never negative; an 800 px viewport gives 400.
    return (viewport / 2).coerceAtLeast(0)
}

internal fun messageCenterDelta(
    offset: Int,
    size: Int,
    viewportStart: Int,
    viewportEnd: Int,
): Float {
    val visibleHeight = (viewportEnd - viewportStart).coerceAtLeast(0)
    // An empty or inverted viewport gives no scroll. Example: offset 500, size 100, viewport
    // 0..800 gives 500 − (0 + 350) = 150, which moves the item to 350..450.
    if (visibleHeight == 0) return 0f
    // Сдвиг, после которого центр элемента совпадает с центром окна.
    return offset - (viewportStart + (visibleHeight - size) / 2f)
}

/**
 * Находит элемент по списочному ключу, а при отсутствии прокручивает к
 * ЕГО ИНДЕКСУ в списке, после чего выравнивает элемент по центру окна.
 */
internal suspend fun LazyListState.centerMessage(index: Int, messageId: String, padding: Int) {
    // Suspends until the layout reflects the padding, so the offsets read below are measured with
    // it.
    snapshotFlow { layoutInfo.beforeContentPadding == padding && layoutInfo.afterContentPadding == padding }
        .first { it }
    val initialVisible = layoutInfo.visibleItemsInfo.any { it.key == messageId }
    if (!initialVisible) scrollToItem(index)
    // Re-read after scrollToItem; if the message is still not laid out, the function returns
    // without centring.
    val layout = layoutInfo
    val item = layout.visibleItemsInfo.firstOrNull { it.key == messageId } ?: return
    val delta = messageCenterDelta(item.offset, item.size, layout.viewportStartOffset, layout.viewportEndOffset)
    // Animates only when the message was already visible; after an index jump the correction is
    // applied instantly.
    if (initialVisible) animateScrollBy(delta, tween(180)) else scrollBy(delta)
}
