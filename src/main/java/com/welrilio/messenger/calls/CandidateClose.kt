/*
 * Closes the session held in the shared reference, skipping it when null.
 */
package com.welrilio.messenger.calls

import kotlin.jvm.internal.Ref

internal suspend fun closeCandidate(candidate: Ref.ObjectRef<WebRtcAudio?>) {
    candidate.element?.close()
}
