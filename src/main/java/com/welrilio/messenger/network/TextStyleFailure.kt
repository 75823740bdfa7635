/*
 * Reasons a text style request can fail, carried by TextStyleHttpException.
 */
package com.welrilio.messenger.network

enum class TextStyleFailure {
    UNAVAILABLE,
    QUOTA,
    NETWORK,
    TIMEOUT,
    INVALID,
    UNAUTHORIZED,
}
