/*
 * Private counterpart of ToggleSelectionAction with an identical body: invoking it passes the same
 * id set, snapshot map and message to toggleSelection.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.data.Message

private class ToggleSelectionMenuAction(
    private val message: Message,
    private val selectedIds: MutableState<Set<String>>,
    private val selectedSnapshots: MutableState<Map<String, Message>>
) : Function0<Unit> {
    override fun invoke() {
        toggleSelection(
            selectedIds,
            selectedSnapshots,
            message
        )
    }
}
