/*
 * Watches whether the list is near the chat bottom and hides the scroll-down control once it is.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun observeScrollDown(listState: LazyListState, showScrollDown: MutableState<Boolean>) {
    // snapshotFlow emits only when the Boolean changes, and the collector acts only on true.
    snapshotFlow { listState.isNearChatBottom() }.collect(
        ScrollDownCollector(showScrollDown)
    )
}
