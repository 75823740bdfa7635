/*
 * Validates a device ID and secret, exposes them as a bearer header, and keeps the secret out of
 * toString.
 */
package com.welrilio.messenger.network

class DeviceCredential private constructor(
    val deviceId: String,
    val secret: String,
) {
    companion object {
        /**
         * Matches UUID shape with version 1–5 and variant 8, 9, a or b, case-insensitively.
         */
        private val deviceIdPattern = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Exactly 43 URL-safe base64 characters.
         */
        private val secretPattern = Regex("^[A-Za-z0-9_-]{43}$")

        /**
         * The private constructor forces callers through here, where invalid input yields null
         * rather than an exception.
         */
        fun create(deviceId: String, secret: String): DeviceCredential? {
            if (!deviceIdPattern.matches(deviceId) || !secretPattern.matches(secret)) return null
            return DeviceCredential(deviceId.lowercase(), secret)
        }
    }

    val authorizationHeader: String
        get() = "Bearer $deviceId.$secret"

    override fun toString(): String = "DeviceCredential(deviceId=$deviceId, secret=<redacted>)"
}
