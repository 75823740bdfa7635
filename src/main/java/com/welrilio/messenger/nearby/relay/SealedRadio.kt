/*
 * Sends and receives framed sealed relay messages over one discovery connection. The three send
 * methods share one exchange. It prepares and frames a request under the lock and reserves send
 * budget. It then calls the network callback outside the lock and accepts the response under the
 * lock again, only within a time window. Inbound frames pass through receive, which reserves
 * receive budget and dispatches on a four-character tag to the helper queue or the source. Every
 * locked step first requires that close has not run and that checkCurrent passes.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyRelayBudget
import java.util.concurrent.atomic.AtomicBoolean

class SealedRadio(
    private val connection: SealedDiscoveryHandshake.Connection,
    private val ticket: SealedCredentialVault.Ticket,
    private val helper: SealedHelperQueue,
    private val source: Source,
    private val budget: NearbyRelayBudget,
    private val checkCurrent: () -> Unit,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000 },
) : AutoCloseable {
    // Guards closed and serializes every locked block, so inbound handling never interleaves with
    // the prepare or accept step of a send.
    private val lock = Any()
    // Allows one outbound exchange at a time; a concurrent send throws IllegalStateException
    // rather than waiting.
    private val sending = AtomicBoolean(false)
    private var closed = false

    // Returns false when the source offers nothing or the network returns null; returns true only
    // when stored yields a non-null result.
    fun sendSource(
        p: SealedSourceQueue.Prepared,
        network: (ByteArray) -> ByteArray?,
    ): Boolean = exchange(
        prepare = {
            val offered = source.offer(p, ticket, connection) ?: return@exchange null
            offered to offered.handoff.request.encode()
        },
        network = network,
        accept = { offered, response ->
            source.stored(offered, connection, SealedHandoff.Stored.decode(response)) != null
        },
    )

    fun sendHelper(
        entry: SealedRelaySpool.Entry,
        network: (ByteArray) -> ByteArray?,
    ): Boolean = exchange(
        prepare = {
            val offered = helper.offer(ticket, connection, entry) ?: return@exchange null
            offered to offered.request.encode()
        },
        network = network,
        accept = { offered, response ->
            helper.stored(ticket, connection, offered, SealedHandoff.Stored.decode(response)) != null
        },
    )

    // The result is controlStored's boolean as returned.
    fun sendControl(
        selected: SealedRelaySpool.ControlSelection,
        network: (ByteArray) -> ByteArray?,
    ): Boolean = exchange(
        prepare = {
            val offered = helper.offerControl(ticket, connection, selected) ?: return@exchange null
            offered to offered.request.encode()
        },
        network = network,
        accept = { offered, response ->
            helper.controlStored(ticket, connection, offered, SealedControl.Stored.decode(response))
        },
    )

    fun receive(bytes: ByteArray): ByteArray = local {
        require(bytes.size in 217..SealedRadioFrame.MAX_BYTES)
        // Budget is reserved before decoding, so a malformed frame of allowed size still uses
        // receive budget.
        check(budget.reserveReceive(bytes.size)) { "Sealed radio receive budget exhausted" }
        val request = SealedRadioFrame.decode(bytes)
        require(request.size >= 4)
        // The first four payload bytes, read as ASCII, pick the handler; any other tag throws.
        val response = when (String(request, 0, 4, Charsets.US_ASCII)) {
            "SCD2" -> helper.accept(ticket, connection, SealedHandoff.Request.decode(request))
                .encode()
            "SCQ2" -> {
                val control = SealedControl.Request.decode(request)
                // Only a RETURN control with an empty hop chain goes to the source; every other
                // control goes to the helper queue.
                if (control.kind == SealedControl.Kind.RETURN && control.chain.hops.isEmpty()) {
                    source.returned(ticket, connection, control).encode()
                } else {
                    helper.acceptControl(ticket, connection, control).encode()
                }
            }
            else -> error("Unsupported sealed radio frame")
        }
        // Runs again after the handler, so a response is framed only if the check still passes.
        checkCurrent()
        SealedRadioFrame.encode(response)
    }

    // Only sets the flag; an exchange waiting on the network fails at its next locked block.
    override fun close() = synchronized(lock) {
        closed = true
    }

    private fun <T> exchange(
        prepare: () -> Pair<T, ByteArray>?,
        network: (ByteArray) -> ByteArray?,
        accept: (T, ByteArray) -> Boolean,
    ): Boolean {
        check(sending.compareAndSet(false, true)) { "Sealed radio already sending" }
        return try {
            val started = elapsed()
            require(started >= 0)
            val request = local {
                val prepared = prepare() ?: return@local null
                val frame = SealedRadioFrame.encode(prepared.second)
                check(budget.reserveSend(frame.size)) { "Sealed radio budget exhausted" }
                prepared.first to frame
            } ?: return false
            // The empty block repeats the closed and checkCurrent checks just before the network
            // call.
            local {}
            // The network call runs outside the lock, so receive and close are not blocked while
            // it waits.
            val response = network(request.second) ?: return false
            local {
                // The answer is only accepted within 30 seconds of the start of the exchange.
                val elapsed = elapsed() - started
                // With started at 1000, a response at 30999 gives 29999 and is accepted; one at
                // 31000 gives 30000 and throws, as does a negative difference.
                check(elapsed in 0 until 30_000) {
                    "Sealed radio response expired"
                }
                accept(request.first, SealedRadioFrame.decode(response))
            }
        } finally {
            // Reset in finally so a thrown check or decode failure does not leave the radio stuck
            // as sending.
            sending.set(false)
        }
    }

    private fun <T> local(block: () -> T): T = synchronized(lock) {
        check(!closed)
        checkCurrent()
        block()
    }

    // Source-side hooks: offer may return null to skip sending, and returned answers RETURN
    // controls that carry no hops.
    interface Source {
        fun offer(
            prepared: SealedSourceQueue.Prepared,
            ticket: SealedCredentialVault.Ticket,
            connection: SealedDiscoveryHandshake.Connection,
        ): SealedSourceQueue.Offered?
        fun stored(
            offered: SealedSourceQueue.Offered,
            connection: SealedDiscoveryHandshake.Connection,
            ack: SealedHandoff.Stored,
        ): SealedSourceQueue.Prepared?
        fun returned(
            ticket: SealedCredentialVault.Ticket,
            connection: SealedDiscoveryHandshake.Connection,
            request: SealedControl.Request,
        ): SealedControl.Stored
    }
}
