/*
 * Merges each emitted video state into the shared call UI state of calls, only while that state is
 * live and matches this id, then triggers speaker or camera updates on changes.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.flow.FlowCollector

internal class VideoStateCollector(
    private val calls: AudioCalls,
    private val id: String
) : FlowCollector<VideoState> {
    override suspend fun emit(state: VideoState) {
                val ui = calls._state.value
                    ?.takeIf { it.id == id && it.live }
                    ?: return
                // Keeps the previous video state so the checks below detect real transitions after
                // the copy replaces it.
                val old = ui.video
                calls._state.value = ui.copy(
                    videoCall = ui.videoCall || state.remote || state.local,
                    cameraWanted = ui.cameraWanted && state.error == null,
                    video = state,
                    videoNotice = state.error ?: ui.videoNotice
                )
                // Switches to speaker only the first time remote video appears, not on every
                // emission.
                if (state.remote && !old.remote) calls.preferSpeaker()
                if (state.ready != old.ready || state.error != old.error) calls.updateCamera()
            }
}
