/*
 * Turns the given session's local camera on or off, suspending until done.
 */
package com.welrilio.messenger.calls

suspend fun runUpdateCamera(session: WebRtcAudio, enabled: Boolean) {
    session.video.camera(enabled)
}
