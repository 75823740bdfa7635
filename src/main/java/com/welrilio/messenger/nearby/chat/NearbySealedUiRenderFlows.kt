/*
 * Calls refresh with the token on outbox, sync-progress and clock signals, suspending while it
 * collects.
 */
package com.welrilio.messenger.nearby.chat

import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.network.SyncProgress
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart

private suspend fun NearbySealedUi.renderFlows(token: Long) {
    // onStart requests one initial refresh, and debounce(150) merges bursts: signals at 0, 50 and
    // 100 ms give a single refresh at 250 ms.
    merge(
        NearbyChanges.outbox.nearbyOutboxRefresh(),
        SyncProgress.changes,
        clockChanges()
    ).onStart { emit(Unit) }.debounce(150).collect { refresh(token) }
}
