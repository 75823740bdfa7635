/*
 * Starts recovery only when the lost network is the last recorded one.
 */
package com.welrilio.messenger.calls

import android.net.Network

internal fun AudioCalls.onNetworkLost(network: Network) {
    if (lastNetwork == network) recover()
}
