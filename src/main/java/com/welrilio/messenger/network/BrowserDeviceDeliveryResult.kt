/*
 * Carries four delivery counts, an optional next-after cursor and a more flag.
 */
package com.welrilio.messenger.network

internal data class BrowserDeviceDeliveryResult(
    val completed: Int,
    val deferred: Int,
    val sent: Int,
    val received: Int,
    val nextAfter: String?,
    val more: Boolean = false,
)
