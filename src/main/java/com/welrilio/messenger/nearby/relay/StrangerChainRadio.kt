/*
 * Runs one nearby encounter's chain-custody exchange with a single peer. An outgoing call builds
 * and signs a deposit or receipt payload inside the account guard and the lock. It passes the
 * encoded bytes to a caller-supplied network function outside the lock, then re-enters to verify
 * the signed reply and record custody or receipt acceptance. Incoming bytes go through receive,
 * which checks the sender, target and route before applying the payload and signing a STORED or
 * DECLINED reply. An AtomicBoolean allows one outgoing exchange at a time, and elapsed
 * milliseconds bound how long a reply stays valid.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyRelayBudget
import java.util.concurrent.atomic.AtomicBoolean

/** Exchanges chain custody deposits and receipts with one peer during a nearby encounter. */
internal class StrangerChainRadio(
    private val owner: String,
    private val peer: String,
    private val session: String,
    private val destination: String,
    private val remote: String,
    private val trust: StrangerRelayTrust,
    private val exchange: RelayExchange,
    private val spool: RelaySpool,
    private val account: NearbyAccountGuard,
    private val budget: NearbyRelayBudget,
    private val keys: StrangerRelayKeys,
    private val identity: String,
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000 },
    private val checkPolicy: () -> Unit = {},
) : AutoCloseable {
    private val lock = Any()
    // Stays set for the whole of one exchangeWithPeer call, so a concurrent transfer or
    // returnReceipt fails its check instead of waiting.
    private val sending = AtomicBoolean(false)
    private var closed = false
    init {
        // Owner and peer must both match the UUID pattern and differ, so a radio never pairs an
        // account with itself.
        require(
            StrangerRelayIdentity.UUID_PATTERN.matches(owner) &&
                StrangerRelayIdentity.UUID_PATTERN.matches(peer) && owner != peer
        )
        // The Route is built and discarded, so any check in its constructor fails the radio at
        // creation rather than at the first send.
        StrangerEndpointWire.Route(session, destination, remote)
    }
    // Runs checkPolicy, then the block under the lock with closed checked, all within
    // account.current, so every spool read or change sees one account and an open radio.
    private fun <T> current(block: () -> T): T =
        account.current {
            checkPolicy()
            synchronized(lock) { check(!closed); block() }
        }

    fun transfer(id: String, send: (ByteArray) -> ByteArray?): Boolean = exchangeWithPeer(id, false, send)
    fun returnReceipt(id: String, send: (ByteArray) -> ByteArray?): Boolean = exchangeWithPeer(id, true, send)

    // The network call sits between two current blocks so the lock is not held during I/O; the
    // entry captured in the first block is compared in the second to detect a changed parcel.
    private fun exchangeWithPeer(id: String, returning: Boolean, network: (ByteArray) -> ByteArray?): Boolean {
        check(sending.compareAndSet(false, true))
        try {
            // The epoch is read before preparation, so signing and budgeting time also count
            // against the 30-second window.
            val epoch = elapsed().also { require(it >= 0) }
            val (attempt, request, bytes) = current {
                // Returns null when nothing is outgoing for id, which becomes false below without
                // any network call.
                var entry = exchange.chainOutgoing(id) ?: return@current null
                val current = trust.identity(identity, spool.time().wall)
                check(current.owner == owner)
                keys.withKey { publicKey, private ->
                check(publicKey == current.publicKey)
                // The deposit carries the recorded original envelope when present, otherwise the
                // entry's current envelope.
                val original = entry.original ?: entry.envelope
                val authorization = requireNotNull(entry.authorization)
                val deposit = StrangerRelayWire.Deposit(original, authorization)
                val payload: StrangerChainWire.Payload = if (returning) {
                    // A receipt goes only from a RETURN entry, and only to the peer the chain
                    // names as the previous holder of the original.
                    check(entry.role == RelaySpool.Role.RETURN && entry.chain!!.previous(original) == peer)
                    StrangerChainWire.Receipt(id, requireNotNull(entry.chainReceipt))
                } else {
                    // A CARRY entry is first delegated to the peer with the private key and
                    // replaced by the successor the spool selects; after this step it must be
                    // SOURCE or HANDOFF.
                    if (entry.role == RelaySpool.Role.CARRY) {
                        entry = spool.selectChainSuccessor(
                            entry,
                            entry.chain!!.delegate(deposit, trust, identity, private, peer, spool.time().wall)
                        )
                    }
                    check(entry.role in setOf(RelaySpool.Role.SOURCE, RelaySpool.Role.HANDOFF))
                    // SOURCE sends its own chain and HANDOFF its delegation; either way the peer
                    // must be that chain's holder.
                    val chain = (if (entry.role == RelaySpool.Role.SOURCE) entry.chain else entry.delegation)!!
                    check(chain.holder(original) == peer)
                    StrangerChainWire.Deposit(deposit, chain)
                }
                val request = StrangerChainWire.sign(
                    StrangerEndpointWire.Route(session, destination, remote),
                    peer, payload, identity, private, trust, spool.time().wall
                )
                val bytes = request.encode()
                // The send budget is charged by encoded size before the spool records the attempt.
                check(budget.reserveSend(bytes.size)) { "Chain encounter budget exhausted" }
                check(spool.chainAttempt(entry)) { "Chain parcel changed" }
                    Triple(entry, request, bytes)
                }
            } ?: return false
            // A null reply from the network ends the exchange with false.
            val raw = network(bytes) ?: return false
            return current {
                checkFresh(epoch)
                // If the outgoing entry for id changed while the lock was released, the reply is
                // ignored.
                if (exchange.chainOutgoing(id) != attempt) return@current false
                val reply = StrangerChainWire.reply(raw)
                val verified = reply.verify(request, trust, spool.time().wall)
                // When the receipt goes back to the original sender, the reply key must also match
                // the key of the permit named in the authorization.
                if (returning && peer == (attempt.original ?: attempt.envelope).packet.sender) {
                    check(verified.publicKey == trust.permit(requireNotNull(attempt.authorization).permit, spool.time().wall).publicKey)
                }
                // Freshness is checked again after verification, since verifying also uses up the
                // window.
                checkFresh(epoch)
                // Only STORED counts; any other kind yields false, otherwise the spool or exchange
                // call's result is returned.
                if (reply.kind != StrangerChainWire.Kind.STORED) return@current false
                if (returning) exchange.chainReceiptAccepted(attempt) else spool.chainCustody(attempt)
            }
        } finally { sending.set(false) }
    }

    // A reply only counts within 30 seconds of the monotonic send time.
    private fun checkFresh(epoch: Long) {
        val now = elapsed()
        // With epoch 1000, a reading of 30999 passes and 31000 fails; a reading below the epoch
        // also fails.
        check(now >= epoch && now - epoch < 30_000L) { "Chain response expired" }
    }

    fun receive(bytes: ByteArray): ByteArray {
        return current {
            // Accepts 217 through 24956 bytes, checked before any budget is charged.
            require(bytes.size in 217 until 24957)
            // The receive budget is charged before parsing, so requests that later fail still
            // consume it.
            check(budget.reserveReceive(bytes.size)) { "Chain encounter budget exhausted" }
            val request = StrangerChainWire.request(bytes)
            // The request must be signed by the peer, target this owner, and use this session with
            // from equal to remote and to equal to destination.
            require(request.verify(trust, spool.time().wall).owner == peer &&
                request.target == owner && request.route.session == session &&
                request.route.from == remote && request.route.to == destination)
            val current = trust.identity(identity, spool.time().wall)
            require(current.owner == owner)
            keys.withKey { publicKey, private ->
            check(publicKey == current.publicKey)
            // Any exception from depositChain or receiveChainReceipt becomes false, so the peer
            // gets a signed DECLINED instead of an error; a deposit that returns normally counts
            // as accepted.
            val accepted = runCatching { when (val payload = request.payload) {
                is StrangerChainWire.Deposit -> exchange.depositChain(payload.original, payload.chain).let { true }
                is StrangerChainWire.Receipt -> exchange.receiveChainReceipt(payload.id, peer, payload.proof)
            } }.getOrDefault(false)
                StrangerChainWire.reply(
                    request,
                    if (accepted) StrangerChainWire.Kind.STORED else StrangerChainWire.Kind.DECLINED,
                    identity, private, trust, spool.time().wall
                ).encode()
            }
        }
    }

    override fun close() {
        // Only sets the flag; an exchange between its two current blocks fails when it re-enters.
        synchronized(lock) { closed = true }
    }
}
