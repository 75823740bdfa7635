/*
 * Holds a device id, display name and optional avatar id.
 */
package com.welrilio.messenger.data

data class ShumNumberBlock(
    val deviceId: String,
    val displayName: String,
    val avatarId: String?,
)
