package com.welrilio.messenger.network

/**
 * Only message and retryable are required; the other fields default to null or false.
 */
class TransportException(
    message: String,
    val retryable: Boolean,
    val authenticationRequired: Boolean = false,
    val errorCode: String? = null,
    cause: Throwable? = null,
    val httpStatus: Int? = null,
    val blocked: Boolean = false,
    val retryAfterMillis: Long? = null,
    internal val retryAfterEnforced: Boolean = false,
) : Exception(message, cause)

/** No HTTP status came back: the request failed on the way (DNS, connect, reset, timeout). */
internal fun TransportException.isConnectionFailure(): Boolean = httpStatus == null && cause is java.io.IOException
