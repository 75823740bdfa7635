/*
 * Watches video drafts and sends a finished note once while auto-send is armed; any draft error
 * disarms it.
 */
package com.welrilio.messenger

import com.welrilio.messenger.media.VideoNoteRecorder

internal suspend fun ChatViewModel.collectVideoDrafts(
    recorder: VideoNoteRecorder,
) {
    recorder.state.collect { draft ->
        if (draft.video != null && !draft.busy && autoSendVideo) {
            // Cleared before sending so later emissions of the same ready draft do not send it
            // again.
            autoSendVideo = false
            sendVideoNote()
        }
        if (draft.error != null) {
            autoSendVideo = false
        }
    }
}
