/*
 * Tells the disintegration effect which messages were removed, publishes the new message list,
 * then waits one frame before pruning detached entries.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.welrilio.messenger.data.Message

internal suspend fun pruneAfterRemoval(
    disintegration: MessageDisintegration,
    removedMessageIds: Set<String>,
    messages: List<Message>,
    lastDrawnMessages: MutableState<List<Message>>
) {
    disintegration.removed(removedMessageIds)
    lastDrawnMessages.value = messages
    // Waiting one frame lets the new list be drawn before pruning.
    withFrameNanos {}
    disintegration.pruneDetached()
}
