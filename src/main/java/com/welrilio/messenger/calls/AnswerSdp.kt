package com.welrilio.messenger.calls

/**
 * Returns what answer produces for the given SDP.
 */
private suspend fun WebRtcAudio.answerSdp(sdp: String): String =
    answer(sdp)
