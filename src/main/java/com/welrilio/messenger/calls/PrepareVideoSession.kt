/*
 * Calls prepareVideo(false) on the session and returns its result.
 */
package com.welrilio.messenger.calls

internal suspend fun prepareVideoSession(session: WebRtcAudio) = session.prepareVideo(false)
