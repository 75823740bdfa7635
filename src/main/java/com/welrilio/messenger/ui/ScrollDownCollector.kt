/*
 * Collects near-bottom flags and hides the scroll-down control whenever the list reaches the
 * bottom.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollDownCollector(
    private val showScrollDown: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false value never sets the flag back to true here.
        if (value) showScrollDown.value = false
    }
}
