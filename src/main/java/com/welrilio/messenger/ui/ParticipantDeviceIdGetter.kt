/*
 * Function object that reads a participant's deviceId, usable wherever a Participant-to-String
 * function is expected.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.network.Participant

private object ParticipantDeviceIdGetter : (Participant) -> String {
    override fun invoke(participant: Participant): String = participant.deviceId
}
