/*
 * Bundles the user's own participant, contacts and conversations with an optional mood and flags
 * for whether mood and shum numbers are supported.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.network.Participant

data class SocialSnapshot(
    val own: Participant,
    val contacts: List<PersonalContact>,
    val conversations: List<SocialConversation>,
    val ownMood: ProfileMood? = null,
    val moodSupported: Boolean = false,
    val shumNumberSupported: Boolean = false,
)
