/*
 * Value for one participant device, where avatarId defaults to null and active to true.
 */
package com.welrilio.messenger.network

data class Participant(
    val deviceId: String,
    val displayName: String,
    val role: String,
    val canInvite: Boolean,
    val avatarId: String? = null,
    val active: Boolean = true
)
