package com.welrilio.messenger.touch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

class SdpNegotiator(
    private val sessions: TouchSessions,
    private val id: String,
    private val transport: TouchSignalTransport,
) {

    suspend fun run(scope: CoroutineScope): String {
        // Presence overlaps connection creation and offer; await rethrows its failure before
        // returning.
        val presence = scope.async { PresencePublisher(transport).run() }
        val connection = sessions.create(id, true, transport)
        val offer = connection.offer()
        presence.await()
        return offer
    }
}
