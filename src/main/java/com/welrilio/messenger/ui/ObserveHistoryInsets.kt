/*
 * Keeps the chat pinned to the bottom whenever the coordinator follows the bottom and the bottom
 * inset or the list viewport height changes. Each observed value pairs the larger of the system
 * and IME bottom insets with the viewport height.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Job

internal suspend fun observeHistoryInsets(
    historySystemInsets: WindowInsets,
    density: Density,
    historyImeInsets: WindowInsets,
    listState: LazyListState,
    coordinator: ChatInteractionCoordinator,
    scrollJob: MutableState<Job?>
) {
    var jobRef by scrollJob
    var previousInsets: Pair<Int, Int>? = null
    snapshotFlow {
        val systemBottom = historySystemInsets.getBottom(density)
        val imeBottom = historyImeInsets.getBottom(density)
        maxOf(systemBottom, imeBottom) to listState.layoutInfo.viewportSize.height
    }.collect { insets ->
        val previous = previousInsets
        previousInsets = insets
        // The new value is recorded before this check. A change that happens while not following
        // therefore causes no jump later, when following resumes.
        if (!coordinator.followsBottom) return@collect
        // Only re-pin to the bottom when the insets or viewport actually changed after the first value
        if (previous != null && previous != insets) {
            // Any running scroll job is cancelled and cleared so that it does not keep moving the
            // list after the jump.
            jobRef?.cancel()
            jobRef = null
            listState.requestScrollToItem(listState.layoutInfo.totalItemsCount)
        }
    }
}
