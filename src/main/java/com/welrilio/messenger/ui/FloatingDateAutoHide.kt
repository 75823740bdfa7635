/*
 * Shows the floating date while scrolling and hides it 900 ms after scrolling stops.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun floatingDateAutoHide(scrolling: State<Boolean>, showFloatingDate: MutableState<Boolean>) {
    if (scrolling.value) {
        showFloatingDate.value = true
    } else {
        // If the calling coroutine is cancelled during this delay, the date stays shown.
        kotlinx.coroutines.delay(900L)
        showFloatingDate.value = false
    }
}
