package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayClock

/**
 * Receiver acceptance journal between a receipt and the application's storage acknowledgement.
 * The opaque parcel and its receipt are kept until the caller marks the parcel DONE. Every
 * operation first clears expired payloads, and a receipt is verified before it is saved.
 */
class SealedInbox(
    private val db: SealedQueueDatabase,
    private val scope: SealedRelaySpool.Scope,
    private val trust: SealedRelayTrust,
    private val access: SealedCredentialVault.Access,
    private val clock: () -> RelayClock,
    private val limits: SealedRelaySpool.Limits = SealedRelaySpool.Limits(),
) : AutoCloseable {
    /**
     * RETIRED exists only in the table. entry returns null for such rows before State.valueOf is
     * reached.
     */
    enum class State { PREPARED, RECEIPT, DONE }
    /** Recovery ticket binding scope, credential epoch, clock generation and the starting clock reading. */
    @ConsistentCopyVisibility
    internal data class ClockRecovery internal constructor(
        internal val scope: String,
        internal val epoch: String,
        internal val generation: Long,
        internal val started: RelayClock,
    )
    /**
     * Scope and epoch are stamped so matching rejects an entry taken under another scope or
     * credential epoch.
     */
    @ConsistentCopyVisibility
    data class Entry internal constructor(
        val item: SealedMailbox.Item,
        val receipt: SealedRelayReceipt?,
        val state: State,
        internal val scope: String,
        internal val epoch: String,
    )

    init {
        require(trust.authority == scope.authority && trust.issuerPublicKey == scope.issuerPublic)
        require(SealedRelayPermit.HEX.matches(access.credentialEpoch))
        access.current(null) { db.transaction {
            db.exec("CREATE TABLE IF NOT EXISTS sealed_inbox_meta(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
            // A database first opened for another scope is refused.
            meta("scope")?.let { check(it == scope.key()) }
            put("scope", scope.key())
            db.exec("CREATE TABLE IF NOT EXISTS sealed_inbox(permit TEXT PRIMARY KEY,parcel_id TEXT UNIQUE NOT NULL,grant_hash TEXT NOT NULL,chat TEXT NOT NULL,context TEXT NOT NULL,revision INTEGER NOT NULL,expires INTEGER NOT NULL,elapsed_end INTEGER NOT NULL,state TEXT NOT NULL,body BLOB,receipt BLOB,reserved INTEGER NOT NULL,attempt INTEGER NOT NULL DEFAULT 0)")
            // A changed credential epoch retires all work of the previous epoch, so an old account
            // cannot reuse another account's permit namespace, and bumps the clock generation.
            if (meta("epoch") != access.credentialEpoch) {
                retire("1=1"); put("epoch", access.credentialEpoch)
                // Any outstanding clock recovery ticket then fails the generation check in
                // confirmClock.
                put("clockGeneration", Math.addExact(meta("clockGeneration")?.toLong() ?: 0L, 1L))
            }
        } }
    }

    private fun meta(key: String) = db.query("SELECT value FROM sealed_inbox_meta WHERE key=?", listOf(key)).firstOrNull()?.first() as String?
    private fun put(key: String, value: Any) { db.exec("INSERT OR REPLACE INTO sealed_inbox_meta(key,value) VALUES(?,?)", listOf(key, value.toString())) }
    /**
     * A retired row keeps its permit and parcel id, so a replayed permit cannot be stored again
     * until wall-clock expiry deletes the row. Setting reserved to 0 frees its bytes, but it still
     * counts against limits.rows and limits.perPeer.
     */
    private fun retire(where: String, args: List<Any?> = emptyList()) {
        db.exec("UPDATE sealed_inbox SET state='RETIRED',body=NULL,receipt=NULL,reserved=0 WHERE $where", args)
    }

    private fun advance(): RelayClock {
        val now = clock()
        // Keeps wall-clock milliseconds safely below 2^53.
        require(now.wall <= 9007199081940991L); val previous = meta("wall")?.let {
            RelayClock(it.toLong(), requireNotNull(meta("elapsed")).toLong(), requireNotNull(meta("boot")).toLong())
        }
        val effective = now.after(previous)
        val safeNow = effective.now
        // If the boot changes and the reading can be resumed, deadlines are rebased. For example,
        // previous elapsed 50_000, elapsed_end 80_000, new elapsed 1_000 and 20_000 ms left before
        // expires give elapsed_end 21_000.
        if (previous != null && !effective.resume) {
            // The stored elapsed anchor is no longer comparable. Retire every presently held parcel
            // and block further work until the clock is confirmed through clock recovery.
            retire("1=1"); put("blocked", 1); put("clockGeneration", Math.addExact(meta("clockGeneration")?.toLong() ?: 0L, 1L))
        }
        else if (previous != null && previous.boot != safeNow.boot) {
            // After a reboot, rebase elapsed deadlines onto the new boot, capped by the wall-clock expiry.
            db.exec("UPDATE sealed_inbox SET elapsed_end=?+MAX(0,MIN(expires-?,elapsed_end-?)) WHERE body IS NOT NULL", listOf(safeNow.elapsed, safeNow.wall, previous.elapsed))
        }
        put("wall", safeNow.wall); put("elapsed", safeNow.elapsed); put("boot", safeNow.boot)
        // Rows past wall-clock expiry are deleted in every state. Rows past only the elapsed
        // deadline are retired and keep blocking their permit.
        db.exec("DELETE FROM sealed_inbox WHERE expires<=?", listOf(safeNow.wall)); retire("body IS NOT NULL AND elapsed_end<=?", listOf(safeNow.elapsed))
        return safeNow
    }

    private fun <T> transaction(route: SealedCredentialVault.Route? = null, allowBlocked: Boolean = false, block: (RelayClock) -> T): T = access.current(route) { db.transaction {
        // A handle opened under an older credential epoch must not touch the namespace.
        check(meta("epoch") == access.credentialEpoch) { "Inbox account access changed" }
        val now = advance(); db.exec("SAVEPOINT sealed_mutation")
        // The blocked check runs inside runCatching, so a blocked call still commits the purge
        // done by advance.
        val result = runCatching { check(allowBlocked || meta("blocked") != "1") { "Inbox clock requires authenticated recovery" }; block(now) }
        if (result.isFailure) db.exec("ROLLBACK TO sealed_mutation")
        // The clock bookkeeping is committed even when the mutation failed.
        db.exec("RELEASE sealed_mutation"); result
    }.getOrThrow() }

    /** Purges expired material and checks that the current account's credential epoch still matches. */
    fun checkAccount() = transaction { }

    /**
     * Starts a recovery after a blocking clock discontinuity; returns null when the clock is not
     * blocked. The ticket is later passed to [confirmClock] together with a server time.
     */
    internal fun clockRecovery() = transaction(allowBlocked = true) {
        if (meta("blocked") != "1") null else ClockRecovery(
            scope.key(),
            access.credentialEpoch,
            meta("clockGeneration")?.toLong() ?: 0,
            it,
        )
    }

    internal fun confirmClock(ticket: ClockRecovery, serverTime: Long) = transaction(allowBlocked = true) {
        check(ticket.scope == scope.key() &&
            ticket.epoch == access.credentialEpoch &&
            meta("blocked") == "1" &&
            ticket.generation == (meta("clockGeneration")?.toLong() ?: 0))
        // Reject a reboot between capturing the ticket and confirming it, and tickets older than 30 s.
        check(ticket.started.boot == it.boot)
        val localElapsed = it.elapsed - ticket.started.elapsed
        check(localElapsed in 0..30_000)
        // For example, with a local wall of 1_000_000, a server time of 880_000 is accepted and
        // 879_999 is rejected.
        require(serverTime in 1L until 9007199081940991L && serverTime >= it.wall - 120_000)
        // Never moves the stored wall clock backwards.
        put("wall", maxOf(it.wall, serverTime)); put("blocked", 0)
        // Bumping the generation makes each ticket usable only once.
        put("clockGeneration", Math.addExact(ticket.generation, 1L))
    }

    private fun row(permit: String) = db.query("SELECT parcel_id,grant_hash,chat,context,revision,state,body,receipt FROM sealed_inbox WHERE permit=?", listOf(permit)).firstOrNull()

    private fun entry(permit: String, row: List<Any?>): Entry? {
        val raw = row[6] as ByteArray? ?: return null
        val route = SealedCredentialVault.Route(row[2] as String, row[3] as String, row[4] as Long)
        val parcel = SealedRelayParcel.decode(raw); val item = SealedMailbox.Item(permit, route, parcel)
        // The decoded parcel must still agree with its stored id and permit digest.
        check(item.parcel.id() == row[0] && SealedRelayPermit.decode(item.parcel.permit).permit.digest() == row[1])
        val receipt = (row[7] as ByteArray?)?.let(SealedRelayReceipt::decode)
        return Entry(item, receipt, State.valueOf(row[5] as String), scope.key(), access.credentialEpoch)
    }

    private fun matching(selected: Entry): Entry? {
        // A foreign entry throws, while a row that is gone returns null.
        check(selected.scope == scope.key() && selected.epoch == access.credentialEpoch)
        val row = row(selected.item.permit) ?: return null
        check(row[0] == selected.item.parcel.id() && row[1] == SealedRelayPermit.decode(selected.item.parcel.permit).permit.digest())
        return entry(selected.item.permit, row)?.also { check(it.item.route == selected.item.route) }
    }

    /**
     * Verifies and stores a parcel. An identical replay returns the stored entry without using another
     * quota slot; any parcel-id/permit/route mismatch is rejected as permit reuse.
     */
    fun prepare(item: SealedMailbox.Item) = transaction(item.route) { now ->
        val permit = trust.verify(item.parcel, now.wall); require(permit.id == item.permit)
        val existing = row(item.permit)
        if (existing != null) {
            check(existing[0] == item.parcel.id() && existing[1] == permit.digest() && existing[2] == item.route.chat && existing[3] == item.route.context && existing[4] == item.route.revision) { "Inbox permit reused" }
            // This is null when the replayed permit's row was already retired.
            return@transaction entry(item.permit, existing)
        }
        // Each row reserves more than its body. For example, a 1_000-byte body reserves 1_000 +
        // 25_600 + 173 = 26_773 bytes.
        val body = item.parcel.encode(); val reservation = body.size.toLong() + 25_600 + 173; val counts = db.query("SELECT COUNT(*),COALESCE(SUM(reserved),0) FROM sealed_inbox").single()
        check((counts[0] as Long) < limits.rows && Math.addExact(counts[1] as Long, reservation) <= limits.bytes) { "Inbox capacity exhausted" }; check((db.query("SELECT COUNT(*) FROM sealed_inbox WHERE chat=?", listOf(item.route.chat)).single()[0] as Long) < limits.perPeer)
        // The elapsed deadline mirrors the wall-clock lifetime. For example, wall 1_000_000,
        // expires 1_060_000 and elapsed 5_000 give elapsed_end 65_000.
        db.exec("INSERT INTO sealed_inbox(permit,parcel_id,grant_hash,chat,context,revision,expires,elapsed_end,state,body,reserved) VALUES(?,?,?,?,?,?,?,?,?,?,?)", listOf(item.permit, item.parcel.id(), permit.digest(), item.route.chat, item.route.context, item.route.revision, permit.expires, Math.addExact(now.elapsed, permit.expires - now.wall), State.PREPARED.name, body, reservation))
        requireNotNull(entry(item.permit, requireNotNull(row(item.permit))))
    }

    /** Returns up to [limit] pending entries, least-attempted first. */
    fun pending(limit: Int = 8) = transaction { require(limit in 1..8)
        // Retired and DONE rows are never returned, and ties are broken by permit.
        db.query("SELECT permit FROM sealed_inbox WHERE state IN ('PREPARED','RECEIPT') ORDER BY attempt,permit LIMIT ?", listOf(limit)).map { requireNotNull(entry(it[0] as String, requireNotNull(row(it[0] as String)))) }
    }

    /** Records an attempt so the entry moves behind the others in [pending]. */
    fun attempted(selected: Entry) = transaction {
        matching(selected) ?: return@transaction
        // The attempt value is a sequence shared by all entries, not a per-entry count. Each call
        // stamps the entry with a value above every earlier stamp (1, 2, 3…), so never-attempted
        // entries (0) come first.
        val next = Math.addExact(meta("attempt")?.toLong() ?: 0L, 1L)
        put("attempt", next); db.exec("UPDATE sealed_inbox SET attempt=? WHERE permit=?", listOf(next, selected.item.permit))
    }

    /** Re-reads the selected entry under the currently effective account and clock. */
    fun current(selected: Entry) = transaction(selected.item.route) { matching(selected) }

    /** Returns the current wall-clock time for an entry that is still stored. */
    fun now(selected: Entry) = transaction(selected.item.route) { check(matching(selected) != null); it.wall }

    /**
     * Verifies the signed receipt and durably associates it with the parcel. Returns the refreshed
     * entry, or null when the parcel is no longer stored.
     */
    fun saveReceipt(selected: Entry, proof: SealedRelayReceipt) = transaction(selected.item.route) { now ->
        val current = matching(selected) ?: return@transaction null
        proof.verify(current.item.parcel, trust, now.wall)
        // The first saved receipt wins. A later valid proof returns the stored entry unchanged.
        if (current.receipt != null) return@transaction current
        db.exec("UPDATE sealed_inbox SET state='RECEIPT',receipt=? WHERE permit=?", listOf(proof.encode(), selected.item.permit))
        requireNotNull(entry(selected.item.permit, requireNotNull(row(selected.item.permit))))
    }

    /** Marks the entry DONE once the application has stored it; the caller's receipt must match the saved one. */
    fun stored(selected: Entry) = transaction(selected.item.route) { now ->
        val current = matching(selected) ?: return@transaction false
        // An entry read before saveReceipt has no receipt and fails here.
        check(current.receipt != null && current.receipt == selected.receipt)
        // The body stays until an expiry purge.
        db.exec("UPDATE sealed_inbox SET state='DONE' WHERE permit=?", listOf(selected.item.permit))
        true
    }

    override fun close() = db.close()
}
