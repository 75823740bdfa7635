/*
 * Pairs a profile name and avatar with a device credential.
 */
package com.welrilio.messenger.network

data class RedeemedInvite(
    val displayName: String,
    val avatarId: String,
    val credential: DeviceCredential
)
