package com.welrilio.messenger.ui

/**
 * Equality includes toggle, and lambdas compare by identity.
 */
data class ShumotekaAddition(
    val saved: Boolean,
    val busy: Boolean,
    val error: String?,
    val toggle: () -> Unit,
)
