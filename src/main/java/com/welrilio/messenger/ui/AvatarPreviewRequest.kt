/*
 * Carries the arguments that AvatarPreviewDialog needs to show one avatar.
 */
package com.welrilio.messenger.ui

internal data class AvatarPreviewRequest(
    val avatarId: String,
    val displayName: String?,
    val isGroup: Boolean = false
)
