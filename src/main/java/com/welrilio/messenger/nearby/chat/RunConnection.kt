/*
 * Runs one direct nearby chat from discovery to teardown inside a single coroutine scope. Every
 * resource it creates (radio session, carrier, discovery, chosen session, broadcast receiver,
 * radio watch job) is kept in a holder declared before the try. The finally block can then hand
 * all of them to connectionCleanup under NonCancellable, even when a step throws or the scope is
 * cancelled. Host and joiner take different discovery paths, but both end with a NearbySession in
 * chosen. That session is published through authRef before the carrier starts delivering frames.
 * Cancellation is rethrown, and any other failure becomes a LINK_LOST stop.
 */
package com.welrilio.messenger.nearby.chat

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.welrilio.messenger.nearby.NearbyControl
import com.welrilio.messenger.nearby.NearbyExchange
import com.welrilio.messenger.nearby.NearbyPresence
import com.welrilio.messenger.nearby.NearbyRecovery
import com.welrilio.messenger.nearby.NearbySession
import com.welrilio.messenger.nearby.RelayHop
import com.welrilio.messenger.nearby.reticulum.NearbyDiscovery
import com.welrilio.messenger.nearby.reticulum.WifiDirectSession
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One direct nearby chat session: the sealed presence search, the invitation and its
 * acknowledgement, the temporary Wi-Fi Direct group, the carrier, the HELLO/PROOF/CONFIRM/READY
 * handshake, then the message and relay pump for at most ten minutes.
 */
