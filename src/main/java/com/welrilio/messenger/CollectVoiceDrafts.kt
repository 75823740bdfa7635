/*
 * Watches voice drafts and sends a finished recording once while auto-send is armed; any draft
 * error disarms it.
 */
package com.welrilio.messenger

import com.welrilio.messenger.media.VoiceRecorder

internal suspend fun ChatViewModel.collectVoiceDrafts(
    recorder: VoiceRecorder,
) {
    recorder.state.collect { draft ->
        if (draft.voice != null && !draft.busy && autoSendVoice) {
            // Cleared first so repeated ready emissions cannot trigger a second send.
            autoSendVoice = false
            sendVoice()
        }
        if (draft.error != null) {
            autoSendVoice = false
        }
    }
}
