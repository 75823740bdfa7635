/*
 * Runs action directly when ready() is true; otherwise it runs refresh() and then action() inside
 * ProcessSyncCoordinator.changeEncryption and returns that result.
 */
package com.welrilio.messenger.calls

import com.welrilio.messenger.network.ProcessSyncCoordinator

@Suppress("UNCHECKED_CAST")
internal suspend fun <T> withPreparedCallKeys(
    ready: () -> Boolean,
    refresh: () -> Unit,
    action: () -> T,
): T {
    if (ready()) return action()
    var result: T? = null
    ProcessSyncCoordinator.changeEncryption {
        refresh()
        result = action()
    }
    return result as T
}
