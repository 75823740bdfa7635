/*
 * Runs one stranger discovery session over nearby discovery and returns a handshake connection,
 * either in a fixed host or finder role or with the role picked automatically. Each entry point
 * starts a 90-second allowance and builds a local current() check that throws on cancellation, on
 * an exhausted allowance or when checkCurrent throws. The same check serves as the stop signal for
 * discovery and as the setup check for the handshake protocol. A NearbyDiscovery is opened per
 * call and always closed in finally, and cleanupSucceeded records whether that close finished.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import android.os.SystemClock
import com.welrilio.messenger.nearby.reticulum.NearbyDiscovery
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class StrangerDiscovery(
    private val context: Context,
    private val trust: StrangerRelayTrust,
    private val credential: StrangerDiscoveryHandshake.Credential,
    private val checkCurrent: () -> Unit,
    private val observe: (String, Long, Int) -> Unit = { _, _, _ -> },
) {
    // Starts true, turns false while a session is open, and turns true again only when
    // nearby.close() returns without throwing.
    var cleanupSucceeded = true
        private set

    // Host first waits for a peer's seek, then advertises an offer and waits for the peer's
    // intent; a finder advertises its seek, accepts a host's offer, advertises the join and waits
    // for the group owner.
    fun connect(
        host: Boolean,
        destination: String,
        cancelled: () -> Boolean,
        acceptPeer: (StrangerRelayIdentity) -> Boolean = { true },
    ): StrangerDiscoveryHandshake.Connection {
        val started = SystemClock.elapsedRealtime()
        fun current() {
            if (cancelled()) throw IllegalStateException("Discovery cancelled")
            val elapsed = SystemClock.elapsedRealtime() - started
            // A negative elapsed time is also treated as exhausted, so a clock reading earlier
            // than the start can't extend the session.
            if (elapsed < 0 || elapsed >= 90_000) throw IllegalStateException("Discovery allowance exhausted")
            checkCurrent()
        }
        // Caps a wait to what is left of 90 seconds and throws below one second; for example, at
        // 35 s elapsed remaining(60_000) gives 55 000, and at 89.5 s it throws.
        fun remaining(limit: Long): Long =
            minOf(limit, 90_000 - (SystemClock.elapsedRealtime() - started))
                .takeIf { it >= 1_000 }
                ?: throw IllegalStateException("Discovery allowance exhausted")
        // Tells discovery to stop once cancelled, out of time or no longer current.
        val stopped = { runCatching { current() }.isFailure }
        current()
        val nearby = NearbyDiscovery(context, observe)
        // Cleared only after construction succeeds, so a failing check or constructor leaves the
        // flag untouched.
        cleanupSucceeded = false
        return try {
            if (host) {
                // This first wait is fixed at 60 seconds, since at most a few milliseconds of the
                // allowance are used before it.
                val seek = nearby.discover(60_000, stopped) { handshake ->
                    StrangerDiscoveryHandshake.isSeek(handshake)
                }
                current()
                // The first eight characters of a random UUID form the suffix of the group name,
                // and 24 random bytes encode to a 32-character Base64 passphrase.
                val password = UUID.randomUUID().toString().take(8)
                val passphrase = ByteArray(24).also(SecureRandom()::nextBytes)
                    .let(Base64.getEncoder()::encodeToString)
                val protocol = StrangerDiscoveryHandshake.Host(
                    trust,
                    credential,
                    destination,
                    seek,
                    "DIRECT-sh-shumIM-$password",
                    passphrase,
                    checkSetup = { current() },
                    acceptPeer = acceptPeer,
                )
                protocol.use {
                    nearby.advertise(it.offer())
                    var connection: StrangerDiscoveryHandshake.Connection? = null
                    // An accept that throws becomes false, so one bad intent is skipped without
                    // ending discovery; the callback returns true only after a connection is
                    // stored.
                    nearby.discover(remaining(60_000), stopped) { nearbyIntent ->
                        runCatching {
                            connection = protocol.accept(nearbyIntent)
                            true
                        }.getOrDefault(false)
                    }
                    current()
                    // Throws IllegalArgumentException when discovery ended without any accepted
                    // intent, for example on a timeout.
                    requireNotNull(connection)
                }
            } else {
                val protocol = StrangerDiscoveryHandshake.Finder(
                    trust,
                    credential,
                    destination,
                    checkSetup = { current() },
                    acceptPeer = acceptPeer,
                )
                protocol.use {
                    val seek = it.seek()
                    nearby.advertise(seek)
                    var agreement: StrangerDiscoveryHandshake.Agreement? = null
                    nearby.discover(60_000, stopped) { advertisement ->
                        runCatching {
                            agreement = it.accept(advertisement)
                            true
                        }.getOrDefault(false)
                    }
                    current()
                    val accepted = requireNotNull(agreement)
                    // The seek advertisement is replaced by the agreement's join data before
                    // waiting for the group owner.
                    nearby.replaceAdvertisement(accepted.join)
                    nearby.awaitGroupOwner(remaining(30_000), stopped)
                    current()
                    accepted.connection
                }
            }
        } finally {
            // Runs on success and on failure; if close throws, cleanupSucceeded stays false and
            // the close exception propagates.
            nearby.close()
            cleanupSucceeded = true
        }.also {
            // Runs only after a normal return, and rejects a connection whose invitation has
            // already expired by wall-clock time.
            current()
            check(System.currentTimeMillis() < it.invitation.expires) { "Check failed." }
        }
    }

    // Pairs the connection with the role this side ended up taking.
    data class AutomaticConnection(
        val connection: StrangerDiscoveryHandshake.Connection,
        val host: Boolean,
    )

    // Starts as a finder; a peer's seek for which preferHosting says this side should host
    // switches it to the host role, otherwise it joins a host's offer.
    fun connectAutomatic(
        destination: String,
        cancelled: () -> Boolean,
        acceptPeer: (StrangerRelayIdentity) -> Boolean = { true },
    ): AutomaticConnection {
        val started = SystemClock.elapsedRealtime()
        fun current() {
            if (cancelled()) throw IllegalStateException("Discovery cancelled")
            val elapsed = SystemClock.elapsedRealtime() - started
            if (elapsed < 0 || elapsed >= 90_000) {
                throw IllegalStateException("Discovery allowance exhausted")
            }
            checkCurrent()
        }
        fun remaining(limit: Long): Long =
            minOf(limit, 90_000 - (SystemClock.elapsedRealtime() - started))
                .takeIf { it >= 1_000 }
                ?: throw IllegalStateException("Discovery allowance exhausted")
        // Tells discovery to stop once cancelled, out of time or no longer current.
        val stopped = { runCatching { current() }.isFailure }
        current()
        val nearby = NearbyDiscovery(context, observe)
        cleanupSucceeded = false
        return try {
            val protocol = StrangerDiscoveryHandshake.Finder(
                trust,
                credential,
                destination,
                checkSetup = { current() },
                acceptPeer = acceptPeer,
            )
            protocol.use {
                val seek = it.seek()
                nearby.advertise(seek)
                var hostIntent: ByteArray? = null
                var agreement: StrangerDiscoveryHandshake.Agreement? = null
                // A peer's seek that this side should host for ends the search; otherwise a host's offer is accepted.
                nearby.discover(60_000, stopped) { advertisement ->
                    when {
                        // A seek that this side should not host for returns false, so discovery
                        // keeps looking.
                        StrangerDiscoveryHandshake.isSeek(advertisement) ->
                            StrangerDiscoveryHandshake.preferHosting(seek, advertisement)
                                .also { if (it) hostIntent = advertisement }
                        else -> runCatching {
                            agreement = it.accept(advertisement)
                            true
                        }.getOrDefault(false)
                    }
                }
                current()
                val host = hostIntent
                // A recorded host intent takes precedence over any agreement, although the
                // callback stops at whichever match comes first.
                if (host != null) {
                    // The search is finished; keep present visibility while a fresh local setup is created.
                    protocol.close()
                    // The last argument reports the role, 1 for host and 0 for finder.
                    observe("role-selected", SystemClock.elapsedRealtime(), 1)
                    val password = UUID.randomUUID().toString().take(8)
                    val passphrase = ByteArray(24).also(SecureRandom()::nextBytes)
                        .let(Base64.getEncoder()::encodeToString)
                    // The host argument inside this initializer still refers to the peer's seek
                    // bytes, because the new local isn't in scope until its declaration completes.
                    val host = StrangerDiscoveryHandshake.Host(
                        trust,
                        credential,
                        destination,
                        host,
                        "DIRECT-sh-shumIM-$password",
                        passphrase,
                        checkSetup = { current() },
                        acceptPeer = acceptPeer,
                    )
                    host.use {
                        // The finder's seek is swapped for this side's offer on the same discovery
                        // instance.
                        nearby.replaceAdvertisement(it.offer())
                        var connection: StrangerDiscoveryHandshake.Connection? = null
                        // This wait is bounded by what is left of the shared allowance, since the
                        // first search already used part of it.
                        nearby.discover(remaining(60_000), stopped) { intent ->
                            runCatching {
                                connection = it.accept(intent)
                                true
                            }.getOrDefault(false)
                        }
                        current()
                        AutomaticConnection(
                            requireNotNull(connection),
                            host = true,
                        )
                    }
                } else {
                    observe("role-selected", SystemClock.elapsedRealtime(), 0)
                    // Throws IllegalArgumentException when discovery ended with neither a host
                    // intent nor an agreement.
                    val accepted = requireNotNull(agreement)
                    nearby.replaceAdvertisement(accepted.join)
                    // At most 30 seconds, and less when the allowance is nearly spent.
                    nearby.awaitGroupOwner(remaining(30_000), stopped)
                    current()
                    AutomaticConnection(accepted.connection, host = false)
                }
            }
        } finally {
            nearby.close()
            cleanupSucceeded = true
        }.also {
            current()
            // The expiry of the wrapped connection's invitation is checked the same way as in
            // connect.
            check(System.currentTimeMillis() < it.connection.invitation.expires) { "Check failed." }
        }
    }
}
