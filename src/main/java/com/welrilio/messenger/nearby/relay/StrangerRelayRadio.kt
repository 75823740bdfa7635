/*
 * Carries out one stranger relay custody exchange over a radio link from either side. On the
 * sending side, transfer loads an outgoing parcel and its authorization from exchange, sends them
 * through the caller's send function, and turns the signed reply into a result kind. On the
 * receiving side, receive checks an incoming request, deposits the parcel and returns a signed
 * STORED or DECLINED reply. Every touch of exchange, spool and budget goes through current, which
 * fails once close has run. The sending flag allows one transfer at a time, and active holds the
 * attempt in flight so close can shut it from another thread.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyRelayBudget
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class StrangerRelayRadio(
    private val owner: String,
    private val session: String,
    private val destination: String,
    private val trust: StrangerRelayTrust,
    private val exchange: RelayExchange,
    private val spool: RelaySpool,
    private val account: NearbyAccountGuard,
    private val budget: NearbyRelayBudget,
    private val keys: StrangerRelayKeys? = null,
    private val identity: String? = null
) : AutoCloseable {
    private val lock = Any()

    private var closed = false
    private val sending = AtomicBoolean(false)
    private val active = AtomicReference<StrangerCustodyAttempt>()

    init {
        require(StrangerRelayIdentity.UUID_PATTERN.matches(owner))
        require(Regex("[a-f0-9]{64}").matches(session))
        require(Regex("[a-f0-9]{32}").matches(destination))
        // Keys and identity are either both present (receiving side) or both absent.
        require((keys == null) == (identity == null))
    }

    /**
     * Runs the block inside account.current and under lock, so close cannot set closed partway
     * through a block; once closed, each later call throws IllegalStateException.
     */
    private fun <T> current(block: () -> T): T = account.current {
        synchronized(lock) {
            check(!closed) { "Stranger radio window closed" }
            block()
        }
    }

    fun transfer(
        id: String,
        to: String,
        send: (ByteArray) -> ByteArray?
    ): StrangerCustodyReply.Kind? {
        // A second concurrent transfer throws at once instead of waiting; every exit path below
        // resets the flag.
        if (!sending.compareAndSet(false, true)) {
            error("Custody transfer already in flight")
        }
        var started: StrangerCustodyAttempt? = null
        return try {
            // When exchange has no outgoing parcel for id, nothing is sent and the result is null.
            val stored = current {
                exchange.strangerOutgoing(id)
            } ?: run {
                active.compareAndSet(null, null)
                sending.set(false)
                return null
            }
            val deposit =
                StrangerRelayWire.Deposit(
                    stored.envelope,
                    requireNotNull(stored.authorization)
                )
            val server = deposit.digest()
            val attempt =
                StrangerCustodyAttempt(
                    trust,
                    session,
                    destination,
                    to,
                    owner,
                    stored.envelope.courier,
                    server,
                    {
                        current {
                            check(spool.strangersEnabled())
                        }
                    }
                )
            started = attempt
            val encoded = StrangerRelayWire.Request(attempt.request, deposit).encode()
            // One locked step marks the attempt active, reserves send budget for the encoded size
            // (throwing when exhausted) and records the attempt in exchange; a false from exchange
            // ends the transfer with null before anything is sent.
            if (!current {
                    active.set(attempt)
                    check(budget.reserveSend(encoded.size)) { "Relay radio budget exhausted" }
                    exchange.strangerAttempt(stored)
                }
            ) {
                attempt.close()
                active.compareAndSet(attempt, null)
                sending.set(false)
                return null
            }
            // The send runs outside the lock, so close can proceed during radio I/O and close the
            // active attempt; a null answer gives a null result.
            val received = send(encoded) ?: run {
                attempt.close()
                active.compareAndSet(attempt, null)
                sending.set(false)
                return null
            }
            val response = StrangerRelayWire.reply(received)
            val accepted = attempt
            // A STORED reply counts only when exchange.strangerStored also returns true, otherwise
            // the result is null; every other kind is returned unchanged.
            val kind = current {
                accepted.receive(response, spool.time().wall)
                    .takeIf { it != StrangerCustodyReply.Kind.STORED ||
                        exchange.strangerStored(stored)
                    }
            }
            attempt.close()
            active.compareAndSet(attempt, null)
            sending.set(false)
            kind
        } catch (failed: Throwable) {
            started?.close()
            active.compareAndSet(started, null)
            sending.set(false)
            throw failed
        }
    }

    fun receive(bytes: ByteArray): ByteArray = current {
        // Budget is reserved before parsing, so a frame rejected by the later checks still uses up
        // receive budget.
        require(bytes.size in 217..24956)
        check(budget.reserveReceive(bytes.size)) { "Relay radio budget exhausted" }
        val request = StrangerRelayWire.request(bytes)
        require(
            request.context.session == session &&
                request.context.to == destination &&
                request.context.courier == owner
        )
        val now = spool.time().wall
        trust.verify(
            request.deposit.envelope,
            request.deposit.authorization,
            now
        )
        // A radio built without identity and keys throws here, after the parcel has already been
        // verified.
        val token = requireNotNull(identity)
        val claims = trust.identity(token, now)
        require(claims.owner == owner)
        val mine = requireNotNull(keys)
        mine.withKey { public, key ->
            require(public == claims.publicKey)
            // A failed deposit does not throw but becomes a signed DECLINED reply, whereas the
            // verification failures above do throw.
            val outcome =
                runCatching {
                    exchange.depositStranger(
                        request.deposit.envelope,
                        request.deposit.authorization
                    )
                }
            StrangerRelayWire.reply(
                StrangerCustodyReply.sign(
                    trust,
                    token,
                    key,
                    request.context,
                    when {
                        outcome.isSuccess -> StrangerCustodyReply.Kind.STORED
                        else -> StrangerCustodyReply.Kind.DECLINED
                    },
                    spool.time().wall
                )
            )
        }
    }

    /**
     * Setting closed under the lock waits for any running current block; the in-flight attempt is
     * then taken out of active and closed.
     */
    override fun close() {
        synchronized(lock) {
            closed = true
        }
        active.getAndSet(null)?.close()
    }
}