internal suspend fun runConnection(connection: NearbyChatConnection): Unit = coroutineScope {
    // Set only when closing discovery throws, so cleanup can tell that closing was tried and
    // failed.
    val discoveryCleanupFailed = Ref.BooleanRef()
    // Conflated, so any burst of radio change broadcasts leaves at most one pending signal for
    // radioLinkWatch.
    val radioChanges = Channel<Unit>(Channel.CONFLATED)
    val radioWatch = Ref.ObjectRef<Job?>()
    // Read by the carrier's receive callback; it is set before carrier.open, so that callback
    // finds the chosen session.
    val authRef = AtomicReference<NearbySession?>()
    val node = Ref.ObjectRef<RemoteCarrier?>()
    // Becomes true only after the recovery record has been read, telling cleanup whether that
    // state is known.
    val recoveryKnown = Ref.BooleanRef()
    val recovery = NearbyRecovery(connection.root)
    val receiver = Ref.ObjectRef<BroadcastReceiver?>()
    val discovery = Ref.ObjectRef<NearbyDiscovery?>()
    val auth = Ref.ObjectRef<NearbySession?>()
    val radio = Ref.ObjectRef<WifiDirectSession?>()
    // Passed as the stop check to both discovery searches and to the radio open.
    val stopped = StoppedCheck(connection.stopped)
    try {
        // Built once and used by every presence check and by the chosen session, on both the
        // hosting and joining paths.
        val crypto = connection.account.bind(connection.encryption.nearbySessionCrypto(connection.chat))
        val session = WifiDirectSession(connection.context) { connection.stop(NearbyChatConnection.End.LINK_LOST) }
            .also { radio.element = it }
        // A group left behind by an interrupted session is removed before a new one forms.
        recovery.read()?.let(session::cleanInterruptedInvitation)
        recoveryKnown.element = true
        // Also stored in connection.nodeRef; losing the carrier ends the connection as
        // CARRIER_LOST.
        val carrier = RemoteCarrier(connection.context, { connection.stop(NearbyChatConnection.End.CARRIER_LOST) })
            .also { node.element = it; connection.nodeRef.set(it) }
        // This side's destination, which both the host and join sessions put into what they send.
        val destination = carrier.prepare()
        // Start of the search; the host's acknowledgement wait is sized from the time already
        // spent here.
        val searched = SystemClock.elapsedRealtime()
        val nearby = NearbyDiscovery(connection.context,
            if (connection.hosting) DiscoveryFinder1(connection) else DiscoveryFinder2(connection)).also { discovery.element = it }
        val chosen = if (connection.hosting) {
            // The host answers the first valid seek with an invitation for that seek's session.
            var seek: NearbyControl? = null
            // The callback returns true only for a seek that decodes and passes
            // NearbyPresence.accept, and keeps that seek; decode or accept failures return false.
            nearby.discover(NearbyPresence.SEARCH_MILLIS, stopped) { bytes ->
                runCatching { NearbyControl.decode(bytes).also { NearbyPresence.accept(crypto, it) } }
                    .getOrNull()?.also { seek = it } != null
            }
            // The first eight characters of a random UUID make the group name different for each
            // session.
            val password = UUID.randomUUID().toString().take(8)
            // 24 random bytes in base64 give a 32-character passphrase with no padding.
            val passphrase = ByteArray(24).also(SecureRandom()::nextBytes).let(Base64.getEncoder()::encodeToString)
            // checkNotNull throws if no valid seek was found; the outer catch turns that into a
            // LINK_LOST stop.
            val host = NearbySession.host(crypto, destination, "DIRECT-sh-shumIM-$password", passphrase,
                sessionId = checkNotNull(seek).session).also { auth.element = it }
            nearby.advertise(host.invitation.encode())
            val joined = AtomicBoolean(false)
            // The wait gets whatever hostAgreementMillis allows after the time already spent
            // searching; a valid acknowledgement sets joined.
            nearby.discover(NearbyPresence.hostAgreementMillis(SystemClock.elapsedRealtime() - searched), stopped) { bytes ->
                runCatching { NearbyPresence.acceptAcknowledgement(crypto, host.invitation, NearbyControl.decode(bytes)) }
                    .isSuccess.also { if (it) joined.set(true) }
            }
            // Throws when InvitationCheck over joined yields false, so an unacknowledged
            // invitation ends the run as LINK_LOST.
            check(InvitationCheck(joined)())
            host
        } else {
            // The joiner first advertises its seek, then waits for an invitation that
            // NearbyPresence.invitation accepts for that seek.
            val seek = NearbyPresence.seek(crypto)
            nearby.advertise(seek.encode())
            var invite: NearbyControl? = null
            nearby.discover(NearbyPresence.SEARCH_MILLIS, stopped) { bytes ->
                runCatching { NearbyControl.decode(bytes).also { NearbyPresence.invitation(crypto, seek, it) } }
                    .getOrNull()?.also { invite = it } != null
            }
            // checkNotNull throws when no invitation arrived during the search.
            val joiner = NearbySession.join(crypto, destination, checkNotNull(invite)).also { auth.element = it }
            // The acknowledgement replaces the seek in the advertisement, so the host reads it
            // from the same service.
            nearby.replaceAdvertisement(NearbyPresence.acknowledge(crypto, seek, joiner.invitation).encode())
            nearby.awaitGroupOwner(NearbyPresence.AGREEMENT_MILLIS, stopped)
            joiner
        }
        // Cleared before close so cleanup never closes discovery a second time; if close throws,
        // the flag records that instead.
        discovery.element = null
        try {
            nearby.close()
        } catch (error: Exception) {
            discoveryCleanupFailed.element = true
            throw error
        }
        // Recorded before the group is joined, so a run cut short here leaves a record that the
        // next start hands to cleanInterruptedInvitation.
        recovery.write(chosen.details.network)
        authRef.set(chosen)
        val link = session.open(chosen.details.network, chosen.details.passphrase, connection.hosting, cancelled = stopped)
        val exchange = NearbyExchange(connection.database, connection.encryption, connection.owner, connection.account)
        val authenticated = CompletableDeferred<Unit>()
        // Control frames drive the host's handshake; relay hops and message packets need an
        // authenticated peer.
        carrier.open(link.localIp, if (connection.hosting) null else link.ownerIp) { bytes ->
            val current = checkNotNull(authRef.get())
            when {
                // Every control frame goes to the session, and its answer is the reply; a READY
                // answer completes authenticated, which releases the host's authWait.
                NearbyControl.isControl(bytes) -> current.accept(NearbyControl.decode(bytes))
                    .also { if (it.kind == NearbyControl.Kind.READY) authenticated.complete(Unit) }.encode()
                // checkNotNull throws when this connection has no relay; the hop is checked with
                // the invitation digest and both destinations.
                RelayHop.isHop(bytes) -> checkNotNull(connection.relay)
                    .acceptHop(connection.peer, current.invitation.digest(), current.peerDestination(), current.destination, bytes)
                    .also { connection.scope.launch { endpointHistory3(connection) } }
                else -> {
                    current.peerDestination()
                    val received = exchange.receive(bytes)
                    // History is refreshed only for a newly inserted packet; a duplicate still
                    // gets its receipt back.
                    if (received.inserted) connection.scope.launch { endpointHistory2(connection) }
                    received.receipt.encode()
                }
            }
        }
        carrier.announce()
        // The host only waits for READY. The joiner drives two request and reply rounds: begin's
        // reply is the proof, and the reply to confirm finishes the session.
        if (connection.hosting) {
            authWait(authenticated, connection)
        } else {
            val host = chosen.details.destination
            val proof = NearbyControl.decode(carrier.send(host, chosen.begin().encode(), 15))
            chosen.finish(NearbyControl.decode(carrier.send(host, chosen.confirm(proof).encode(), 15)))
        }
        val peerDestination = chosen.peerDestination()
        connection.connected.value = true
        connection.busy.value = false
        RadioChangeListener(radioChanges).also {
            receiver.element = it
            ContextCompat.registerReceiver(connection.context, it,
                IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION), ContextCompat.RECEIVER_EXPORTED)
        }
        // Watches the conflated radio signals against this link while the chat runs.
        radioWatch.element = launch { radioLinkWatch(radioChanges, connection, session, link) }
        val outbox = launch { wakeOutbox(connection) }
        // A pump failure other than cancellation becomes a CARRIER_LOST stop rather than an
        // exception that would fail the whole scope.
        val pump = launch {
            try {
                relayPump(connection, chosen, exchange, carrier, peerDestination, HashSet())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                connection.stop(NearbyChatConnection.End.CARRIER_LOST)
            }
        }
        connection.changed()
        // The session ends after ten minutes unless it was stopped before.
        if (withTimeoutOrNull(600_000) { while (!connection.stopped.get()) delay(200) } == null) {
            connection.stop(NearbyChatConnection.End.EXPIRED)
        }
        // Cancelling outbox and pump lets coroutineScope return; radioWatch is left for cleanup
        // through its holder.
        outbox.cancel()
        pump.cancel()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        connection.stop(NearbyChatConnection.End.LINK_LOST)
    } finally {
        // Marked before cleanup starts, so other code can see the session is being torn down.
        connection.finishing.set(true)
        // NonCancellable lets cleanup finish even when the scope was cancelled.
        withContext(NonCancellable) {
            connectionCleanup(discoveryCleanupFailed, radioChanges, radioWatch, authRef, connection, node, recoveryKnown,
                recovery, receiver, discovery, auth, radio)
        }
        connection.connected.value = false
        connection.busy.value = false
    }
}
