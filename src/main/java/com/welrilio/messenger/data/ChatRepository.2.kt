package com.welrilio.messenger.data

/**
 * Keeps ONLINE while syncing; any other state is shown as connecting.
 */
fun connectionStateDuringSync(current: ConnectionState): ConnectionState = when (current) {
    // Only ONLINE stays ONLINE; OFFLINE, LOCAL_ONLY and SERVER_UNREACHABLE all become CONNECTING.
    ConnectionState.ONLINE -> ConnectionState.ONLINE
    else -> ConnectionState.CONNECTING
}
