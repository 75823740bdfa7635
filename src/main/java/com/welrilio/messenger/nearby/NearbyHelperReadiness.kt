/*
 * Pairs a helper state with an optional delay before readiness is checked again.
 */
package com.welrilio.messenger.nearby

data class NearbyHelperReadiness(
    val state: State,
    val recheckAfterMillis: Long? = null,
) {
    enum class State { DISABLED, NEEDS_INTERNET, BLOCKED, READY }
}
