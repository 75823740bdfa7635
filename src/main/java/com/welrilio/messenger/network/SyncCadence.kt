/*
 * Chooses the sync polling delay from the connection state, pending outbound messages and realtime
 * health.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.ConnectionState

internal object SyncCadence {
    fun delayMillis(
        state: ConnectionState,
        hasPendingMessages: Boolean,
        realtimeHealthy: Boolean = false,
    ): Long = when {
        // Pending messages take priority, so online with a healthy realtime link still polls every
        // 5 seconds.
        state == ConnectionState.ONLINE && hasPendingMessages -> 5_000L
        state == ConnectionState.ONLINE && realtimeHealthy -> 60_000L
        state == ConnectionState.ONLINE -> 10_000L
        state == ConnectionState.CONNECTING -> 10_000L
        state == ConnectionState.SERVER_UNREACHABLE -> 10_000L
        else -> 30_000L
    }
}
