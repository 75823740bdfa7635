/*
 * Holds an invite's code and its expiry, both kept as unparsed strings.
 */
package com.welrilio.messenger.network

data class CreatedInvite(
    val code: String,
    val expiresAt: String
)
