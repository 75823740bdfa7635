package com.welrilio.messenger.calls

/**
 * sdp may be null; complete travels with it as a separate flag.
 */
data class IceDescription(
    val sdp: String?,
    val complete: Boolean,
)
