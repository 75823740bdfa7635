/*
 * Runs one session's relay exchange with a single stranger endpoint, both as sender and as
 * responder. Outgoing transfers look up a carried entry, then charge the send budget and record a
 * courier attempt under the lock. They then call the caller's send function without the lock, and
 * re-enter it to check freshness, confirm the entry is unchanged, verify the reply and record the
 * outcome. Incoming requests are size-checked, charged to the receive budget, matched to this
 * session, destination and owner, and answered with a signed reply. Every locked step also passes
 * the account guard and policy check, and close makes later locked steps fail.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyRelayBudget
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Relay exchange with a single stranger endpoint for one session.
 *
 * Outgoing transfers forward a carried parcel or return its receipt; incoming
 * requests are verified against the session, destination and owner before they
 * are signed. Once closed, every further use fails.
 */
class StrangerEndpointRadio(
    private val owner: String,
    private val session: String,
    private val destination: String,
    private val trust: StrangerRelayTrust,
    private val exchange: RelayExchange,
    private val spool: RelaySpool,
    private val account: NearbyAccountGuard,
    private val budget: NearbyRelayBudget,
    private val keys: StrangerRelayKeys? = null,
    private val identity: String? = null,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000L },
    private val checkPolicy: () -> Unit = {},
) : AutoCloseable {
    // Guards the closed flag and runs locked steps one at a time; the separate sending flag lets a
    // transfer keep its slot while the network send runs outside this lock.
    private val lock = Object()
    private val sending = AtomicBoolean(false)
    private var closed = false

    init {
        require(StrangerRelayIdentity.UUID_PATTERN.matches(owner))
        require(session.matches(Regex("[a-f0-9]{64}")) && destination.matches(Regex("[a-f0-9]{32}")))
        // An identity needs keys, but keys alone are allowed; with no identity, a Forward request
        // then fails at the identity check in receive.
        require(identity == null || keys != null)
    }

    // The account guard wraps the policy check, which runs before the lock is taken; the closed
    // check runs inside the lock, so close cannot interleave with a running block.
    private fun <T> current(block: () -> T): T =
        account.current {
            checkPolicy()
            synchronized(lock) {
                check(!closed) { "Endpoint radio window closed" }
                block()
            }
        }

    fun forward(id: String, to: String, send: (ByteArray) -> ByteArray?): Boolean =
        transfer(id, to, returning = false, send)

    fun returnReceipt(id: String, to: String, send: (ByteArray) -> ByteArray?): Boolean =
        transfer(id, to, returning = true, send)

    // A reply is only accepted within 30 seconds of the request being sent.
    private fun checkFresh(elapsedAt: Long) {
        val now = elapsed()
        // Uses the monotonic elapsed clock: with sentAt 1000, a reading of 30999 passes, while
        // 31000 or any reading below 1000 throws IllegalStateException.
        check(now >= elapsedAt && now - elapsedAt < 30_000L) {
            "Endpoint reply expired"
        }
    }

    private fun transfer(
        id: String,
        to: String,
        returning: Boolean,
        send: (ByteArray) -> ByteArray?,
    ): Boolean {
        // Only one transfer may be in flight at a time; the socket I/O itself
        // runs outside the radio lock.
        check(sending.compareAndSet(false, true)) { "Endpoint transfer already in flight" }
        try {
            val role = if (returning) RelaySpool.Role.RETURN else RelaySpool.Role.CARRY
            // No carried entry for this id and role means nothing to send, so false is returned
            // before any budget is charged.
            val entry = current { exchange.strangerCarried(id, role) } ?: return false
            check(!returning || entry.chain == null) { "Chain receipts return along their stored path" }
            val payload = if (returning) {
                StrangerEndpointWire.Return(id, entry.envelope)
            } else {
                StrangerEndpointWire.Forward(
                    StrangerRelayWire.Deposit(entry.envelope, requireNotNull(entry.authorization)),
                )
            }
            val request = StrangerEndpointWire.Request(
                route = StrangerEndpointWire.Route(session, destination, to),
                payload = payload,
            )
            val requestBytes = request.encode()
            val sentAt = elapsed()
            require(sentAt >= 0)
            val prepared = current {
                // If reserveSend returns false, error throws, so a courier attempt is only
                // recorded once the request's bytes are charged; the attempt's own result then
                // decides whether to send.
                budget.reserveSend(requestBytes.size) || error("Relay radio budget exhausted")
                exchange.strangerCourierAttempt(entry)
            }
            if (!prepared) return false

            // The send runs without holding the lock; the budget was already
            // reserved before the courier attempt was recorded.
            val reply = send(requestBytes) ?: return false
            return current {
                checkFresh(sentAt)
                // The spool may have changed while the lock was released; a differing entry means
                // the reply is dropped rather than applied to another entry.
                if (exchange.strangerCarried(id, role) != entry) return@current false
                if (returning) {
                    val permit = trust.verify(requireNotNull(entry.original), requireNotNull(entry.authorization), spool.time().wall)
                    StrangerEndpointWire.verifyAccepted(reply, request, permit)
                    // Freshness is checked again after verification, so time spent verifying
                    // cannot let a reply be accepted past the 30-second window.
                    checkFresh(sentAt)
                    exchange.strangerReceiptAccepted(entry)
                } else {
                    val delivered = StrangerEndpointWire.delivered(reply)
                    delivered.verify(request, trust, spool.time().wall)
                    checkFresh(sentAt)
                    exchange.strangerForwarded(
                        selected = entry,
                        receipt = delivered.receipt,
                        chainReceipt = entry.chain?.let { StrangerChainReceipt(request.route, delivered) },
                    )
                }
            }
        } finally {
            // Cleared in finally, so a thrown check or a closed radio does not leave later
            // transfers refused as already in flight.
            sending.set(false)
        }
    }

    fun receive(bytes: ByteArray): ByteArray = current {
        // A size outside this range throws IllegalArgumentException before the receive budget is
        // charged.
        require(bytes.size in 217 until 24957)
        // Charged before parsing, so malformed or mismatched requests within the size range still
        // use up budget.
        check(budget.reserveReceive(bytes.size)) { "Relay radio budget exhausted" }
        val request = StrangerEndpointWire.request(bytes)
        require(
            request.route.session == session &&
                request.route.to == destination &&
                request.payload.target == owner,
        )
        val now = spool.time().wall
        // A radio built without keys cannot answer requests and throws here before either payload
        // is handled.
        val signing = requireNotNull(keys)
        val result = when (val payload = request.payload) {
            is StrangerEndpointWire.Forward -> {
                trust.verify(
                    payload.deposit.envelope,
                    payload.deposit.authorization,
                    now,
                )
                val attestation = requireNotNull(identity)
                val identityPermit = trust.identity(attestation, now)
                // The attested identity must belong to this radio's owner, and its public key must
                // match the signing key below.
                require(identityPermit.owner == owner)
                signing.withKey { publicKey, key ->
                    // The signing key must be the one named by the owner's identity.
                    require(publicKey == identityPermit.publicKey)
                    val encrypted = exchange.receiveInternet(payload.deposit.envelope, payload.deposit.authorization)
                    StrangerEndpointWire.signDelivered(request, trust, attestation, key, encrypted, spool.time().wall).encode()
                }
            }
            is StrangerEndpointWire.Return -> {
                // The carried source is found by parcel id and receipt; its authorization must be
                // present, and the verified permit's key must match the signing key.
                val carried = exchange.strangerReceiptSource(payload.parcelId, payload.receipt)
                val authorization = requireNotNull(carried.authorization)
                val permit = trust.verify(
                    carried.envelope,
                    authorization,
                    now,
                )
                signing.withKey { publicKey, key ->
                    require(publicKey == permit.publicKey)
                    exchange.receiptInternet(
                        original = carried.envelope,
                        receipt = payload.receipt,
                        authorization = authorization,
                    )
                    StrangerEndpointWire.signAccepted(request, permit, key)
                }
            }
        }
        result
    }

    override fun close() {
        // Taking the lock waits for any running locked step; after that every current call throws,
        // including the second half of a transfer whose send is still in flight.
        synchronized(lock) { closed = true }
    }
}
