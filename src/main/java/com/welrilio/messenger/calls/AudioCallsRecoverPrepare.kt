/*
 * Calls the session's prepareVideo with true and returns its Boolean result unchanged.
 */
package com.welrilio.messenger.calls

suspend fun AudioCallsRecoverPrepare(session: WebRtcAudio): Boolean =
    session.prepareVideo(true)
