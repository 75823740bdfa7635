/*
 * Sends queued chat messages and relay spool items to the peer each time the pending channel is
 * signalled, until the connection stops. Each wake-up first pages through exchange.pending with a
 * cursor, sending and acknowledging every message. It then seals and sends relay items, limited by
 * the shared attempt set and the byte budget. session.peerDestination() runs before each step, and
 * history listeners are notified after each send.
 */
package com.welrilio.messenger.nearby.chat

import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyExchange
import com.welrilio.messenger.nearby.NearbySession
import com.welrilio.messenger.nearby.RelayHop
import com.welrilio.messenger.nearby.RelayReply
import com.welrilio.messenger.nearby.relay.RelaySpool
import kotlinx.coroutines.yield

internal suspend fun relayPump(
    connection: NearbyChatConnection,
    session: NearbySession,
    exchange: NearbyExchange,
    transport: RemoteCarrier,
    destination: String,
    relayAttempted: HashSet<String>,
) {
    while (true) {
        if (connection.stopped.get()) return
        // Blocks until changed() signals; the stopped check after it lets stop()'s own signal end
        // the loop.
        connection.pending.receive()
        if (connection.stopped.get()) return
        session.peerDestination()
        var cursor: MessageDatabase.NearbyCursor? = null
        do {
            // Stopping mid-page throws IllegalStateException instead of returning, which abandons
            // the rest of the batch.
            check(!connection.stopped.get())
            session.peerDestination()
            val page = exchange.pending(connection.chat, cursor)
            for (message in page.messages) {
                check(!connection.stopped.get())
                session.peerDestination()
                val prepared = exchange.preparePending(
                    connection.chat,
                    message.clientId,
                ) ?: continue
                val reply = transport.send(destination, prepared.encode(), 15)
                exchange.acknowledge(prepared, reply)
                connection.changedHistory()
            }
            cursor = page.next
            yield()
        } while (cursor != null && !connection.stopped.get())
        connection.relay?.queueFor(connection.peer)
        for (queued in connection.relay?.pending(connection.peer).orEmpty()) {
            val prepared = connection.relay?.outgoing(connection.peer, queued.id) ?: continue
            val cancel = prepared.role == RelaySpool.Role.CANCEL
            // An item and its cancel form count as separate attempts; for example, id 7 yields the
            // keys 7:false and 7:true.
            val attempt = "${prepared.id}:$cancel"
            if (attempt in relayAttempted) continue
            // Once the shared attempt set holds 32 entries, relay sending stops for this wake-up.
            if (relayAttempted.size >= 32) break
            check(!connection.stopped.get())
            session.peerDestination()
            val bytes = connection.account.current {
                RelayHop.seal(
                    prepared.envelope,
                    connection.encryption.nearbyRelayCrypto(connection.chat),
                    session.invitation.digest(),
                    session.destination,
                    destination,
                    cancel,
                ).encode()
            }
            // If the budget cannot cover the sealed size, relay sending stops until the next
            // wake-up.
            if (!connection.relayBudget.reserveSend(bytes.size)) break
            if (connection.relay?.recordAttempt(connection.peer, prepared) != true) continue
            relayAttempted += attempt
            val reply = transport.send(destination, bytes, 15)
            session.peerDestination()
            if (connection.relay?.transferred(connection.peer, prepared.id, reply) ==
                RelayReply.Kind.STORED
            ) {
                connection.status.value = uiText(R.string.copy_6add3485e69c, "Передано через своих")
            }
            connection.changedHistory()
        }
    }
}
