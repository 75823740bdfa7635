/*
 * Fetches the participant list from the transport, suspending until the call returns.
 */
package com.welrilio.messenger

import com.welrilio.messenger.network.Participant
import com.welrilio.messenger.network.SocialMessageTransport

internal suspend fun chatParticipants(transport: SocialMessageTransport): List<Participant> =
    transport.participants()
