/*
 * Turns the SDP create callbacks into a deferred result: success completes it with the created
 * description, and failure completes it exceptionally with an IllegalStateException carrying the
 * reason.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.SessionDescription

private class LocalDescriptionCreateAdapter(
    private val created: CompletableDeferred<SessionDescription>,
) : WebRtcAudio.SdpAdapter() {
    override fun onCreateSuccess(description: SessionDescription) {
        created.complete(description)
    }

    override fun onCreateFailure(reason: String) {
        created.completeExceptionally(IllegalStateException(reason))
    }
}
