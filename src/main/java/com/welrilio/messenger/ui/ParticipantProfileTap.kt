package com.welrilio.messenger.ui

import com.welrilio.messenger.network.Participant

/**
 * A no-argument callback that passes its captured participant to onProfile on each call.
 */
internal class ParticipantProfileTap(private val onProfile: (Participant) -> Unit, private val m: Participant) : () -> Unit {
    override fun invoke(): Unit {
        onProfile(m)
    }
}
