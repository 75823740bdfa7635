package com.welrilio.messenger.calls

private suspend fun WebRtcAudio.collectVideoState(calls: AudioCalls, id: String) {
        // Suspends while collecting and returns only if the flow completes.
        video.state.collect(VideoStateCollector(calls, id))
    }
