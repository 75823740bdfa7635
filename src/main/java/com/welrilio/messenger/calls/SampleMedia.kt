package com.welrilio.messenger.calls

/**
 * Delegates to sample and returns its result.
 */
private suspend fun WebRtcAudio.sampleMedia() =
    sample()
