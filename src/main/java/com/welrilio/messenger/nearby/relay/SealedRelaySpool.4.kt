package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayClock
import com.welrilio.messenger.nearby.RelayEnvelope
import java.util.Base64
import java.util.UUID

internal class SealedRelaySpool(
    private val db: SealedQueueDatabase,
    private val scope: Scope,
    private val trust: SealedRelayTrust,
) : AutoCloseable {

    companion object {
        // Accepts only the canonical textual form of a UUID.
        private fun uuid(value: String) {
            // UUID.fromString also accepts forms such as uppercase hex, so the round trip is what
            // rejects them; malformed text throws from fromString.
            require(UUID.fromString(value).toString() == value)
        }

        private fun digest(text: String): String = RelayEnvelope.digest(text.toByteArray())

        private fun Any?.long(): Long = (this as Number).toLong()
    }

    enum class State {
        READY,
        RECEIPT,
        CANCELLED,
        DONE,
    }

    /**
     * Picks READY items whose custody has an incoming link and is not yet stored or on the
     * internet path, least-attempted first and then by insertion order.
     */
    internal fun pendingHandoffs(limit: Int): List<Entry> = transaction {
        require(limit in 1..32)
        requireEnabled()
        db.query(
            "SELECT i.permit FROM sealed_items i JOIN sealed_custody c ON i.permit=c.permit " +
                "WHERE i.source IS NULL AND i.body IS NOT NULL AND i.state='READY' AND " +
                "c.incoming IS NOT NULL AND c.stored=0 AND c.internet=0 " +
                "ORDER BY i.attempt,i.rowid LIMIT ?",
            listOf(limit),
        ).mapNotNull { entry(it[0] as String) }
    }

    internal fun internetIdentity(selected: Entry): String? = transaction { now ->
        requireEnabled()
        // A stale or non-READY selection yields null rather than throwing, so callers can simply
        // drop it.
        if (!same(selected, null) || selected.state != State.READY) return@transaction null
        val custody = custody(selected.permitId) ?: return@transaction null
        if (custody[1] != null || (custody[2] as Number).toLong() != 0L) return@transaction null
        val configured = requireNotNull(localIdentity(selected.permitId))
        SealedCustodyChain.decode(custody[0] as ByteArray)
            .verifyHolder(selected.parcel, trust, configured, now.wall)
        configured
    }

    internal fun pendingInternet(limit: Int = 16): List<Entry> = transaction {
        requireEnabled()
        require(limit in 1..32)
        db.query(
            "SELECT i.permit FROM sealed_items i JOIN sealed_custody c ON i.permit=c.permit " +
                "WHERE i.source IS NULL AND i.body IS NOT NULL AND i.state='READY' " +
                "AND c.internet=1 AND c.successor IS NULL ORDER BY i.attempt,i.rowid LIMIT ?",
            listOf(limit),
        ).mapNotNull { entry(it[0] as String) }
    }

    internal fun pendingInternetWork(limit: Int): List<Entry> = transaction {
        requireEnabled()
        require(limit in 1..8)
        db.query(
            "SELECT i.permit FROM sealed_items i JOIN sealed_custody c ON i.permit=c.permit " +
                "WHERE i.source IS NULL AND i.body IS NOT NULL AND i.state='READY' AND " +
                "c.incoming IS NOT NULL AND c.successor IS NULL AND c.stored=0 " +
                "ORDER BY i.attempt,i.rowid LIMIT ?",
            listOf(limit),
        ).mapNotNull { entry(it[0] as String) }
    }

    internal fun deferInternet(selected: Entry) {
        transaction {
            requireEnabled()
            if (!same(selected, null) || selected.state != State.READY) return@transaction
            val custody = custody(selected.permitId) ?: return@transaction
            if (custody[0] == null || custody[1] != null || (custody[2] as Number).toLong() != 0L) return@transaction
            // Raising attempt moves the entry behind others in every ORDER BY attempt query;
            // addExact throws on overflow instead of wrapping to a negative value that would sort
            // first.
            val attempt = Math.addExact(number("attempt"), 1L)
            put("attempt", attempt)
            db.exec(
                "UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?",
                listOf(attempt, selected.permitId),
            )
        }
    }

    internal fun offerInternet(
        selected: Entry,
        local: String,
        sign: (ByteArray) -> String,
    ): InternetOutgoing? = transaction { now ->
        requireEnabled()
        if (!same(selected, null) || selected.state != State.READY) return@transaction null
        val custody = requireNotNull(custody(selected.permitId))
        check(custody[1] == null && (custody[2] as Number).toLong() == 0L) { "Radio successor already selected" }
        val chain = SealedCustodyChain.decode(custody[0] as ByteArray)
        val upload = SealedInternetUpload.create(selected.parcel, chain, local, trust, now.wall, sign)
        // The local identity is pinned only after the upload was built, and internetCurrent later
        // compares against this pinned value.
        pinLocal(selected.permitId, local, now)
        val expires = chain.verify(selected.parcel, trust, now.wall).expires
        val attempt = Math.addExact(number("attempt"), 1L)
        put("attempt", attempt)
        // Setting internet=1 removes the item from pendingHandoffs and makes it eligible for
        // pendingInternet.
        db.exec("UPDATE sealed_custody SET internet=1 WHERE permit=?", listOf(selected.permitId))
        // Converts the wall-clock expiry onto the elapsed clock, e.g. wall 1000, expires 1600,
        // elapsed 50 gives 650; MIN only ever shortens the stored deadline.
        db.exec(
            "UPDATE sealed_items SET elapsed_end=MIN(elapsed_end,?),attempt=?,version=version+1 WHERE permit=?",
            listOf(Math.addExact(now.elapsed, expires - now.wall), attempt, selected.permitId),
        )
        InternetOutgoing(requireNotNull(entry(selected.permitId)), upload)
    }

    private fun internetCurrent(
        outgoing: InternetOutgoing,
        local: String,
        now: RelayClock,
    ): Boolean {
        val selected = outgoing.entry
        // Only a stale or non-READY entry returns false; any other mismatch with stored custody,
        // parcel, chain or identity throws.
        if (!same(selected, null) || selected.state != State.READY) return false
        val custody = requireNotNull(custody(selected.permitId))
        require((custody[3] as Number).toLong() == 1L && custody[1] == null && (custody[2] as Number).toLong() == 0L)
        require(outgoing.upload.parcel == selected.parcel)
        require((custody[0] as ByteArray).contentEquals(outgoing.upload.chain.encode()))
        // Identities are compared as resolved by trust at the current time, not as raw strings.
        require(trust.identity(requireNotNull(localIdentity(selected.permitId)), now.wall) ==
            trust.identity(local, now.wall))
        require(outgoing.upload.verify(trust, now.wall).holder == trust.identity(local, now.wall))
        return true
    }

    internal fun internetCurrent(outgoing: InternetOutgoing, local: String): Boolean =
        transaction { requireEnabled(); internetCurrent(outgoing, local, it) }

    internal fun internetResult(
        outgoing: InternetOutgoing,
        local: String,
        receipt: SealedRelayReceipt?,
    ): Entry? = transaction { now ->
        requireEnabled()
        if (!internetCurrent(outgoing, local, now)) return@transaction null
        // A null receipt leaves the item READY and just returns its current entry; a receipt that
        // fails verification throws before the state changes.
        if (receipt != null) {
            receipt.verify(outgoing.entry.parcel, trust, now.wall)
            db.exec(
                "UPDATE sealed_items SET state='RECEIPT',receipt=?,version=version+1 WHERE permit=?",
                listOf(receipt.encode(), outgoing.entry.permitId),
            )
        }
        entry(outgoing.entry.permitId)
    }

    internal fun internetCancelled(outgoing: InternetOutgoing, local: String): Boolean =
        transaction { now ->
            requireEnabled()
            if (!internetCurrent(outgoing, local, now)) return@transaction false
            retire("permit=?", listOf(outgoing.entry.permitId), State.CANCELLED)
            true
        }

    /**
     * The version is part of the result, so any later version bump makes an earlier read compare
     * unequal.
     */
    private fun internetCancellation(permit: String): InternetCancellation? = db.query(
        "SELECT c.cancel,i.version FROM sealed_items i JOIN sealed_controls c ON i.permit=c.permit " +
            "WHERE i.permit=? AND i.state='CANCELLED' AND c.internet=1 AND c.cancel IS NOT NULL " +
                "AND c.next IS NULL AND c.sent=0",
        listOf(permit),
    ).firstOrNull()?.let {
        InternetCancellation(
            permit,
            Base64.getEncoder().encodeToString(it[0] as ByteArray),
            number("generation"),
            (it[1] as Number).toLong(),
            scope.key(),
        )
    }

    internal fun pendingInternetCancellations(limit: Int = 16): List<InternetCancellation> = transaction {
        requireEnabled()
        require(limit in 1..32)
        db.query(
            "SELECT i.permit FROM sealed_items i JOIN sealed_controls c ON i.permit=c.permit " +
                "WHERE i.state='CANCELLED' AND c.internet=1 AND c.cancel IS NOT NULL " +
                "AND c.next IS NULL AND c.sent=0 ORDER BY i.attempt,i.rowid LIMIT ?",
            listOf(limit),
        ).mapNotNull { internetCancellation(it[0] as String) }
    }

    internal fun claimInternetCancellation(selected: InternetCancellation): InternetCancellation? =
        transaction { now ->
            requireEnabled()
            // The version bump below means the returned value differs from the argument; later
            // calls to internetCancellationCurrent or internetCancellationStored compare against
            // stored state and need the returned value.
            if (internetCancellation(selected.permitId) != selected) return@transaction null
            selected.proof().verify(trust, now.wall)
            val attempt = Math.addExact(number("attempt"), 1L)
            put("attempt", attempt)
            db.exec("UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?", listOf(attempt, selected.permitId))
            internetCancellation(selected.permitId)
        }

    internal fun internetCancellationCurrent(selected: InternetCancellation): Boolean =
        transaction { now ->
            requireEnabled()
            if (internetCancellation(selected.permitId) != selected) return@transaction false
            selected.proof().verify(trust, now.wall)
            true
        }

    internal fun internetCancellationStored(selected: InternetCancellation): Boolean =
        transaction { now ->
            requireEnabled()
            if (internetCancellation(selected.permitId) != selected) return@transaction false
            selected.proof().verify(trust, now.wall)
            // Once the cancellation is stored remotely, the control row is removed and the item's
            // reservation cleared.
            db.exec("DELETE FROM sealed_controls WHERE permit=?", listOf(selected.permitId))
            db.exec("UPDATE sealed_items SET reserved=0,version=version+1 WHERE permit=?", listOf(selected.permitId))
            true
        }

    private fun control(permit: String): List<Any?>? = db.query(
        "SELECT cancel,next,sent,returned FROM sealed_controls WHERE permit=?", listOf(permit),
    ).firstOrNull()

    private fun controlSelection(permit: String, kind: SealedControl.Kind): ControlSelection? {
        // Radio cancellations require a next hop, whereas internet cancellations require next to
        // be null.
        val condition = if (kind == SealedControl.Kind.CANCEL) {
            "i.state='CANCELLED' AND c.cancel IS NOT NULL AND c.next IS NOT NULL AND c.sent=0"
        } else {
            "i.source IS NULL AND i.state='RECEIPT' AND i.body IS NOT NULL AND i.receipt IS NOT NULL " +
                "AND k.incoming IS NOT NULL AND COALESCE(c.returned,0)=0"
        }
        // LEFT JOINs let a RECEIPT item qualify with no control row; COALESCE treats that as not
        // yet returned.
        return db.query(
            "SELECT i.version FROM sealed_items i LEFT JOIN sealed_controls c ON i.permit=c.permit " +
                "LEFT JOIN sealed_custody k ON i.permit=k.permit WHERE i.permit=? AND ($condition)",
            listOf(permit),
        ).firstOrNull()?.let {
            ControlSelection(permit, kind, number("generation"), (it[0] as Number).toLong(), scope.key())
        }
    }
}
