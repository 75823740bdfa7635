package com.welrilio.messenger.calls

/** Create the SDP offer for the given session. */
suspend fun offerSdp(session: WebRtcAudio) = session.offer()
