/*
 * Stores a note about a peer, keyed by the own device id and the peer's device id.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.ChatViewModel
import com.welrilio.messenger.network.Participant

private suspend fun saveNote(
    viewModel: ChatViewModel,
    ownDeviceId: String,
    peer: Participant,
    note: String,
) {
    viewModel.saveContactNote(ownDeviceId, peer.deviceId, note)
}
