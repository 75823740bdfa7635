/*
 * Adds a duration and a duration limit, both in milliseconds, to a protected attachment.
 */
package com.welrilio.messenger.media

interface PlayableAudio : ProtectedAttachment {
    val durationMs: Int
    val durationLimitMs: Int
}
