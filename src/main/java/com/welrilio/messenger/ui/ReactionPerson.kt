/*
 * A reacting person's display name and avatar id, both optional.
 */
package com.welrilio.messenger.ui

internal data class ReactionPerson(
    val name: String?,
    val avatarId: String?
)
