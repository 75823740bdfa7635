/*
 * Tears down an encounter's parts and marks it retryable when its recovery record can be dropped.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyRecovery
import com.welrilio.messenger.nearby.chat.RemoteCarrier
import com.welrilio.messenger.nearby.reticulum.WifiDirectSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun runCleanup(
    watcher: Job?,
    radio: SealedRadio?,
    node: RemoteCarrier?,
    group: WifiDirectSession?,
    known: Boolean,
    finder: SealedDiscovery?,
    recovery: NearbyRecovery,
    encounter: SealedEncounter
) {
    // The outbox pump is stopped and awaited before the transports close.
    watcher?.cancelAndJoin()
    radio?.close()
    try {
        node?.close()
    } finally {
        group?.close()
    }
    // Recovery is cleared only if the interrupted-group check ran and discovery, if started,
    // cleaned up.
    if (known && (finder == null || finder.cleanupSucceeded)) {
        recovery.clear()
        encounter.safeToRetry = true
    }
}
