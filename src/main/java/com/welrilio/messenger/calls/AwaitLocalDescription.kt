/*
 * Suspends until the given deferred yields a session description, rethrowing any failure it holds.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.SessionDescription

private suspend fun awaitLocalDescription(created: CompletableDeferred<SessionDescription>): SessionDescription =
    created.await()
