/*
 * Lists three routing outcomes for an outgoing message; only the constants are defined here.
 */
package com.welrilio.messenger.data

enum class OutgoingRouteDecision {
    KEEP_DEVICE,
    USE_LEGACY,
    WAIT_FOR_DEVICE,
}
