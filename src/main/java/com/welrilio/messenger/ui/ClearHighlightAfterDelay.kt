/*
 * Clears a message highlight after a delay, unless another message became highlighted meanwhile.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

internal suspend fun clearHighlightAfterDelay(highlightedMessageId: MutableState<String?>) {
    val target = highlightedMessageId.value ?: return
    kotlinx.coroutines.delay(1700L)
    // Comparing with the captured id leaves a newer highlight untouched.
    if (highlightedMessageId.value == target) {
        highlightedMessageId.value = null
    }
}
