/*
 * Holds one photo's media record as parsed from a server reply, with state and availability.
 */
package com.welrilio.messenger.network

class EpochMediaMetadata(
    val photoJson: String,
    val channel: String,
    val author: String,
    val sequence: String?,
    val expiresAt: Long,
    val uploadAcceptedAt: Long?,
    val state: String,
    val available: Boolean,
)
