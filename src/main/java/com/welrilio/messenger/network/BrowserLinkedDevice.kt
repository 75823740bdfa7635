/*
 * Immutable record with an id, label, expiry and optional creation time, compared by field values.
 */
package com.welrilio.messenger.network

data class BrowserLinkedDevice(
    val id: String,
    val label: String,
    val expiresAt: Long,
    val createdAt: Long? = null,
)
