/*
 * Closes the given session if there is one; null does nothing.
 */
package com.welrilio.messenger.calls

internal suspend fun closeSession(closing: WebRtcAudio?) {
    closing?.close()
}
