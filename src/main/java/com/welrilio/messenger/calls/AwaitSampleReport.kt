/*
 * Suspends until a stats report arrives, rethrowing any failure, with no timeout.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.CompletableDeferred
import org.webrtc.RTCStatsReport

private suspend fun awaitSampleReport(result: CompletableDeferred<RTCStatsReport>): RTCStatsReport =
    result.await()
