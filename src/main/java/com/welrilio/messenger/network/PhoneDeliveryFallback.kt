/*
 * Decides whether a failed per-device send may fall back to a phone-number route.
 * withPhoneDeliveryFallback rethrows cancellation, authentication, revocation, 401/403/429 and
 * enforced retry-after failures. It returns null only for a recoverable device/context code or a
 * retryable server or connection error that commitPhoneRoute accepts. preferPhoneReference turns a
 * few pending-encryption errors into false.
 */
package com.welrilio.messenger.network

import java.util.concurrent.CancellationException

private val renewableDeviceContexts = setOf(
    "context_sealed",
    "context_expired",
    "device_context_expired",
    "device_roster_changed",
    "device_membership_changed",
    "device_membership_expired",
    "context_members_changed",
    "device_context_changed"
)

internal fun renewableDeviceContext(error: Exception): Boolean =
    deviceFailureCode(error) in renewableDeviceContexts

/**
 * Transport errors are matched by errorCode and any other exception by its message, so a plain
 * exception whose message is a listed code also counts.
 */
private fun deviceFailureCode(error: Exception): String? = when (error) {
    is TransportException -> error.errorCode
    else -> error.message
}

internal fun mustPreserveDeviceSendFailure(error: Exception): Boolean =
    error is CancellationException ||
        (error as? TransportException)?.let { transport ->
            transport.authenticationRequired ||
                transport.errorCode == "device_revoked" ||
                transport.httpStatus in setOf(401, 403, 429) ||
                transport.retryAfterEnforced
        } == true

internal inline fun preferPhoneReference(choose: () -> Boolean): Boolean = try {
    choose()
} catch (error: TransportException) {
    // Only a retryable, blocked error with no HTTP status and a pending-encryption code gives
    // false; every other transport error propagates.
    if (!mustPreserveDeviceSendFailure(error) &&
        error.httpStatus == null &&
        error.retryable &&
        error.blocked &&
        error.errorCode in setOf("encryption_setup_pending", "encryption_peer_pending")
    ) false else throw error
} catch (error: IllegalStateException) {
    if (error.message != "fresh_old_send_frozen") throw error else false
}

internal suspend fun <T : Any> withPhoneDeliveryFallback(
    sendDevice: suspend () -> T?,
    commitPhoneRoute: (Exception) -> Boolean
): T? {
    try {
        return sendDevice()
    } catch (error: Exception) {
        if (mustPreserveDeviceSendFailure(error)) throw error
        val code = deviceFailureCode(error)
        // Example: a retryable TransportException with status 503 and a null code is recoverable,
        // but with code "x" it is not, since the code must be null.
        val recoverableDeviceContext = renewableDeviceContext(error) ||
            code in setOf(
                "device_keys_pending",
                "context_not_ready",
                "context_still_active",
                "context_limit",
                "contact_device_trust_missing",
                "contact_roster_sync_incomplete",
                "device_media_peer_not_ready"
            ) ||
            (error is TransportException && error.retryable && code == null &&
                (error.httpStatus in 500..599 || error.isConnectionFailure()))
        // commitPhoneRoute is consulted only for recoverable errors; if it returns false the
        // original error is rethrown.
        if (!recoverableDeviceContext || !commitPhoneRoute(error)) throw error
        return null
    }
}
