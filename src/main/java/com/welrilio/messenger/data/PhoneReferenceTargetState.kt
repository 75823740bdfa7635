package com.welrilio.messenger.data

/**
 * Sequence and both contexts may be absent as null.
 */
internal data class PhoneReferenceTargetState(
    val wireVerified: Boolean,
    val sequence: Long?,
    val deviceContext: String?,
    val epochContext: String?,
    val status: MessageStatus,
    val control: Boolean
)
