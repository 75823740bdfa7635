package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.NearbyParcelCrypto
import com.welrilio.messenger.nearby.RelayClock
import com.welrilio.messenger.nearby.RelayEnvelope
import java.util.UUID

/** Transactional custody, receipt and retirement authority. */
class SealedRelaySpool(
    private val db: SealedQueueDatabase,
    private val scope: Scope,
    private val trust: SealedRelayTrust,
) : AutoCloseable {
    enum class State { READY, RECEIPT, CANCELLED, DONE }

    /** Retires [permitId] as cancelled and, with a verified [proof], stores the cancellation control. */
    private fun stop(permitId: String, proof: SealedControl.Cancel?, now: RelayClock) {
        val custody = custody(permitId)
        val next = custody?.get(1) as ByteArray?
        val internet = if (custody?.get(3)?.long() == 1L) 1 else 0
        // A custody has at most one exit: the internet flag or a next hop, never both.
        check(internet == 0 || next == null) { "Conflicting custody exits" }
        val identity = localIdentity(permitId)
        if (identity != null) {
            db.exec("UPDATE sealed_items SET local_identity=? WHERE permit=?", listOf(identity, permitId))
        }
        val entry = entry(permitId)
        if (proof != null) {
            proof.verify(trust, now.wall)
            // The proof must name this entry's parcel and resolve to the same permit as the
            // parcel's own.
            require(
                entry != null && proof.parcelId == entry.parcel.id() &&
                    trust.permit(proof.permit, now.wall) == trust.permit(entry.parcel.permit, now.wall)
            )
        }
        // The internet exit checks the chain in column 0. A next hop checks the next hop itself.
        val chain = if (internet != 0) custody?.get(0) as ByteArray? else next
        val expires: Long? = if (proof != null && chain != null && identity != null) {
            // If the chain fails to decode or verify, expires is null. The item is still retired,
            // but no control is stored.
            runCatching {
                SealedCustodyChain.decode(chain)
                    .verifyReference(proof.permit, proof.parcelId, trust, now.wall)
                    .expires
            }.getOrNull()
        } else {
            null
        }
        // Retirement happens whether or not a proof was given. The control row below is added only
        // when an exit exists and the chain verified.
        retire("permit=?", listOf(permitId), State.CANCELLED)
        if (proof != null && (next != null || internet != 0) && expires != null) {
            val cancel = proof.encode()
            // Example: 200 cancel bytes, a 64-byte next hop and a 36-character identity reserve
            // 300.
            val reserved = cancel.size.toLong() + (next?.size ?: 0) + (identity?.length ?: 0)
            byteCapacity(reserved)
            db.exec(
                "INSERT INTO sealed_controls(permit,cancel,next,internet) VALUES(?,?,?,?)",
                listOf(permitId, cancel, next, internet)
            )
            // elapsed_end can only shrink. The remaining wall time is moved onto the elapsed
            // clock: wall 1000, expires 61000 and elapsed 5000 give 65000. addExact throws on
            // overflow.
            db.exec(
                "UPDATE sealed_items SET reserved=?,elapsed_end=MIN(elapsed_end,?) WHERE permit=?",
                listOf(reserved, Math.addExact(now.elapsed, expires - now.wall), permitId)
            )
        }
    }

    internal fun sourceForCancellation(source: Source): Entry? = transaction {
        val permit = db.query("SELECT permit FROM sealed_items WHERE source=?", listOf(source.key()))
            .firstOrNull()?.get(0) as String?
        permit?.let { entry(it) }
    }

    fun pendingCarried(limit: Int = 16): List<Entry> = transaction {
        require(limit in 1..32)
        requireEnabled()
        // The least recently claimed items come first. Ties fall back to insertion order.
        db.query(
            "SELECT permit FROM sealed_items WHERE source IS NULL AND body IS NOT NULL ORDER BY attempt,rowid LIMIT ?",
            listOf(limit)
        ).mapNotNull { entry(it[0] as String) }
    }

    /** Reloads the selected item inside a transaction while it is still ready or receipted. */
    internal fun currentCarried(selected: Entry): Entry? = transaction {
        requireEnabled()
        if (same(selected, null) && selected.state in setOf(State.READY, State.RECEIPT)) entry(selected.permitId) else null
    }

    /** Bounded page of ready carried items whose permits follow [after]. */
    internal fun recipientPage(after: String, limit: Int): List<Entry> = transaction {
        requireEnabled(); require(limit in 1..4); require(after.isEmpty() || SealedRelayPermit.HEX.matches(after))
        db.query("SELECT permit FROM sealed_items WHERE source IS NULL AND body IS NOT NULL AND state='READY' AND permit>? ORDER BY permit LIMIT ?", listOf(after, limit)).mapNotNull { entry(it[0] as String) }
    }

    /** Durable cursor for iterating recipient pages. */
    internal fun recipientCursor(): String = transaction { requireEnabled(); meta("recipientCursor").orEmpty() }
    internal fun saveRecipientCursor(after: String) = transaction { requireEnabled(); require(after.isEmpty() || SealedRelayPermit.HEX.matches(after)); put("recipientCursor", after) }

    /** Stored recipient progress of [selected] for [revision], or zero. */
    internal fun recipientProgress(selected: Entry, revision: String): Int = transaction {
        requireEnabled(); require(SealedRelayPermit.HEX.matches(revision))
        check(same(selected, null) && selected.state == State.READY)
        db.query("SELECT position FROM sealed_recipient_progress WHERE permit=? AND revision=?", listOf(selected.permitId, revision)).firstOrNull()?.get(0)?.long()?.let {
            // A stored position outside Int range is rejected rather than truncated.
            require(it in 0..Int.MAX_VALUE)
            return@transaction it.toInt()
        } ?: 0
    }

    internal fun saveRecipientProgress(selected: Entry, revision: String, position: Int) = transaction {
        requireEnabled(); require(SealedRelayPermit.HEX.matches(revision) && position >= 0)
        check(same(selected, null) && selected.state == State.READY)
        // A zero position deletes progress for every revision of the permit.
        if (position == 0) db.exec("DELETE FROM sealed_recipient_progress WHERE permit=?", listOf(selected.permitId))
        else db.exec("INSERT OR REPLACE INTO sealed_recipient_progress(permit,revision,position) VALUES(?,?,?)", listOf(selected.permitId, revision, position))
    }

    fun claim(selected: Entry, source: Source? = null): Entry? = transaction(source) {
        requireEnabled()
        // A stale or mismatched snapshot returns null instead of throwing.
        if (!same(selected, source)) return@transaction null
        // The attempt counter is shared across all items, so each claim sorts after every earlier
        // one in pendingCarried.
        val attempt = Math.addExact(number("attempt"), 1).also { put("attempt", it) }
        db.exec("UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?", listOf(attempt, selected.permitId))
        entry(selected.permitId)
    }

    fun receipt(selected: Entry, receipt: SealedRelayReceipt, source: Source? = null): Entry? =
        transaction(source) { now ->
            requireEnabled()
            if (!same(selected, source)) return@transaction null
            receipt.verify(selected.parcel, trust, now.wall)
            // A receipt is still verified when one is already stored, but the first stored receipt
            // is kept.
            if (selected.receipt != null) return@transaction selected
            db.exec(
                "UPDATE sealed_items SET state='RECEIPT',receipt=?,version=version+1 WHERE permit=?",
                listOf(receipt.encode(), selected.permitId)
            )
            entry(selected.permitId)
        }

    /** Authenticates the stored receipt, hands it to [acceptNative], then retires the custody. */
    fun acknowledge(
        selected: Entry,
        source: Source,
        original: NearbyPacket,
        crypto: NearbyParcelCrypto,
        acceptNative: (NearbyPacket, NearbyPacket) -> Unit,
    ): Boolean {
        // acceptNative runs between two transactions. If completion then fails, the native side
        // has already accepted.
        val receipt = authenticatedReceipt(selected, source, original, crypto) ?: return false
        acceptNative(original, receipt)
        return completeAfterNative(selected, source)
    }

    /** Authenticates the stored receipt for [original] without retiring the custody. */
    internal fun authenticatedReceipt(
        selected: Entry,
        source: Source,
        original: NearbyPacket,
        crypto: NearbyParcelCrypto,
    ): NearbyPacket? = transaction(source) { now ->
        requireEnabled()
        if (!same(selected, source) || selected.receipt == null) return@transaction null
        require(original.sender == scope.owner && original.conversationId == source.chat && original.contextId == source.context && original.messageId == source.message)
        val stored = db.query("SELECT original_hash FROM sealed_items WHERE permit=?", listOf(selected.permitId))[0][0]
        // The original must hash to the digest stored at custody, so a changed message cannot be
        // acknowledged.
        require(stored == RelayEnvelope.digest(original.encode())) { "Original message changed" }
        var receipt: NearbyPacket? = null
        // The receipt comes back through the callback. requireNotNull throws if it was never
        // delivered.
        SealedRelayEndpoint.acknowledge(original, selected.parcel, requireNotNull(selected.receipt), crypto, trust, now.wall) { _, value -> receipt = value }
        requireNotNull(receipt)
    }

    internal fun completeAfterNative(selected: Entry, source: Source): Boolean = acknowledge(selected, source) { }

    internal fun acknowledge(selected: Entry, source: Source, acceptNative: (Long) -> Unit): Boolean = transaction(source) { now ->
        requireEnabled()
        if (!same(selected, source) || selected.receipt == null) return@transaction false
        // The receipt is verified again against the current time, since time may have passed after
        // it was first checked.
        selected.receipt.verify(selected.parcel, trust, now.wall)
        // If acceptNative throws, the transaction aborts and the custody stays unretired.
        acceptNative(now.wall)
        retire("permit=?", listOf(selected.permitId))
        true
    }

    fun cancel(source: Source): Boolean = cancel(source, null)

    internal fun cancel(source: Source, proof: SealedControl.Cancel?): Boolean = transaction { now ->
        val row = db.query("SELECT permit FROM sealed_items WHERE source=?", listOf(source.key())).firstOrNull()
        if (row != null) {
            val permit = row[0] as String
            // A permit whose entry no longer loads is left as it is.
            if (entry(permit) != null) stop(permit, proof, now)
        } else if (db.query("SELECT 1 FROM sealed_withdrawn WHERE source=?", listOf(source.key())).isEmpty()) {
            // Tombstone a source that has no item yet.
            capacity(null, 0)
            // With no item yet, a tombstone blocks the source until now.wall plus 86_520_000.
            db.exec("INSERT INTO sealed_withdrawn(source,expires) VALUES(?,?)", listOf(source.key(), now.wall + 86_400_000L + 120_000L))
        }
        // True only when a cancellation control was stored for the permit.
        row != null && control(row[0] as String)?.get(0) != null
    }
    override fun close() = db.close()

    companion object {
        private fun uuid(value: String) { require(UUID.fromString(value).toString() == value) }
        private fun digest(text: String) = RelayEnvelope.digest(text.toByteArray())
        private fun Any?.long() = (this as Number).toLong()
    }
}
