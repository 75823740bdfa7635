/*
 * Suspends until the decoded video frame count arrives, with no timeout.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitReceivedVideoFrames(result: CompletableDeferred<Long>): Long = result.await()
