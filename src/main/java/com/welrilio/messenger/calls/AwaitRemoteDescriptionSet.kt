/*
 * Suspends until applying the remote description completes or rethrows its failure.
 */
package com.welrilio.messenger.calls

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitRemoteDescriptionSet(setDeferred: CompletableDeferred<Unit>) {
    setDeferred.await()
}
