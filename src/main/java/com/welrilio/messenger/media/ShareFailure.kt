/*
 * Defines six fixed share-failure values that a when expression can match exhaustively.
 */
package com.welrilio.messenger.media

internal enum class ShareFailure {
    EMPTY,
    TOO_MANY,
    UNSUPPORTED,
    NO_ACCESS,
    BUSY,
    TEXT_TOO_LONG
}
