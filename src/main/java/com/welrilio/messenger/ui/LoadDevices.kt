/*
 * Replaces the device list with whatever actions.load returns. Because this is a suspend function
 * value, it must run in a coroutine, and if load fails, the old list stays.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.BrowserLinkActions
import com.welrilio.messenger.network.BrowserLinkedDevice

internal class LoadDevices(
    private val
    actions:
    BrowserLinkActions,
    private val devices: MutableState<List<BrowserLinkedDevice>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        devices.value = actions.load()
    }
}
