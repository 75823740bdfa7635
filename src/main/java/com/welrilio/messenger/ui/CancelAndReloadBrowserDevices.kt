/*
 * Cancels one device's pending approval, resets linkAttempted to false, then reloads devices; if
 * the cancel call throws, neither state is changed.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.BrowserLinkActions
import com.welrilio.messenger.network.BrowserLinkedDevice

internal suspend fun cancelAndReloadBrowserDevices(
    actions: BrowserLinkActions,
    deviceId: String,
    linkAttempted: MutableState<Boolean>,
    devices: MutableState<List<BrowserLinkedDevice>>
) {
    actions.cancelPendingApproval(deviceId)
    linkAttempted.value = false
    devices.value = actions.load()
}
