/*
 * Suspends until the given recording's stop call returns.
 */
package com.welrilio.messenger.calls

internal suspend fun stopRecording(recording: CallRecording) {
    recording.stop()
}
