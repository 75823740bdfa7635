package com.welrilio.messenger.notifications

data class PushRegistrationKey(
    val serverUrl: String,
    val deviceId: String,
    private val authorization: String,
    private val token: String,
) {
    override fun toString(): String = "PushRegistrationKey(<redacted>)"
}
