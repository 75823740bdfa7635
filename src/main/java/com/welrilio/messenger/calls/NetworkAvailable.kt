/*
 * Records the network and recovers only when it replaces a different known one.
 */
package com.welrilio.messenger.calls

import android.net.Network

internal fun AudioCalls.onNetworkAvailable(network: Network) {
    val changed = lastNetwork != null && lastNetwork != network
    lastNetwork = network
    if (changed) recover()
}
