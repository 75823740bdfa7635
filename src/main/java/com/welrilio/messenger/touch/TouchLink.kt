package com.welrilio.messenger.touch

/**
 * The state of the touch link as it affects the screen.
 */
data class TouchLink(
    /** Whether a touch can reach this contact at all. */
    val ready: Boolean = false,
    /** Where the recipient is touching their screen right now; empty means they are not. */
    val remote: List<ContactPoint> = emptyList(),
    /** Whether that remote touch is running late. */
    val delayed: Boolean = false,
    /** Round-trip time to the recipient's phone; null until it is known. */
    val rtt: Long? = null,
)
