package com.welrilio.messenger.ui

import com.welrilio.messenger.calls.CallUi
import com.welrilio.messenger.media.VoicePlayback

import kotlinx.coroutines.flow.FlowCollector

// Stops voice playback as soon as a call goes live
internal class PlaybackStopCollector(private val playback: VoicePlayback) : FlowCollector<CallUi?> {
    /**
     * Null or non-live call values are ignored. Playback is only stopped here, never restarted.
     */
    override suspend fun emit(value: CallUi?) { if (value?.live == true) playback.stop() }
}
