/*
 * Rebuilds selection state from the given messages, keyed by clientId.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.data.Message

internal fun syncSelection(
    selected: List<Message>,
    selectedMessageSnapshots: MutableState<Map<String, Message>>,
    selectedMessages: MutableState<Set<String>>,
) {
    // associateBy keeps the last message for a duplicate clientId.
    selectedMessageSnapshots.value = selected.associateBy { it.clientId }
    selectedMessages.value = selectedMessageSnapshots.value.keys
}
