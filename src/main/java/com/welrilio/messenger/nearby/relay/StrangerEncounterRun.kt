/*
 * Runs one stranger encounter in a coroutine scope whose finally always hands every created
 * resource to EncounterCleanup under NonCancellable. The holders declared before the try show
 * cleanup how far setup got. After discovery yields a Connection, the network is recorded for
 * recovery and the group is opened. A chain radio and an endpoint radio then share one carrier,
 * whose incoming frames are routed by their first four bytes. The loop moves spool entries to the
 * peer until the encounter stops being current or the link drops, waiting up to five seconds for
 * an outbox signal when nothing moved.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyRecovery
import com.welrilio.messenger.nearby.chat.RemoteCarrier
import com.welrilio.messenger.nearby.reticulum.WifiDirectSession
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One stranger meeting: Wi-Fi Direct discovery with the relay handshake, the temporary group, the
 * carrier over it, then chain custody and endpoint delivery with the peer while the encounter
 * stays current. Outbox changes wake the exchange.
 */
internal suspend fun runEncounter(encounter: StrangerEncounter): Unit = coroutineScope {
    val watcher = Ref.ObjectRef<Job?>()
    val chain = Ref.ObjectRef<StrangerChainRadio?>()
    val endpoint = Ref.ObjectRef<StrangerEndpointRadio?>()
    val transport = Ref.ObjectRef<RemoteCarrier?>()
    val radio = Ref.ObjectRef<WifiDirectSession?>()
    val cleaned = Ref.BooleanRef()
    val recoveryKnown = Ref.BooleanRef()
    val discovery = Ref.ObjectRef<StrangerDiscovery?>()
    val recovery = NearbyRecovery(encounter.root)
    val pending = Channel<Unit>(Channel.CONFLATED)
    // encounter.current() throws once the encounter is no longer current; that failure is the stop
    // check for discovery, the group open and the loop.
    val cancelled = { runCatching { encounter.current() }.isFailure }
    try {
        val session = WifiDirectSession(encounter.context, GroupStop(encounter)).also { radio.element = it }
        // A group left behind by an interrupted meeting is removed before a new one forms.
        recovery.read()?.let(session::cleanInterruptedInvitation)
        recoveryKnown.element = true
        val carrier = RemoteCarrier(encounter.context, NodeStop(encounter)).also { transport.element = it }
        encounter.carrier.set(carrier)
        val destination = carrier.prepare()
        // Throws here, before discovery starts, if the encounter is already stale.
        encounter.current()
        val ready = encounter.ready
        val finder = StrangerDiscovery(encounter.context, ready.trust, StrangerDiscoveryHandshake.Credential(ready.identity, ready.keys),
            FinderCheck(encounter), encounter.observe).also { discovery.element = it }
        val found = finder.connectAutomatic(destination, cancelled)
        val connection = found.connection
        // Recorded before the group is joined, so an interrupted run leaves a record for
        // cleanInterruptedInvitation on the next start.
        recovery.write(connection.invitation.network)
        val link = session.open(connection.invitation.network, connection.invitation.passphrase, found.host, cancelled = cancelled)
        val peer = connection.peer.owner
        val chainRadio = StrangerChainRadio(encounter.owner, peer, connection.session, connection.localDestination,
            connection.peerDestination, ready.trust, encounter.exchange, encounter.spool, encounter.account, encounter.budget,
            ready.keys, ready.identity, endpointClock, ChainLinkCheck(encounter)).also { chain.element = it }
        val endpointRadio = StrangerEndpointRadio(encounter.owner, connection.session, connection.localDestination, ready.trust,
            encounter.exchange, encounter.spool, encounter.account, encounter.budget, ready.keys, ready.identity, endpointClock,
            FinalLinkCheck(encounter)).also { endpoint.element = it }
        // Chain frames and endpoint frames are told apart by their leading kind.
        carrier.open(link.localIp, if (found.host) null else link.ownerIp) { bytes ->
            val kind = if (bytes.size >= 4) ByteBuffer.wrap(bytes).int else 0
            if (kind == StrangerChainWire.DEPOSIT || kind == StrangerChainWire.RETURN) chainRadio.receive(bytes)
            else endpointRadio.receive(bytes)
        }
        carrier.announce()
        encounter.connected(peer, connection.session)
        watcher.element = launch { PendingForwarder(pending).run() }
        // Every outgoing send goes to the peer's destination from the handshake.
        val network = { bytes: ByteArray -> carrier.send(connection.peerDestination, bytes, 20) }
        // One entry that cannot move to this peer does not end the meeting.
        fun attempt(block: () -> Boolean): Boolean = try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
        while (!cancelled() && session.isConnected(link)) {
            encounter.current()
            // moved starts as the result of preparing outgoing entries for this peer.
            var moved = attempt { encounter.prepareOutgoing(peer) }
            encounter.spool.encounterEntries(peer).forEach { entry ->
                val original = entry.original ?: entry.envelope
                // attempt runs before the || moved test, so every entry is tried even after an
                // earlier one moved.
                moved = attempt {
                    when {
                        entry.role == RelaySpool.Role.RETURN -> chainRadio.returnReceipt(entry.id, network)
                        // The recipient itself takes the parcel as its endpoint, never as a helper.
                        original.packet.recipient == peer -> entry.role == RelaySpool.Role.CARRY &&
                            endpointRadio.forward(entry.id, connection.peerDestination, network)
                        else -> chainRadio.transfer(entry.id, network)
                    }
                } || moved
            }
            // A move announces the change and loops at once; otherwise the loop waits up to 5_000
            // ms for a pending signal, then checks again.
            if (moved) encounter.changed() else withTimeoutOrNull(5_000) { PendingWaiter(pending).await() }
        }
    } finally {
        withContext(NonCancellable) {
            EncounterCleanup(watcher, chain, endpoint, encounter, transport, radio, cleaned, recoveryKnown, discovery, recovery).run()
        }
    }
}
