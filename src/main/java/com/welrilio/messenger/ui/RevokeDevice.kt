/*
 * Revokes one device, then closes the removal prompt and reloads the list from actions.load. If
 * revoke throws, the prompt stays open and the list is unchanged.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.network.BrowserLinkActions
import com.welrilio.messenger.network.BrowserLinkedDevice

internal class RevokeDevice(
    private val
    actions:
    BrowserLinkActions,
    private val device: BrowserLinkedDevice,
    private val removing: MutableState<BrowserLinkedDevice?>,
    private val devices: MutableState<List<BrowserLinkedDevice>>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        actions.revoke(device)
        removing.value = null
        devices.value = actions.load()
    }
}
