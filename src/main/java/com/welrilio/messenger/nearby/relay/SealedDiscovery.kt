/*
 * Sets up one authenticated sealed-relay connection with a nearby peer over NearbyDiscovery,
 * either in a role the caller fixes or in one picked from exchanged seek payloads. A finder
 * advertises a seek and waits for a host's answer, then advertises the join data and waits for the
 * Wi-Fi Direct group owner. A host learns a seek, advertises an offer built with a fresh group
 * name and passphrase, and accepts the finder's reply. Every stage is bracketed by a check that
 * enforces cancellation, a 90-second allowance from the start, and the caller and credential
 * checks. Each result is validated before it is returned.
 */
package com.welrilio.messenger.nearby.relay

import android.content.Context
import android.os.SystemClock
import com.welrilio.messenger.nearby.reticulum.NearbyDiscovery
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/** Sealed discovery, fresh-peer Nearby Connections exact offer/answer exchange, and Wi-Fi Direct join. */
class SealedDiscovery(
    private val context: Context,
    private val trust: SealedRelayTrust,
    private val credential: SealedDiscoveryHandshake.Credential,
    private val checkCurrent: () -> Unit,
    private val observe: (action: String, at: Long, data: Int) -> Unit = { _, _, _ -> },
) {
    /** Whether the last Nearby discovery session was closed. */
    var cleanupSucceeded = true
        // Set to false just before a discovery session opens and back to true only after close()
        // returns, so it stays false if closing throws.
        private set

    /** One authenticated connection plus this side's sealed-relay role. */
    data class AutomaticConnection(
        val connection: SealedDiscoveryHandshake.Connection,
        val host: Boolean,
    )

    // Runs the exchange in the given role. Data goes seek, then offer, then reply for a host, and
    // seek, then agreement, then join for a finder. It throws on cancellation, an exhausted
    // allowance, no accepted peer or a failed validation.
    fun connect(
        host: Boolean,
        destination: String,
        cancelled: () -> Boolean,
        acceptPeer: (SealedHelperIdentity) -> Boolean = { true },
    ): SealedDiscoveryHandshake.Connection {
        val started = SystemClock.elapsedRealtime()
        // Turns every failure of the currency check, cancellation included, into true, so
        // discovery scans stop instead of surfacing the exception; the next explicit check then
        // rethrows it.
        val stop = { runCatching { connectCurrent(cancelled, started, this) }.isFailure }
        connectCurrent(cancelled, started, this)
        val discovery = NearbyDiscovery(context, observe)
        cleanupSucceeded = false
        val connection = try {
            if (host) {
                // Waits only for payloads that parse as seeks; the returned bytes become the
                // learned seek the Host handshake answers.
                val learned = discovery.discover(
                    timeoutMillis = 60_000,
                    cancelled = stop,
                ) { bytes -> SealedDiscoveryHandshake.isSeek(bytes) }
                connectCurrent(cancelled, started, this)
                // The group name is the fixed prefix plus the first 8 hex characters of a random
                // UUID. The passphrase is 24 random bytes, which Base64 encodes to 32 characters.
                val relayName = "DIRECT-sh-shumIM-" + UUID.randomUUID().toString().take(8)
                val passphrase = ByteArray(24).also { SecureRandom().nextBytes(it) }
                    .let { Base64.getEncoder().encodeToString(it) }
                SealedDiscoveryHandshake.Host(
                    trust, credential, destination, learned, relayName, passphrase, checkCurrent = {
                    connectCurrent(cancelled, started, this)
                }, acceptPeer = acceptPeer,
                ).use { handshake ->
                    discovery.advertise(handshake.offer())
                    var finder: SealedDiscoveryHandshake.Connection? = null
                    // The remaining time is capped by what is left of the 90-second allowance. A
                    // payload whose accept throws is treated as not a match, so scanning continues
                    // past unrelated or invalid peers.
                    discovery.discover(
                        timeoutMillis = connectRemaining(started, 60_000),
                        cancelled = stop,
                    ) { bytes -> runCatching {
                        finder = handshake.accept(bytes)
                        true
                    }.getOrDefault(false) }
                    connectCurrent(cancelled, started, this)
                    // Throws if discovery ended without any payload being accepted, for example on
                    // timeout.
                    requireNotNull(finder)
                }
            } else {
                SealedDiscoveryHandshake.Finder(
                    trust, credential, destination, checkCurrent = {
                    connectCurrent(cancelled, started, this)
                }, acceptPeer = acceptPeer,
                ).use { handshake ->
                    discovery.advertise(handshake.seek())
                    var host: SealedDiscoveryHandshake.Agreement? = null
                    discovery.discover(
                        timeoutMillis = 60_000,
                        cancelled = stop,
                    ) { bytes ->
                        runCatching {
                            host = handshake.accept(bytes)
                            true
                        }.getOrDefault(false)
                    }
                    connectCurrent(cancelled, started, this)
                    val agreement = requireNotNull(host)
                    // After the host's agreement, the seek advertisement is replaced by the join
                    // data, and the finder then waits at most 30 seconds or the remaining
                    // allowance for the group owner.
                    discovery.replaceAdvertisement(agreement.join)
                    discovery.awaitGroupOwner(connectRemaining(started, 30_000), stop)
                    connectCurrent(cancelled, started, this)
                    agreement.connection
                }
            }
        } finally {
            // Closes the Nearby session on success and on every failure before the final check and
            // validation.
            discovery.close()
            cleanupSucceeded = true
        }
        connectCurrent(cancelled, started, this)
        // The final check and validation run after discovery is closed, so a late cancellation or
        // expiry still rejects the connection.
        validate(connection, acceptPeer)
        return connection
    }

    /**
     * Connect with automatically chosen roles: the side that prefers hosting becomes the
     * Wi-Fi Direct host, the other side joins as finder.
     */
    fun connectAutomatic(
        destination: String,
        cancelled: () -> Boolean,
        acceptPeer: (SealedHelperIdentity) -> Boolean = { true },
    ): AutomaticConnection {
        val started = SystemClock.elapsedRealtime()
        val stop = { runCatching { connectAutomaticCurrent(cancelled, started, this) }.isFailure }
        connectAutomaticCurrent(cancelled, started, this)
        val discovery = NearbyDiscovery(context, observe)
        cleanupSucceeded = false
        val result = try {
            SealedDiscoveryHandshake.Finder(
                trust, credential, destination, checkCurrent = {
                connectAutomaticCurrent(cancelled, started, this)
            }, acceptPeer = acceptPeer,
            ).use { handshake ->
                val seek = handshake.seek()
                discovery.advertise(seek)
                var learnedHost: ByteArray? = null
                var resumed: SealedDiscoveryHandshake.Agreement? = null
                // Both sides advertise the same kind of seek. A foreign seek ends the scan only if
                // preferHosting says this side should host; otherwise scanning goes on until the
                // other side's host agreement arrives and is accepted.
                discovery.discover(
                    timeoutMillis = 60_000,
                    cancelled = stop,
                ) { bytes ->
                    if (SealedDiscoveryHandshake.isSeek(bytes)) {
                        SealedDiscoveryHandshake.preferHosting(seek, bytes).also { hosting ->
                            if (hosting) learnedHost = bytes
                        }
                    } else runCatching {
                        resumed = handshake.accept(bytes)
                        true
                    }.getOrDefault(false)
                }
                connectAutomaticCurrent(cancelled, started, this)
                // With no hosting seek learned, this side is the finder. It exits the use block
                // early with the agreement's connection and host = false, and reports role 0 to
                // observe.
                val roleHost = learnedHost ?: run {
                    observe("role-selected", SystemClock.elapsedRealtime(), 0)
                    val agreement = requireNotNull(resumed)
                    discovery.replaceAdvertisement(agreement.join)
                    discovery.awaitGroupOwner(
                        connectAutomaticRemaining(started, 30_000),
                        stop,
                    )
                    connectAutomaticCurrent(cancelled, started, this)
                    return@use AutomaticConnection(agreement.connection, false)
                }
                // Closes the finder handshake before the host handshake for the learned seek is
                // built; role 1 is then reported.
                handshake.close()
                observe("role-selected", SystemClock.elapsedRealtime(), 1)
                val relayName = "DIRECT-sh-shumIM-" +
                    UUID.randomUUID().toString().take(8)
                val passphrase = ByteArray(24).also { SecureRandom().nextBytes(it) }
                    .let { Base64.getEncoder().encodeToString(it) }
                // The host's offer replaces the seek in the same advertisement, and the finder's
                // reply is awaited within the remaining allowance.
                SealedDiscoveryHandshake.Host(
                    trust, credential, destination, roleHost, relayName, passphrase,
                    checkCurrent = { connectAutomaticCurrent(cancelled, started, this) },
                    acceptPeer = acceptPeer,
                ).use { host ->
                    discovery.replaceAdvertisement(host.offer())
                    var finder: SealedDiscoveryHandshake.Connection? = null
                    discovery.discover(
                        timeoutMillis = connectAutomaticRemaining(started, 60_000),
                        cancelled = stop,
                    ) { bytes ->
                        runCatching {
                            finder = host.accept(bytes)
                            true
                        }.getOrDefault(false)
                    }
                    connectAutomaticCurrent(cancelled, started, this)
                    val connection = requireNotNull(finder)
                    AutomaticConnection(connection, true)
                }
            }
        } finally {
            discovery.close()
            cleanupSucceeded = true
        }
        connectAutomaticCurrent(cancelled, started, this)
        validate(result.connection, acceptPeer)
        return result
    }

    private fun connectAutomaticCurrent(
        cancelled: () -> Boolean,
        started: Long,
        discovery: SealedDiscovery,
    ) {
        if (cancelled()) throw IllegalStateException("Discovery cancelled")
        // The allowance is 90 seconds from the start. A negative elapsed value also fails, because
        // the range starts at 0.
        check(SystemClock.elapsedRealtime() - started in 0L until 90_000L) { "Discovery allowance exhausted" }
        discovery.checkCurrent()
        discovery.credential.checkCurrent()
        // The identity result is discarded here, so this line can only stop the connection by
        // throwing.
        discovery.trust.identity(discovery.credential.token, System.currentTimeMillis())
    }
    // Returns the smaller of the requested time and the allowance left, and throws once less than
    // one second remains. Example: 75 s elapsed with 60,000 requested gives 15,000; 89.5 s elapsed
    // gives 500, which throws.
    private fun connectAutomaticRemaining(started: Long, requested: Long): Long =
        requested.coerceAtMost(
            90_000 -
                (SystemClock.elapsedRealtime() - started)).takeIf { it >= 1_000 }
            ?: throw IllegalStateException("Discovery allowance exhausted")
    // Same checks as connectAutomaticCurrent, used by the fixed-role path.
    private fun connectCurrent(cancelled: () -> Boolean, started: Long, discovery: SealedDiscovery) {
        if (cancelled()) throw IllegalStateException("Discovery cancelled")
        check(SystemClock.elapsedRealtime() - started in 0L until 90_000L) { "Discovery allowance exhausted" }
        discovery.checkCurrent(); discovery.credential.checkCurrent()
        discovery.trust.identity(discovery.credential.token, System.currentTimeMillis())
    }
    // Same calculation as connectAutomaticRemaining: for example, 10 s elapsed with 30,000
    // requested gives 30,000.
    private fun connectRemaining(started: Long, requested: Long): Long =
        requested.coerceAtMost(
            90_000 -
                (SystemClock.elapsedRealtime() - started)).takeIf { it >= 1_000 }
            ?: throw IllegalStateException("Discovery allowance exhausted")

    // Throws IllegalArgumentException unless the connection is still usable and both ends match
    // the current trust state.
    private fun validate(
        connection: SealedDiscoveryHandshake.Connection,
        acceptPeer: (SealedHelperIdentity) -> Boolean,
    ) {
        val now = System.currentTimeMillis()
        // The invitation must not have expired, and the local identity must still resolve from
        // this credential's token at the present time.
        require(now < connection.invitation.expires &&
            trust.identity(credential.token, now) == connection.local)
        // The identity derived from the peer's certificate must equal the connection's recorded
        // peer, and the caller's acceptPeer must approve it.
        require(trust.identity(connection.peerCertificate, now) == connection.peer &&
            acceptPeer(connection.peer))
    }
}
