/*
 * Watches scroll activity, nearness to the bottom, dragging, and the target and actual content
 * paddings, and acts once the list is at rest. A settled snapshot reports the bottom state to the
 * coordinator, clears the pending user-scroll flag and may capture a history anchor. Being near
 * the bottom resets the newer-message count.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.welrilio.messenger.data.Message
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun observeViewportState(
    listState: LazyListState,
    targetViewportPadding: ChatTargetPadding,
    userDragging: MutableState<Boolean>,
    coordinator: ChatInteractionCoordinator,
    currentHistoryLoading: State<Boolean>,
    currentMessages: State<List<Message>>,
    userScrollPending: MutableState<Boolean>,
    historyAnchor: MutableState<ChatHistoryAnchor?>,
    newerMessageCount: MutableState<Int>
) {
    // distinctUntilChanged drops repeated snapshots, and collectLatest cancels an unfinished
    // handler when a newer snapshot arrives.
    snapshotFlow {
        Triple(
            listState.isScrollInProgress,
            listState.isNearChatBottom(),
            userDragging.value
        ) to listOf(
            targetViewportPadding.before, targetViewportPadding.after,
            listState.layoutInfo.beforeContentPadding, listState.layoutInfo.afterContentPadding
        )
    }.distinctUntilChanged().collectLatest { snapshot ->
        val (scrolling, nearBottom, dragging) = snapshot.first
        // A true result from retireWhenIdle drops this snapshot. Dragging is passed as a lambda so
        // that it reads the live value.
        if (targetViewportPadding.retireWhenIdle(
                state = listState, dragging = { userDragging.value }
            )
        ) return@collectLatest
        // Ignore snapshots that no longer match the current scroll state
        if (listState.isScrollInProgress != scrolling || userDragging.value != dragging || !targetViewportPadding.isApplied(listState)) return@collectLatest
        if (!scrolling && !dragging && !currentHistoryLoading.value && currentMessages.value.isNotEmpty()) {
            coordinator.visibleBottomChanged(
                atBottom = nearBottom,
                hasPendingUserScroll = userScrollPending.value
            )
            // The pending flag is consumed by this single report.
            userScrollPending.value = false
            if (!nearBottom && !coordinator.followsBottom) {
                // An anchor is captured only when the list rests away from the bottom and the
                // coordinator is no longer following it.
                historyAnchor.value = listState.captureHistoryAnchor(currentMessages.value)
            }
        }
        // This runs after the early returns, so it also applies while scrolling or dragging, but
        // not when the padding is unapplied or was just retired.
        if (nearBottom) newerMessageCount.value = 0
    }
}
