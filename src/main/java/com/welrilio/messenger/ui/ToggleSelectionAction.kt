/*
 * Toggles one message in the selection by calling toggleSelection with the shared id set, the
 * id-keyed snapshot map and the message.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.data.Message

internal class ToggleSelectionAction(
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
