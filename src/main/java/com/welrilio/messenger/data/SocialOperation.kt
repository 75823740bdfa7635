/*
 * Holds one social operation's id and command text, plus an optional error.
 */
package com.welrilio.messenger.data

data class SocialOperation(
    val id: String,
    val command: String,
    val error: String? = null,
)
