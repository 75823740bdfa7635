/*
 * Completes a Unit deferred when a description is set, or fails it with an IllegalStateException
 * holding the reason; create callbacks stay no-ops.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.CompletableDeferred

private class LocalDescriptionSetAdapter(
    private val setDeferred: CompletableDeferred<Unit>,
) : WebRtcAudio.SdpAdapter() {
    override fun onSetSuccess() {
        setDeferred.complete(Unit)
    }

    override fun onSetFailure(reason: String) {
        setDeferred.completeExceptionally(IllegalStateException(reason))
    }
}
