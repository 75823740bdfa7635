/*
 * Returns the string from the session's offer call, suspending until that call completes.
 */
package com.welrilio.messenger.calls

suspend fun AudioCallsRecoverOffer(session: WebRtcAudio): String =
    session.offer()
