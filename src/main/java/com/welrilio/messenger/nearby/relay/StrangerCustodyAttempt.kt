/*
 * Tracks one custody challenge: it builds a request carrying a random 32-byte hex nonce and
 * accepts a single signed reply within 30 seconds of creation. Every check also runs the caller's
 * currency callback. Any failure, an accepted reply or close marks the attempt closed, so later
 * receive calls fail.
 */
package com.welrilio.messenger.nearby.relay

import java.security.SecureRandom

internal class StrangerCustodyAttempt(
    private val trust: StrangerRelayTrust,
    session: String,
    from: String,
    to: String,
    requester: String,
    courier: String,
    requestDigest: String,
    private val checkCurrent: () -> Unit,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000L },
) : AutoCloseable {
    private var closed = false
    // Start time in milliseconds; the default clock is monotonic, and a negative reading is
    // rejected.
    private val started = elapsed().also { require(it >= 0) }
    val request = StrangerCustodyRequest(
        session, from, to, requester, courier, requestDigest,
        ByteArray(32).also(RANDOM::nextBytes).joinToString("") { "%02x".format(it.toInt() and 255) },
    )

    init { checkCurrent() }

    @Synchronized fun receive(reply: StrangerCustodyReply, wall: Long): StrangerCustodyReply.Kind {
        current()
        val identity = trust.identity(reply.identity, wall)
        // The signature must cover this request's binding for the certified key and the reply's
        // kind.
        StrangerRelayPermit.verify(StrangerRelayPermit.publicKey(identity.publicKey), request.binding(identity, reply.kind), reply.signature)
        current(); closed = true
        return reply.kind
    }

    private fun current() {
        check(!closed)
        try {
            val age = elapsed()
            // The challenge is only valid for 30 seconds after the attempt started.
            check(age >= started && age - started < 30_000L) { "Custody challenge expired" }
            checkCurrent()
        } catch (error: Exception) {
            // Closing on failure makes one expired or stale check end the attempt for good.
            closed = true
            throw error
        }
    }

    @Synchronized override fun close() { closed = true }

    private companion object {
        val RANDOM = SecureRandom()
    }
}
