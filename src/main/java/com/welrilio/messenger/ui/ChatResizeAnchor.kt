package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints

data class ChatResizeAnchor(val index: Int, val offset: Int)

/**
 * Anchors the item at the viewport's bottom edge across a height change. Skipped when the height
 * grows while the list can't scroll forward any more, and while the first visible item isn't
 * resting at the list's scroll offset. State reads are unobserved.
 */
@Composable
fun Modifier.anchorChatBottomOnResize(
    state: LazyListState,
    enabled: () -> Boolean,
): Modifier {
    val measure: MeasureScope.(Measurable, Constraints) -> MeasureResult =
        remember(enabled, state) {
            { measurable, constraints ->
                if (constraints.hasBoundedHeight) {
                    // Reads here don't subscribe this layout to scroll state, so scrolling alone
                    // doesn't re-run this measure block.
                    Snapshot.withoutReadObservation {
                        if (enabled() && !state.isScrollInProgress) {
                            val layoutInfo = state.layoutInfo
                            val bottomedOut =
                                constraints.maxHeight > layoutInfo.viewportSize.height &&
                                    !state.canScrollForward
                            val index = state.firstVisibleItemIndex
                            val scrollOffset = state.firstVisibleItemScrollOffset
                            // A missing item or an offset that doesn't match means layout info and
                            // scroll position disagree, and no anchor is taken.
                            val resting =
                                layoutInfo.visibleItemsInfo
                                    .firstOrNull { it.index == index }
                                    ?.offset == -scrollOffset
                            if (!bottomedOut && resting) {
                                // The request comes before the child is measured, so the list can
                                // apply the new position in this same pass.
                                chatResizeAnchor(
                                    previousHeight = layoutInfo.viewportSize.height,
                                    height = constraints.maxHeight,
                                    index = index,
                                    offset = scrollOffset,
                                )?.let { anchor -> state.requestScrollToItem(anchor.index, anchor.offset) }
                            }
                        }
                    }
                }
                val placeable = measurable.measure(constraints)
                layout(placeable.width, placeable.height) { placeable.place(0, 0) }
            }
        }
    return layout(measure)
}

/**
 * The anchor that keeps the item at the viewport's bottom edge when the height changes from
 * [previousHeight] to [height]. Unmeasured heights and unchanged heights produce no anchor.
 */
fun chatResizeAnchor(
    previousHeight: Int,
    height: Int,
    index: Int,
    offset: Int,
): ChatResizeAnchor? {
    // A height of zero or less means the viewport hasn't been measured yet.
    if (previousHeight <= 0 || height <= 0 || previousHeight == height) return null
    // Long math with clamping avoids Int overflow. Example: height 800 to 500 with offset 120
    // gives offset 420, keeping the bottom edge on the same content.
    return ChatResizeAnchor(index, (offset.toLong() + previousHeight - height).coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt())
}
