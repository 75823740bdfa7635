/*
 * Runs a four-message nearby handshake over frames that an injected Crypto seals and opens, with
 * one side hosting and the other joining. host seals an INVITE frame carrying the network,
 * passphrase, host destination and an expiry; join opens and checks it. Then begin sends HELLO,
 * the host's accept answers with PROOF, confirm sends CONFIRM, accept answers with READY, and
 * finish ends the joiner's side. Each step stores the frames it received and produced, so an
 * identical repeated frame gets the stored reply while a differing one fails. The handshake
 * methods and peerDestination are synchronized and start with checkSession, which enforces closure
 * and the time limits.
 */
package com.welrilio.messenger.nearby

import java.security.SecureRandom
import java.util.UUID
import kotlin.text.Charsets.UTF_8
import org.json.JSONObject

/**
 * Nearby handshake bound to one sealed invitation: the joiner sends HELLO, the host
 * answers with PROOF, the joiner sends CONFIRM and the host completes it with READY.
 */
class NearbySession private constructor(
    private val crypto: Crypto,
    val destination: String,
    private val hosting: Boolean,
    val invitation: NearbyControl,
    val details: Invitation,
    private val elapsed: () -> Long,
) : AutoCloseable {
    /**
     * checkCurrent runs before every handshake step and in the factories, so it can refuse further
     * work by throwing.
     */
    interface Crypto {
        fun checkCurrent()
        fun seal(kind: NearbyControl.Kind, session: String, body: ByteArray): NearbyControl
        fun open(frame: NearbyControl): ByteArray
    }

    data class Invitation(val network: String, val passphrase: String, val destination: String, val expiresAt: Long) {
        init {
            require(network.matches(Regex("DIRECT-[A-Za-z0-9]{2}-shumIM-[a-f0-9]{8}")))
            // Passphrase characters must be printable ASCII, from space through tilde.
            require(passphrase.length in 8..63 && passphrase.all { it >= ' ' && it < '\u007f' })
            // Destinations are exactly 32 lowercase hex digits.
            endpoint(destination)
            require(expiresAt > 0L)
        }
    }

    /**
     * Baseline for the 120 s setup limit until connectedAt takes over.
     */
    private val started = elapsed()
    private var connectedAt: Long? = null
    private var closed = false
    private var hello: NearbyControl? = null
    private var proof: NearbyControl? = null
    private var confirm: NearbyControl? = null
    private var ready: NearbyControl? = null
    /**
     * Host learns this from HELLO's "from"; joiner takes it from the invitation.
     */
    private var remote: String? = null

    @Synchronized
    fun begin(): NearbyControl {
        checkSession()
        check(!hosting)
        // A repeated begin returns the same HELLO, so the challenge is not regenerated.
        hello?.let { return it }
        val frame = seal(NearbyControl.Kind.HELLO, JSONObject().put("invite", invitation.digest())
            .put("to", details.destination).put("from", destination).put("challenge", nonce()))
        hello = frame
        return frame
    }

    @Synchronized
    fun accept(frame: NearbyControl): NearbyControl {
        checkSession()
        check(hosting && frame.session == invitation.session)
        return when (frame.kind) {
            NearbyControl.Kind.HELLO -> {
                // A retransmitted identical HELLO gets the stored PROOF; any other HELLO after the
                // first fails the check.
                hello?.let {
                    check(it == frame)
                    return requireNotNull(proof)
                }
                val body = open(frame, setOf("invite", "to", "from", "challenge"))
                check(body.getString("invite") == invitation.digest())
                check(body.getString("to") == destination)
                val from = body.getString("from")
                endpoint(from)
                // Rejects a joiner that claims the host's own destination.
                check(from != destination)
                challenge(body.getString("challenge"))
                val reply = seal(
                    NearbyControl.Kind.PROOF,
                    JSONObject().put("hello", frame.digest()).put("challenge", nonce()),
                )
                // State changes only after every check and the seal succeed, so a rejected frame
                // leaves the session unchanged.
                remote = from
                hello = frame
                proof = reply
                reply
            }
            NearbyControl.Kind.CONFIRM -> {
                // CONFIRM is refused until a HELLO has been answered.
                check(hello != null && proof != null)
                this.confirm?.let {
                    check(it == frame)
                    return requireNotNull(ready)
                }
                // CONFIRM must echo the digest of the exact PROOF this host sent.
                check(open(frame, setOf("proof")).getString("proof") == requireNotNull(proof).digest())
                val reply = seal(NearbyControl.Kind.READY, JSONObject().put("confirm", frame.digest()))
                this.confirm = frame
                ready = reply
                // From here checkSession measures a 600 s window from this moment instead of the
                // setup window.
                connectedAt = elapsed()
                reply
            }
            else -> throw IllegalStateException("Unexpected nearby handshake step")
        }
    }

    @Synchronized
    fun confirm(frame: NearbyControl): NearbyControl {
        checkSession()
        check(
            !hosting && frame.kind == NearbyControl.Kind.PROOF &&
                frame.session == invitation.session,
        )
        proof?.let {
            check(it == frame)
            return requireNotNull(confirm)
        }
        val body = open(frame, setOf("hello", "challenge"))
        // Fails if begin was never called, because there is no HELLO to match.
        check(body.getString("hello") == requireNotNull(hello).digest())
        challenge(body.getString("challenge"))
        val reply = seal(NearbyControl.Kind.CONFIRM, JSONObject().put("proof", frame.digest()))
        proof = frame
        confirm = reply
        return reply
    }

    @Synchronized
    fun finish(frame: NearbyControl) {
        checkSession()
        check(!hosting && frame.kind == NearbyControl.Kind.READY && frame.session == invitation.session)
        ready?.let {
            check(it == frame)
            return
        }
        // READY must echo the digest of the CONFIRM this joiner sent.
        check(open(frame, setOf("confirm")).getString("confirm") == requireNotNull(confirm).digest())
        remote = details.destination
        ready = frame
        connectedAt = elapsed()
    }

    @Synchronized
    fun peerDestination(): String {
        checkSession()
        check(connectedAt != null) { "Nearby peer is not authenticated" }
        return requireNotNull(remote)
    }

    private fun open(frame: NearbyControl, keys: Set<String>): JSONObject {
        val body = crypto.open(frame)
        // Bodies over 1500 bytes are rejected before parsing, and the key set must match exactly,
        // with nothing missing or extra.
        require(body.size <= 1500)
        val json = JSONObject(String(body, UTF_8))
        require(json.keys().asSequence().toSet() == keys)
        return json
    }

    private fun seal(kind: NearbyControl.Kind, body: JSONObject) =
        crypto.seal(kind, invitation.session, body.toString().toByteArray(UTF_8))

    private fun checkSession() {
        check(!closed)
        val age = elapsed() - (connectedAt ?: started)
        // Example: during setup an age of 119_999 passes and 120_000 fails; a negative age fails
        // too.
        check(age in 0 until if (connectedAt == null) 120_000L else 600_000L) { "Nearby session expired" }
        crypto.checkCurrent()
    }

    @Synchronized
    override fun close() {
        // Once closed, every later handshake call or peerDestination fails in checkSession.
        closed = true
        remote = null
        hello = null
        proof = null
        confirm = null
        ready = null
        connectedAt = null
    }

    companion object {
        private val random = SecureRandom()

        /**
         * 32 random bytes give 64 lowercase hex digits, the form that challenge accepts.
         */
        private fun nonce() = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        private fun challenge(value: String) { require(value.matches(Regex("[a-f0-9]{64}"))) }
        private fun endpoint(value: String) { require(value.matches(Regex("[a-f0-9]{32}"))) }

        fun host(
            crypto: Crypto,
            destination: String,
            network: String,
            passphrase: String,
            wallMillis: Long = System.currentTimeMillis(),
            sessionId: String = UUID.randomUUID().toString(),
            elapsed: () -> Long = { System.nanoTime() / 1_000_000 },
        ): NearbySession {
            crypto.checkCurrent()
            endpoint(destination)
            // Wall-clock expiry 120 s ahead; invitation accepts up to 180 s ahead, which leaves
            // room for clock differences.
            val details = Invitation(network, passphrase, destination, wallMillis + 120_000L)
            val invitation = crypto.seal(
                NearbyControl.Kind.INVITE,
                sessionId,
                JSONObject().put("network", network).put("password", passphrase)
                    .put("destination", destination).put("expires", details.expiresAt)
                    .toString().toByteArray(UTF_8),
            )
            return NearbySession(crypto, destination, true, invitation, details, elapsed)
        }

        fun invitation(
            crypto: Crypto,
            frame: NearbyControl,
            wallMillis: Long = System.currentTimeMillis(),
        ): Invitation {
            check(frame.kind == NearbyControl.Kind.INVITE)
            crypto.checkCurrent()
            val body = crypto.open(frame)
            require(body.size <= 1500)
            val json = JSONObject(String(body, UTF_8))
            require(json.keys().asSequence().toSet() == setOf("network", "password", "destination", "expires"))
            val expires = json.getLong("expires")
            // Example: with expires at wallMillis + 150_000 it passes; at + 200_000 or exactly
            // wallMillis it fails.
            require(expires > wallMillis && expires - wallMillis <= 180_000L) {
                "Invitation expired or clock differs"
            }
            return Invitation(json.getString("network"), json.getString("password"), json.getString("destination"), expires)
        }

        fun join(
            crypto: Crypto,
            destination: String,
            frame: NearbyControl,
            wallMillis: Long = System.currentTimeMillis(),
            elapsed: () -> Long = { System.nanoTime() / 1_000_000 },
        ): NearbySession {
            endpoint(destination)
            val details = invitation(crypto, frame, wallMillis)
            // A joiner cannot use an invitation that names its own destination.
            require(destination != details.destination)
            return NearbySession(crypto, destination, false, frame, details, elapsed)
        }
    }
}
