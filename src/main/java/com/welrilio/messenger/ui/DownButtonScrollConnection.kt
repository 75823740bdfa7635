/*
 * Toggles the scroll-down button from user scrolls that the list has already handled, without
 * consuming any scroll itself.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class DownButtonScrollConnection(
    private val listState: LazyListState,
    private val showScrollDown: MutableState<Boolean>
) : NestedScrollConnection {
    override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource
    ): Offset {
        // Show the scroll-down button when the user scrolls back, hide it when scrolling forward.
        if (source == NestedScrollSource.UserInput) {
            // Movements within 1px either way change nothing, and the button shows only while the
            // list can still scroll forward.
            if (consumed.y < -1f) {
                if (listState.canScrollForward) {
                    showScrollDown.value = true
                }
            } else if (consumed.y > 1f) {
                showScrollDown.value = false
            }
        }
        // Returning zero leaves any leftover scroll to parent connections.
        return Offset.Zero
    }
}
