/*
 * Describes whether a nearby chat can send directly and through a relay, with an optional expiry
 * and a delay before it should be checked again.
 */
package com.welrilio.messenger.nearby

data class NearbyChatReadiness(
    val direct: Direct,
    val relay: Relay,
    val expiresAt: Long? = null,
    val recheckAfterMillis: Long? = null,
) {
    enum class Direct { READY, VERIFY_CODE, SETUP_REQUIRED, CONTACT_UPDATING, UNAVAILABLE }
    enum class Relay { DISABLED, CHAT_NOT_READY, NEEDS_INTERNET, BLOCKED, READY }
}
