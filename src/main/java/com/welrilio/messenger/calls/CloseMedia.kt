package com.welrilio.messenger.calls

/**
 * Delegates to close and returns its result.
 */
private suspend fun WebRtcAudio.closeMedia() = close()
