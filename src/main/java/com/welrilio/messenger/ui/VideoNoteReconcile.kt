/*
 * Reads a video note's received-media state and returns it, first asking for the attachment to be
 * retried and an immediate sync when the note is unreconciled, from another device and not in a
 * final state.
 */
package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.media.VideoNote
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.SyncScheduler

internal fun videoNoteReconcile(
    context: Context,
    note: VideoNote,
    reconciled: Boolean
): String? = MessageDatabase(context).use { database ->
    val state = database.socialValue("media-received:${note.id}")
    // The checks short-circuit in order, so retryAttachment runs only when all earlier checks
    // pass; for example, state "discarded" skips the retry and the sync.
    if (
        !reconciled &&
        state !in setOf("invalid", "discarded", "unavailable") &&
        note.sender != DeviceIdentity(context).id &&
        database.retryAttachment(note.messageId, note.conversationId)
    ) {
        SyncScheduler.requestImmediate(context)
    }
    state
}
