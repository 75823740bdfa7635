/*
 * Keeps a durable spool of sealed relay parcels in an SQL database. It holds parcels this account
 * authored, parcels carried for nearby peers, their custody chains, cancel and return controls,
 * and per-recipient progress. Each operation runs through transaction, which checks the credential
 * epoch, advances the stored clock and prunes expired or untrusted rows, then runs its work under
 * a savepoint. Callers read an Entry or selection snapshot and pass it back to later calls, which
 * reselect the row and return null or false once generation, version or contents have moved. Rows
 * in sealed_custody, sealed_controls, sealed_sources and sealed_recipient_progress hang off the
 * permit column of sealed_items and are pruned when that item loses its body or leaves READY.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayClock
import com.welrilio.messenger.nearby.RelayEnvelope
import java.util.UUID
import kotlin.text.Charsets
import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.NearbyParcelCrypto
import java.security.KeyPair
import java.security.PrivateKey
import android.content.Context
import java.util.Base64

/**
 * Construction requires trust to match the scope's authority and issuer key, and runs the schema
 * setup at once. Every later call shares the same db, whose connection is closed by close.
 */
class SealedRelaySpool(
    private val db: SealedQueueDatabase,
    val scope: Scope,
    private val trust: SealedRelayTrust,
    private val access: Access,
    private val clock: () -> RelayClock,
    private val limits: Limits = Limits(),
) : AutoCloseable {
    /**
     * The credential epoch must be hex and is compared with the stored accountEpoch at the start
     * of every transaction. current wraps each database transaction, and receives the Source when
     * a call acts for a locally authored message.
     */
    interface Access {
        val credentialEpoch: String
        fun <T> current(source: Source?, block: () -> T): T
    }

    /**
     * READY rows still hold a body to forward and RECEIPT rows hold a verified receipt. CANCELLED
     * and DONE rows have been retired: body and receipt are cleared, but the row stays until
     * expiry, so a repeated permit or source is still recognized and refused.
     */
    enum class State { READY, RECEIPT, CANCELLED, DONE }

    /**
     * Schema setup and the epoch check share one transaction with no source. Tables are created
     * idempotently, so reopening an existing database only adds what is missing.
     */
    init {
        require(trust.authority == scope.authority && trust.issuerPublicKey == scope.issuerPublic)
        access.current(null) { db.transaction {
            require(SealedRelayPermit.HEX.matches(access.credentialEpoch))
            db.exec("CREATE TABLE IF NOT EXISTS sealed_meta (key TEXT PRIMARY KEY,value TEXT NOT NULL)")
            db.exec("CREATE TABLE IF NOT EXISTS sealed_recipient_progress (permit TEXT PRIMARY KEY,revision TEXT NOT NULL,position INTEGER NOT NULL)")
            val existingScope = meta("scope")
            // A database stamped with one scope key can never be reopened under another. The first
            // open writes the key.
            check(existingScope == null || existingScope == scope.key()) { "Sealed queue scope changed" }
            if (existingScope == null) put("scope", scope.key())
            db.exec("CREATE TABLE IF NOT EXISTS sealed_items (" +
                "permit TEXT PRIMARY KEY,grant_hash TEXT NOT NULL,parcel_id TEXT UNIQUE NOT NULL," +
                "source TEXT UNIQUE,original_hash TEXT,peer TEXT NOT NULL,state TEXT NOT NULL," +
                "expires INTEGER NOT NULL,boot INTEGER NOT NULL,elapsed_end INTEGER NOT NULL," +
                "body BLOB,receipt BLOB,reserved INTEGER NOT NULL,version INTEGER NOT NULL DEFAULT 0," +
                "attempt INTEGER NOT NULL DEFAULT 0)"
            )
            if (db.query("PRAGMA table_info(sealed_items)").none { it[1] == "local_identity" })
                db.exec("ALTER TABLE sealed_items ADD COLUMN local_identity TEXT")
            db.exec("CREATE TABLE IF NOT EXISTS sealed_withdrawn (source TEXT PRIMARY KEY,expires INTEGER NOT NULL)")
            db.exec(
                "CREATE TABLE IF NOT EXISTS sealed_sources(" +
                    "permit TEXT PRIMARY KEY,chat TEXT NOT NULL,context TEXT NOT NULL,revision INTEGER NOT NULL," +
                    "message TEXT NOT NULL,packet BLOB NOT NULL)"
            )
            db.exec(
                "CREATE TABLE IF NOT EXISTS sealed_custody (" +
                    "permit TEXT PRIMARY KEY,incoming BLOB,upstream TEXT,successor BLOB,stored INTEGER NOT NULL DEFAULT 0)"
            )
            db.exec(
                "CREATE TABLE IF NOT EXISTS sealed_controls (" +
                    "permit TEXT PRIMARY KEY,cancel BLOB,next BLOB,sent INTEGER NOT NULL DEFAULT 0,returned INTEGER NOT NULL DEFAULT 0)"
            )
            // Both the custody and the control tables need the internet flag, and each is checked
            // separately because either may predate it.
            listOf("sealed_custody", "sealed_controls").forEach { table ->
                if (db.query("PRAGMA table_info($table)").none { it[1] == "internet" })
                    db.exec("ALTER TABLE $table ADD COLUMN internet INTEGER NOT NULL DEFAULT 0")
            }
            db.exec("CREATE INDEX IF NOT EXISTS sealed_expiry ON sealed_items(expires)")
            db.exec("CREATE INDEX IF NOT EXISTS sealed_peer ON sealed_items(peer)")
            // A differing epoch, including the first open when none is stored, retires all live
            // rows and disables sending. It also bumps the generation so every earlier Entry fails
            // same, and drops the credential generation so align accepts whatever control comes
            // next.
            if (meta("accountEpoch") != access.credentialEpoch) {
                retire(LIVE)
                put("enabled", 0); put("generation", Math.addExact(number("generation"), 1))
                put("accountEpoch", access.credentialEpoch)
                db.exec("DELETE FROM sealed_meta WHERE key='credentialGeneration'")
            }
        } }
    }

    /**
     * Returns null when the key has never been stored. number turns a missing key into zero.
     */
    private fun meta(key: String) = db.query("SELECT value FROM sealed_meta WHERE key=?", listOf(key))
        .firstOrNull()?.first() as String?

    private fun number(key: String): Long = meta(key)?.toLong() ?: 0L

    /**
     * Values are stored as text and parsed back by number, so only values whose toString
     * round-trips through toLong may be read with number.
     */
    private fun put(key: String, value: Any) = db.exec("INSERT OR REPLACE INTO sealed_meta(key,value) VALUES(?,?)", listOf(key, value.toString()))

    /**
     * Sets state, clears body and receipt, zeroes reserved bytes and bumps version on every row
     * matching where, so held snapshots stop matching. where is placed into the SQL text as given;
     * its values are bound from args, which follow the state value in the update.
     */
    private fun retire(where: String, args: List<Any> = emptyList(), state: State = State.DONE) {
        // The affected permits are collected before the update, because afterwards the rows no
        // longer have a body to find them by.
        val affected = db.query("SELECT permit FROM sealed_items WHERE $where", args).map { it[0] }
        db.exec("UPDATE sealed_items SET state=?,body=NULL,receipt=NULL,reserved=0,version=version+1 WHERE $where", listOf(state.name) + args)
        // Controls are deleted only for the rows just retired; the IN list gets one placeholder
        // per permit.
        if (affected.isNotEmpty()) db.exec(
            "DELETE FROM sealed_controls WHERE permit IN (${affected.joinToString(",") { "?" }})",
            affected
        )
        // Custody and stored source copies of any item without a body are dropped, while progress
        // is kept only for items that still have a body and are READY.
        db.exec("DELETE FROM sealed_custody WHERE permit NOT IN (SELECT permit FROM sealed_items WHERE body IS NOT NULL)")
        db.exec("DELETE FROM sealed_sources WHERE permit NOT IN (SELECT permit FROM sealed_items WHERE body IS NOT NULL)")
        db.exec("DELETE FROM sealed_recipient_progress WHERE permit NOT IN (SELECT permit FROM sealed_items WHERE body IS NOT NULL AND state='READY')")
    }

    // Moves the stored clock forward; if time cannot be trusted everything live is retired and the queue is blocked.
    private fun advance(): RelayClock {
        // A reading above the fixed ceiling is rejected. after(previous) yields the step to store
        // and a resume flag that decides whether the stored time can still be trusted.
        val now = clock().apply { require(wall <= 9007199081940991L) }
        val previous = meta("wall")?.let { RelayClock(it.toLong(), number("elapsed"), number("boot")) }
        val advanced = now.after(previous)
        val step = advanced.now
        // Time is distrusted when a previous clock exists but resume is false, or when no clock
        // was ever stored while rows or tombstones exist. Then all live rows are retired, the
        // queue is blocked and disabled, and the generation moves on.
        if (previous != null && !advanced.resume || previous == null && rows() > 0) {
            retire(LIVE); put("blocked", 1); put("enabled", 0); put("generation", Math.addExact(number("generation"), 1))
        } else if (previous != null && previous.boot != step.boot) {
            // Example: expires is 10000 past step.wall and elapsed_end is 4000 past
            // previous.elapsed. The new elapsed_end is step.elapsed + 4000 and boot becomes
            // step.boot.
            db.exec(
                "UPDATE sealed_items SET elapsed_end=?+MAX(0,MIN(expires-?,elapsed_end-?)),boot=? WHERE $LIVE",
                listOf(step.elapsed, step.wall, previous.elapsed, step.boot)
            )
        }
        // The new reading is stored before pruning, so the next transaction compares against it.
        put("wall", step.wall); put("elapsed", step.elapsed); put("boot", step.boot)
        // Rows past their wall expiry are deleted outright, tombstones included. Progress and
        // control rows left without a matching item are then removed.
        db.exec("DELETE FROM sealed_items WHERE expires<=?", listOf(step.wall))
        db.exec("DELETE FROM sealed_recipient_progress WHERE permit NOT IN (SELECT permit FROM sealed_items WHERE body IS NOT NULL AND state='READY')")
        db.exec("DELETE FROM sealed_controls WHERE permit NOT IN (SELECT permit FROM sealed_items)")
        db.exec("DELETE FROM sealed_withdrawn WHERE expires<=?", listOf(step.wall))
        // Any live row still stamped with another boot, or whose monotonic deadline has been
        // reached, is retired. Expiry therefore holds even when the wall clock is set back.
        retire("$LIVE AND (boot!=? OR elapsed_end<=?)", listOf(step.boot, step.elapsed))
        return step
    }

    /**
     * Each operation first rejects a changed epoch and advances the clock, then runs block under
     * the sealed_mutation savepoint. On failure only block's writes are rolled back, and the
     * savepoint is released either way. The outer database block returns the Result normally, so
     * clock and expiry pruning are not undone by block's failure, and getOrThrow rethrows it
     * afterwards.
     */
    private fun <T> transaction(source: Source? = null, block: (RelayClock) -> T): T =
        access.current(source) { db.transaction { check(meta("accountEpoch") == access.credentialEpoch) { "Account access incarnation changed" }; val now = advance(); db.exec("SAVEPOINT sealed_mutation"); runCatching { block(now) }.onFailure { db.exec("ROLLBACK TO sealed_mutation") }.also { db.exec("RELEASE sealed_mutation") } }.getOrThrow() }

    /**
     * Sending needs both the enabled flag set and the clock not blocked.
     */
    private fun requireEnabled() = check(number("enabled") == 1L && number("blocked") == 0L) {
        "Sealed queue disabled or clock untrusted"
    }

    /**
     * Runs without requireEnabled, so it reports even while disabled. Its row count includes
     * withdrawn tombstones, and reservedBytes sums reserved over all items.
     */
    fun status(): Status = transaction { now ->
        Status(number("enabled") == 1L, number("blocked") == 1L, number("generation"), rows(),
            db.query("SELECT COALESCE(SUM(reserved),0) FROM sealed_items")[0][0].asLong())
    }

    /**
     * Enabling is refused while the clock is blocked. Only a real change bumps the generation, and
     * disabling retires every live row.
     */
    fun setEnabled(enabled: Boolean): Unit = transaction { _ ->
        if (enabled) check(number("blocked") == 0L) { "Authenticated clock recovery required" }
        if ((number("enabled") == 1L) != enabled) {
            put("generation", Math.addExact(number("generation"), 1))
            put("enabled", if (enabled) 1 else 0)
            if (!enabled) retire(LIVE)
        }
    }

    /**
     * Applies a credential control for this scope and epoch. Its generation may never fall below
     * the stored one, and a newer generation retires live rows and bumps the spool generation.
     */
    internal fun align(control: SealedCredentialVault.Control): Unit = transaction { now ->
        require(control.scope == scope.key() && control.epoch == access.credentialEpoch)
        val current = meta("credentialGeneration")?.toLong()
        check(current == null || control.generation >= current) { "Stale credential control" }
        if (current == null || current != control.generation) {
            retire(LIVE); put("generation", Math.addExact(number("generation"), 1))
            put("credentialGeneration", control.generation)
            // For a new enabled, unblocked control whose wall is at most 120000 behind the local
            // reading, the block is lifted and the stored wall moves to the later of the two.
            if (control.enabled && !control.clockBlocked && control.wall >= now.wall - 120000) {
                put("wall", maxOf(now.wall, control.wall)); put("blocked", 0)
            }
        }
        // Runs on every call, also for a repeated generation. The spool is enabled only when the
        // control allows it and the local clock is not blocked, and otherwise live rows are
        // retired again.
        val enabled = control.enabled && !control.clockBlocked && number("blocked") == 0L
        put("enabled", if (enabled) 1 else 0)
        if (!enabled) retire(LIVE)
    }

    /**
     * Accepted only while disabled. The server time may not lie before the current reading and
     * must stay below the ceiling. It lifts the block but leaves the spool disabled.
     */
    fun confirmServerTime(serverTime: Long): Unit = transaction { now ->
        check(number("enabled") == 0L && serverTime >= now.wall && serverTime < 9007199081940991L)
        put("wall", serverTime)
        put("blocked", 0)
    }

    /**
     * Withdrawn tombstones count against the same row limit as items.
     */
    private fun rows(): Long = db.query(
        "SELECT (SELECT COUNT(*) FROM sealed_items)+(SELECT COUNT(*) FROM sealed_withdrawn)"
    )[0][0].asLong()

    /**
     * A new row is allowed while the total is still below limits.rows; with 256 as the limit, 255
     * existing rows pass and 256 fail. A null peer skips the per-peer count.
     */
    private fun capacity(peer: String?, reserved: Long) {
        check(rows() < limits.rows) { "Sealed queue full" }
        byteCapacity(reserved)
        if (peer != null) check(db.query("SELECT COUNT(*) FROM sealed_items WHERE peer=?", listOf(peer))[0][0].long() < limits.perPeer) { "Sealed peer budget full" }
    }
    /**
     * Example: with limits.bytes 4194304 and 4194000 already reserved, a request for 300 passes
     * and one for 305 fails.
     */
    private fun byteCapacity(reserved: Long) {
        require(reserved >= 0L)
        val used = db.query("SELECT COALESCE(SUM(reserved),0) FROM sealed_items")[0][0].long()
        check(reserved <= limits.bytes - used) { "Sealed queue byte budget full" }
    }
    /**
     * Only rows that still have a body produce an Entry, so retired rows read as null. generation
     * is taken from meta at read time.
     */
    private fun entry(permit: String): Entry? = db.query(
        "SELECT body,receipt,state,version,source FROM sealed_items WHERE permit=? AND body IS NOT NULL", listOf(permit)
    ).firstOrNull()?.let {
        Entry(permit, SealedRelayParcel.decode(it[0] as ByteArray), (it[1] as ByteArray?)?.let(SealedRelayReceipt::decode),
            State.valueOf(it[2] as String), number("generation"), it[3].long(), it[4] as String?, scope.key())
    }
    /**
     * A snapshot is current only when it comes from this scope, carries the same source key (null
     * for carried parcels) and the current generation, and equals a fresh read. Any version bump,
     * state change or receipt therefore invalidates it.
     */
    private fun same(selected: Entry, source: Source?) = selected.spool == scope.key() &&
        selected.source == source?.key() && selected.generation == number("generation") && entry(selected.permitId) == selected
    /**
     * The packet must be this owner's message for exactly the given source. The digest of its
     * encoding becomes the original hash, and the encoding is also kept as the source copy.
     */
    fun prepare(source: Source, packet: NearbyPacket, token: String, sourceKey: PrivateKey, receiptKey: KeyPair, crypto: NearbyParcelCrypto): Entry {
        require(packet.sender == scope.owner && packet.conversationId == source.chat && packet.contextId == source.context &&
            packet.messageId == source.message)
        // seal receives the current wall time and must build the parcel from the token and keys.
        return prepare(source, RelayEnvelope.digest(packet.encode()), token, packet.encode()) {
            SealedRelayEndpoint.seal(packet, token, sourceKey, receiptKey, crypto, trust, it)
        }
    }
    /**
     * Each source maps to at most one item, so repeating a call returns the same entry instead of
     * sealing again.
     */
    internal fun prepare(source: Source, originalHash: String, token: String, original: ByteArray? = null, seal: (Long) -> SealedRelayParcel) =
        transaction(source) { now ->
        requireEnabled(); require(originalHash.matches(SealedRelayPermit.HEX)); original?.let {
            validateOriginal(source, NearbyPacket.decode(it), originalHash)
        }
        // A source withdrawn through cancel before it was queued cannot be queued until its
        // tombstone expires.
        check(db.query("SELECT 1 FROM sealed_withdrawn WHERE source=?", listOf(source.key())).isEmpty()) {
            "Source withdrawn"
        }
        // For an already queued source the original hash must be identical. The existing entry is
        // returned and the source copy stored if given; a retired item throws.
        db.query("SELECT permit,original_hash FROM sealed_items WHERE source=?", listOf(source.key())).firstOrNull()?.let {
            check(it[1] == originalHash) { "Original message changed" }
            return@transaction entry(it[0] as String)
                ?.also { row -> original?.let { packet -> rememberSource(row.permitId, source, packet) } }
                ?: throw IllegalArgumentException("Source already retired")
        }
        // trust.permit turns the token into a permit valid at now.wall, and each permit may bind
        // only one item.
        val permit = trust.permit(token, now.wall)
        check(db.query("SELECT 1 FROM sealed_items WHERE permit=?", listOf(permit.id)).isEmpty()) { "Permit already bound" }
        // Own items are counted under the peer label "own", and the budget is checked with a fixed
        // 52508 before sealing. store then reserves the encoded size plus 25773.
        capacity("own", 52508L)
        val parcel = seal(now.wall)
        // The sealed parcel must verify back to the same permit, so seal cannot swap in another
        // one.
        check(trust.verify(parcel, now.wall) == permit) { "Seal changed permit" }
        val row = store(parcel, permit, source.key(), originalHash, "own", now, 0L, permit.expires)
        original?.let { packet -> rememberSource(row.permitId, source, packet) }
        row
    }
    /**
     * The stored copy must be a MESSAGE from this owner whose ids match the source and whose
     * digest equals the stored hash.
     */
    private fun validateOriginal(source: Source, original: NearbyPacket, hash: String) = require(
        original.kind == NearbyPacket.Kind.MESSAGE && original.sender == scope.owner &&
            original.conversationId == source.chat && original.contextId == source.context &&
            original.messageId == source.message && original.digest() == hash
    )
    /**
     * Stores the source copy once per permit and charges its size plus 256 to the item; a
     * 1000-byte packet adds 1256 reserved bytes. A repeat must carry the same source and identical
     * bytes.
     */
    private fun rememberSource(permit: String, source: Source, original: ByteArray) {
        val stored = readSource(permit)
        if (stored != null) {
            check(stored.first == source && stored.second.encode().contentEquals(original))
            return
        }
        val cost = original.size.toLong() + 256
        byteCapacity(cost)
        db.exec("INSERT INTO sealed_sources(permit,chat,context,revision,message,packet) VALUES(?,?,?,?,?,?)",
            listOf(permit, source.chat, source.context, source.revision, source.message, original))
        db.exec("UPDATE sealed_items SET reserved=reserved+? WHERE permit=?", listOf(cost, permit))
    }
    /**
     * Reads the copy only while its item has a body, and rechecks the source key and the original
     * hash on every read.
     */
    private fun readSource(permit: String): Pair<Source, NearbyPacket>? = db.query(
        "SELECT s.chat,s.context,s.revision,s.message,s.packet,i.source,i.original_hash FROM sealed_sources s JOIN sealed_items i ON i.permit=s.permit WHERE s.permit=? AND i.body IS NOT NULL",
        listOf(permit)
    ).firstOrNull()?.let {
        val source = Source(it[0] as String, it[1] as String, it[2].long(), it[3] as String)
        val packet = NearbyPacket.decode(it[4] as ByteArray)
        check(source.key() == it[5])
        validateOriginal(source, packet, it[6] as String)
        source to packet
    }
    /**
     * Lists up to 8 own sources whose copies are stored, least recently attempted first and then
     * in insertion order.
     */
    internal fun pendingSources(limit: Int) = transaction(null) {
        require(limit in 1..8)
        requireEnabled()
        db.query(
            "SELECT i.permit FROM sealed_items i JOIN sealed_sources s ON s.permit=i.permit WHERE i.source IS NOT NULL AND i.body IS NOT NULL ORDER BY i.attempt,i.rowid LIMIT ?",
            listOf(limit)
        ).map { requireNotNull(readSource(it[0] as String)).first }
    }
    /**
     * Runs without requireEnabled. It counts carried items waiting in READY or RECEIPT and lists
     * up to 256 own items; held is true once a successor acknowledged custody.
     */
    internal fun localView() = transaction(null) {
        val counts = db.query(
            "SELECT (SELECT COUNT(*) FROM sealed_items WHERE source IS NULL AND body IS NOT NULL AND state='READY'),(SELECT COUNT(*) FROM sealed_items WHERE source IS NULL AND body IS NOT NULL AND state='RECEIPT')"
        ).single()
        LocalView(
            counts[0].long().toInt(), counts[1].long().toInt(),
            db.query(
                "SELECT s.chat,s.context,s.revision,s.message,i.state,COALESCE(c.stored,0),i.expires FROM sealed_items i JOIN sealed_sources s ON s.permit=i.permit LEFT JOIN sealed_custody c ON c.permit=i.permit WHERE i.body IS NOT NULL ORDER BY i.rowid LIMIT 256"
            ).map { row ->
                LocalItem(
                    Source(row[0] as String, row[1] as String, row[2].long(), row[3] as String),
                    State.valueOf(row[4] as String), row[5].long() == 1L, row[6].long()
                )
            }
        )
    }
    /**
     * Returns null when the source has no live item or no stored copy; otherwise the live entry
     * and the stored packet.
     */
    internal fun restoreSource(source: Source): Pair<Entry, NearbyPacket>? = transaction(source) {
        requireEnabled()
        val permit = db.query("SELECT permit FROM sealed_items WHERE source=? AND body IS NOT NULL", listOf(source.key()))
            .firstOrNull()?.get(0) as String? ?: return@transaction null
        val packet = readSource(permit) ?: return@transaction null
        check(packet.first == source)
        requireNotNull(entry(permit)) to packet.second
    }
    /**
     * attempt is one counter in meta that only grows. Giving the item its newest value moves it
     * behind all others in attempt order. Runs without requireEnabled.
     */
    internal fun deferSource(source: Source) = transaction(null) {
        val attempt = Math.addExact(number("attempt"), 1L)
        put("attempt", attempt)
        db.exec("UPDATE sealed_items SET attempt=? WHERE source=? AND body IS NOT NULL",
            listOf(attempt, source.key()))
        Unit
    }
    /**
     * Returns null both for an unknown source and for one whose item has been retired.
     */
    fun source(source: Source) = transaction(source) {
        requireEnabled()
        db.query("SELECT permit FROM sealed_items WHERE source=?", listOf(source.key())).firstOrNull()?.first()
            ?.let { entry(it as String) }
    }
    /**
     * Takes a parcel handed over by a helper identity. Permit and identity are verified before
     * authorizeHandoff runs, and an exception from it rolls back through the savepoint.
     */
    internal fun accept(parcel: SealedRelayParcel, helperIdentity: String, authorizeHandoff: () -> Unit) = transaction(null) { now ->
        requireEnabled()
        val permit = trust.verify(parcel, now.wall)
        val identity = trust.identity(helperIdentity, now.wall)
        authorizeHandoff()
        // A repeated permit must match the stored grant hash and parcel id and must not be an own
        // item. The existing entry is returned, or the call fails if that item was retired.
        db.query("SELECT grant_hash,parcel_id,source FROM sealed_items WHERE permit=?", listOf(permit.id)).firstOrNull()?.let { old ->
            check(old[0] == permit.digest() && old[1] == parcel.id() && old[2] == null) { "Permit equivocation" }
            return@transaction requireNotNull(entry(permit.id)) { "Parcel retired" }
        }
        val custodyDue = permit.expires
        // Carried items are counted per carrier as the digest of the helper's public key. No
        // custody row is created on this path.
        val carrier = digest(identity.publicKey)
        capacity(carrier, parcel.encode().size.toLong() + 25773)
        store(parcel, permit, null, null, carrier, now, 0L, custodyDue)
    }




    // The reserved size covers the encoded body, a fixed per-entry overhead and any extra custody bytes.
    private fun store(
        parcel: SealedRelayParcel, p: SealedRelayPermit, source: String?,
        original: String?, peer: String, now: RelayClock, extraReserved: Long, expires: Long
    ): Entry {
        val bytes = parcel.encode()
        // elapsed_end moves the wall deadline onto the monotonic clock. Example: now.wall 1000,
        // expires 61000 and now.elapsed 5000 give elapsed_end 65000.
        db.exec(
            "INSERT INTO sealed_items(permit,grant_hash,parcel_id,source,original_hash,peer," +
                "state,expires,boot,elapsed_end,body,reserved) VALUES(?,?,?,?,?,?,'READY',?,?,?,?,?)",
            listOf(
                p.id, p.digest(), parcel.id(), source, original, peer, p.expires,
                now.boot, Math.addExact(now.elapsed, expires - now.wall), bytes,
                bytes.size.toLong() + 25773 + extraReserved
            )
        )
        return requireNotNull(entry(p.id))
    }

    // Accepts a parcel handed over by a nearby peer. A repeated handoff of a known permit must
    // match the stored custody path and the same upstream peer.
    internal fun acceptHandoff(
        request: SealedHandoff.Request, connection: SealedDiscoveryHandshake.Connection, localIdentity: String
    ): Entry = transaction {
        // The local certificate must resolve to the connection's local identity. The request is
        // then verified against the connection at now.
        requireEnabled(); require(trust.identity(
            localIdentity, it.wall) == connection.local)
        val verified = request.verify(connection, trust, it.wall, false)
        val parcel = request.parcel; val p = trust.permit(parcel.permit, it.wall)
        val row = db.query(
            "SELECT grant_hash,parcel_id,source FROM sealed_items WHERE permit=?",
            listOf(p.id)
        ).firstOrNull()
        // A known permit must match the grant, the parcel and carried ownership. Its stored chain
        // must name this side as holder and have the same id as the new request. The stored
        // upstream must also resolve to the connecting peer.
        if (row != null) {
            require(row[0] == p.digest() && row[1] == parcel.id() && row[2] == null) {
                "Permit equivocation"
            };
            val entry = requireNotNull(entry(p.id)) { "Parcel retired" }
            val chainBytes = requireNotNull(custody(p.id)?.get(0) as ByteArray?) {
                "Missing authenticated custody"
            }
            val stored = SealedCustodyChain.decode(chainBytes)
                .verifyHolder(entry.parcel, trust, localIdentity, it.wall)
            require(stored.id == verified.id) { "Different custody path for this permit" }
            val upstream = db.query(
                "SELECT upstream FROM sealed_custody WHERE permit=?", 
                listOf(p.id)
            )[0][0] as String
            require(
                trust.identity(upstream, it.wall) == connection.peer
            ) { "Custody upstream changed" }
            pinLocal(p.id, localIdentity, it); return@transaction entry
        }
        // A new handoff reserves the custody bytes along with the parcel, and stores the incoming
        // chain and the upstream certificate.
        val peer = digest(connection.peer.publicKey)
        capacity(peer, parcel.encode().size.toLong() + 25773 + CUSTODY_RESERVE)
        val entry = store(
            parcel, p, null, null, peer, it, CUSTODY_RESERVE, 
            verified.expires
        )
        // The custody row must exist before pinLocal, because with no local_identity pinLocal
        // takes the pinned holder from the incoming chain; otherwise its check for a new source
        // fails. capacityReserved skips the extra 700.
        db.exec(
            "INSERT INTO sealed_custody(permit,incoming,upstream) VALUES(?,?,?)",
            listOf(p.id, request.chain.encode(), connection.peerCertificate)
        ); pinLocal(p.id, localIdentity, it, capacityReserved = true)
        // The item's deadline is also capped at the peer certificate's expiry.
        db.exec(
            "UPDATE sealed_items SET elapsed_end=MIN(elapsed_end,?) WHERE permit=?",
            listOf(Math.addExact(it.elapsed, connection.peer.expires - it.wall), p.id)
        )
        entry
    }

    /**
     * The row's columns are, in order, incoming, successor, stored and internet.
     */
    private fun custody(permit: String) = db.query(
        "SELECT incoming,successor,stored,internet FROM sealed_custody WHERE permit=?",
        listOf(permit)
    ).firstOrNull()
    /**
     * The current holder is the next of the last hop, or first when the chain has no hops.
     */
    private fun holderToken(path: SealedCustodyChain) =
        path.hops.lastOrNull()?.next ?: path.first
    /**
     * Prefers the pinned column and falls back to the holder of the incoming chain.
     */
    private fun localIdentity(permit: String) = db.query(
        "SELECT local_identity FROM sealed_items WHERE permit=?", listOf(permit))
        .firstOrNull()?.get(0) as String? ?: custody(permit)?.get(0)?.let {
            holderToken(SealedCustodyChain.decode(it as ByteArray))
        }
    // Pins the local holder certificate of a permit; its bytes are reserved once unless the
    // caller already reserved them.
    private fun pinLocal(
        permit: String, certificate: String, now: RelayClock,
        newSource: Boolean = false, capacityReserved: Boolean = false
    ) {
        // The certificate must be valid now. An already pinned identity must resolve to the same
        // identity, and without one only a new own item may pin.
        val identity = trust.identity(certificate, now.wall)
        val pinned = localIdentity(permit)
        if (pinned != null) {
            require(trust.identity(pinned, now.wall) == identity) {
                "Local custody identity changed"
            }
        } else check(newSource) { "Missing original custody identity" }
        // 700 bytes are charged once, when the column is still empty and the caller has not
        // already reserved custody bytes.
        if (!capacityReserved && db.query(
                "SELECT local_identity FROM sealed_items WHERE permit=?",
                listOf(permit)
            )[0][0] == null
        ) {
            byteCapacity(700L); db.exec(
                "UPDATE sealed_items SET reserved=reserved+700 WHERE permit=?",
                listOf(permit)
            )
        }
        // A pinned value is kept rather than overwritten. The deadline is capped at the local
        // certificate's expiry.
        db.exec(
            "UPDATE sealed_items SET local_identity=?,elapsed_end=MIN(elapsed_end,?) WHERE permit=?",
            listOf(
                pinned ?: certificate, Math.addExact(now.elapsed, identity.expires - now.wall), permit
            )
        )
    }
    // Returns the local holder, the pending successor and the upstream holders of a ready entry,
    // or null when the entry can no longer be handed off.
    internal fun handoffTarget(selected: Entry, source: Source?): PeerTarget? = transaction(source) { now ->
        requireEnabled(); if (!same(selected, source) || selected.state != State.READY) return@transaction null
        val row = custody(selected.permitId);
        // An entry whose successor acknowledged custody, or which chose the Internet exit, has no
        // radio target.
        if (row != null && (row[2].long() != 0L || row[3].long() != 0L)) return@transaction null
        val incoming = row?.get(0)
            as ByteArray?; val path =
            incoming?.let { SealedCustodyChain.decode(it) }
        // Carried parcels need an incoming chain that still verifies, and own parcels must have
        // none.
        if (source == null) requireNotNull(
            path
        ).verify(
            selected.parcel, trust, now.wall
        ) else check(path == null)
        val local = localIdentity(selected.permitId)
        // Once custody exists, a local identity is required and must still be valid.
        check(row == null || local != null) { "Missing original custody identity" }; local?.let { trust.identity(it, now.wall) }
        val successor = row?.get(1)?.let { SealedCustodyChain.decode(it as ByteArray) }
            ?.also { chain ->
                chain.verify(selected.parcel, trust, now.wall)
            }?.let { holderToken(it) }
        // Excluded peers are the stored upstream, the chain's first holder and every hop's next.
        // Each must still be a valid identity, or the call fails.
        val upstreams = if (path == null) emptyList() else listOf(
            db.query(
                "SELECT upstream FROM sealed_custody WHERE permit=?",
                listOf(selected.permitId)
            )[0][0] as String, 
            path.first
        ) + path.hops.map { it.next }
        upstreams.forEach { trust.identity(it, now.wall) }
        PeerTarget(local, successor, upstreams)
    }

    internal fun offerHandoff(
        selected: Entry, source: Source?, connection: SealedDiscoveryHandshake.Connection,
        localCertificate: String, sign: (ByteArray) -> String
    ): Outgoing? = transaction(source) { now ->
        requireEnabled(); if (!same(selected, source) || selected.state != State.READY) return@transaction null
        // The connection must still be current, and the local certificate must be its local side.
        SealedHandoff.current(connection, trust, now.wall); require(trust.identity(localCertificate, now.wall) == connection.local)
        val row = custody(selected.permitId);
        check(row == null || row[3].long() == 0L) {
            "Internet exit already selected"
        }; check(row == null ||
            row[2].long() == 0L) {
                "Successor already acknowledged custody"
            }
        // The first custody row for this item must fit the custody reserve.
        if (row == null) byteCapacity(CUSTODY_RESERVE)
        val incoming = row?.get(0)
            as ByteArray?; val path = incoming?.let { SealedCustodyChain.decode(it) }
        // For a carried parcel the incoming chain must name this side as holder. The peer's id and
        // key must each differ from the upstream's.
        if (source == null) {
            val c = checkNotNull(path) {
                "No authenticated incoming custody"
            }.verify(selected.parcel, trust, now.wall);
            require(c.holder == connection.local);
            val up =
                trust.identity(
                    db.query(
                        "SELECT upstream FROM sealed_custody WHERE permit=?",
                        listOf(selected.permitId)
                    )[0][0] as String, now.wall
                ); 
                require(
                    connection.peer.id != up.id &&
                        connection.peer.publicKey != up.publicKey
                ) {
                "Cannot hand data back to its upstream"
            }
        } else check(path == null)
        // A stored successor is reused, so a retry resends the same chain. Otherwise an own parcel
        // authorizes a new chain and a carried one delegates its incoming chain.
        val successor = (row?.get(1) as ByteArray?)?.let { SealedCustodyChain.decode(it) }
            ?: if (source != null) SealedCustodyChain.authorize(
                selected.parcel, trust, connection.peerCertificate,
                now.wall, sign
            )
            else requireNotNull(path).delegate(selected.parcel, trust, connection.peerCertificate, now.wall, sign)
        val request = SealedHandoff.Request.create(selected.parcel, successor, connection, trust, now.wall, sign)
        // A new local pin is allowed only for an own item without custody. When no custody row
        // exists yet, the reserve charged below replaces the 700-byte charge.
        pinLocal(selected.permitId, localCertificate, now, source != null && row == null, row == null)
        // The deadline is capped at the successor chain's expiry.
        db.exec(
            "UPDATE sealed_items SET elapsed_end=MIN(elapsed_end,?) WHERE permit=?",
            listOf(
                Math.addExact(now.elapsed, successor.verify(selected.parcel, trust, now.wall).expires - now.wall),
                selected.permitId
            )
        )
        // The successor is written only when none was stored, so it never changes once chosen.
        if (row == null) {
            db.exec(
                "INSERT INTO sealed_custody(permit,successor) VALUES(?,?)",
                listOf(selected.permitId, successor.encode())
            )
            db.exec(
                "UPDATE sealed_items SET reserved=reserved+? WHERE permit=?",
                listOf(CUSTODY_RESERVE, selected.permitId)
            )
        } else if (row[1] == null) {
            db.exec(
                "UPDATE sealed_custody SET successor=? WHERE permit=?",
                listOf(successor.encode(), selected.permitId)
            )
        }
        // The attempt and version bumps make earlier snapshots stale. The returned Outgoing holds
        // the fresh entry.
        val a = Math.addExact(number("attempt"), 1L); put("attempt", a)
        db.exec(
            "UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?",
            listOf(a, selected.permitId)
        )
        Outgoing(requireNotNull(entry(selected.permitId)), request)
    }

    /**
     * Records that the successor stored the parcel. The entry stays READY but drops out of handoff
     * and Internet work.
     */
    internal fun handoffStored(
        outgoing: Outgoing, source: Source?, connection: SealedDiscoveryHandshake.Connection,
        receipt: SealedHandoff.Stored
    ): Entry? = transaction(source) { now ->
        requireEnabled(); if (!same(outgoing.entry, source)) return@transaction null
        // The request must carry this entry's parcel, and the stored receipt from the peer must
        // verify against the request and connection.
        require(
            outgoing.request.parcel ==
                outgoing.entry.parcel
        ); receipt.verify(outgoing.request, connection, trust, now.wall)
        val row = requireNotNull(custody(outgoing.entry.permitId))
        // The acknowledged chain must be exactly the stored successor.
        require(
            (row[1] as ByteArray).contentEquals(
                outgoing.request.chain.encode()
            )
        ); db.exec("UPDATE sealed_custody SET stored=1 WHERE permit=?", listOf(outgoing.entry.permitId))
        db.exec(
            "UPDATE sealed_items SET version=version+1 WHERE permit=?",
            listOf(outgoing.entry.permitId)
        ); entry(outgoing.entry.permitId)
    }





    /**
     * Lists carried READY items with incoming custody that were neither stored by a successor nor
     * sent to the Internet.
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

    /**
     * Returns this side's identity for a carried READY item that has incoming custody, no
     * successor and no stored acknowledgement. The incoming chain must still name it as holder.
     */
    internal fun internetIdentity(selected: Entry): String? = transaction { now ->
        requireEnabled()
        if (!same(selected, null) || selected.state != State.READY) return@transaction null
        val custody = custody(selected.permitId) ?: return@transaction null
        if (custody[1] != null || (custody[2] as Number).toLong() != 0L) return@transaction null
        val configured = requireNotNull(localIdentity(selected.permitId))
        SealedCustodyChain.decode(custody[0] as ByteArray)
            .verifyHolder(selected.parcel, trust, configured, now.wall)
        configured
    }

    /**
     * Lists Internet uploads already started (internet=1) that have no radio successor.
     */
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

    /**
     * Lists carried items still eligible for an Internet upload: incoming custody, no successor
     * and not stored. Items already marked internet are included.
     */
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

    /**
     * Moves an Internet candidate behind the others. Stale or ineligible snapshots are ignored
     * without error.
     */
    internal fun deferInternet(selected: Entry) {
        transaction {
            requireEnabled()
            if (!same(selected, null) || selected.state != State.READY) return@transaction
            val custody = custody(selected.permitId) ?: return@transaction
            if (custody[0] == null || custody[1] != null || (custody[2] as Number).toLong() != 0L) return@transaction
            val attempt = Math.addExact(number("attempt"), 1L)
            put("attempt", attempt)
            db.exec(
                "UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?",
                listOf(attempt, selected.permitId),
            )
        }
    }

    /**
     * Commits a carried item to the Internet exit. Setting internet=1 makes offerHandoff refuse
     * later radio offers, and the deadline is capped at the chain's expiry.
     */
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
        pinLocal(selected.permitId, local, now)
        val expires = chain.verify(selected.parcel, trust, now.wall).expires
        val attempt = Math.addExact(number("attempt"), 1L)
        put("attempt", attempt)
        db.exec("UPDATE sealed_custody SET internet=1 WHERE permit=?", listOf(selected.permitId))
        db.exec(
            "UPDATE sealed_items SET elapsed_end=MIN(elapsed_end,?),attempt=?,version=version+1 WHERE permit=?",
            listOf(Math.addExact(now.elapsed, expires - now.wall), attempt, selected.permitId),
        )
        InternetOutgoing(requireNotNull(entry(selected.permitId)), upload)
    }

    /**
     * Returns false only for a stale or non-READY snapshot. Any mismatch in custody flags, parcel,
     * chain bytes or local identity throws instead.
     */
    private fun internetCurrent(
        outgoing: InternetOutgoing,
        local: String,
        now: RelayClock,
    ): Boolean {
        val selected = outgoing.entry
        if (!same(selected, null) || selected.state != State.READY) return false
        val custody = requireNotNull(custody(selected.permitId))
        require((custody[3] as Number).toLong() == 1L && custody[1] == null && (custody[2] as Number).toLong() == 0L)
        require(outgoing.upload.parcel == selected.parcel)
        require((custody[0] as ByteArray).contentEquals(outgoing.upload.chain.encode()))
        require(trust.identity(requireNotNull(localIdentity(selected.permitId)), now.wall) ==
            trust.identity(local, now.wall))
        require(outgoing.upload.verify(trust, now.wall).holder == trust.identity(local, now.wall))
        return true
    }

    internal fun internetCurrent(outgoing: InternetOutgoing, local: String): Boolean =
        transaction { requireEnabled(); internetCurrent(outgoing, local, it) }

    /**
     * A null receipt leaves the entry as is. A receipt that verifies moves it to RECEIPT.
     */
    internal fun internetResult(
        outgoing: InternetOutgoing,
        local: String,
        receipt: SealedRelayReceipt?,
    ): Entry? = transaction { now ->
        requireEnabled()
        if (!internetCurrent(outgoing, local, now)) return@transaction null
        if (receipt != null) {
            receipt.verify(outgoing.entry.parcel, trust, now.wall)
            db.exec(
                "UPDATE sealed_items SET state='RECEIPT',receipt=?,version=version+1 WHERE permit=?",
                listOf(receipt.encode(), outgoing.entry.permitId),
            )
        }
        entry(outgoing.entry.permitId)
    }

    /**
     * Retires the upload as CANCELLED. retire also removes its custody and controls.
     */
    internal fun internetCancelled(outgoing: InternetOutgoing, local: String): Boolean =
        transaction { now ->
            requireEnabled()
            if (!internetCurrent(outgoing, local, now)) return@transaction false
            retire("permit=?", listOf(outgoing.entry.permitId), State.CANCELLED)
            true
        }

    /**
     * An Internet cancellation is a CANCELLED row whose control has a cancel proof, the internet
     * flag, no next chain and sent=0. The snapshot carries generation and version for comparison.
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

    /**
     * Only an equal, current snapshot is claimed. The proof must still verify, and the attempt
     * bump returns a new snapshot that replaces the old one.
     */
    internal fun claimInternetCancellation(selected: InternetCancellation): InternetCancellation? =
        transaction { now ->
            requireEnabled()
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

    /**
     * Deleting the control ends the obligation, and reserved drops to zero.
     */
    internal fun internetCancellationStored(selected: InternetCancellation): Boolean =
        transaction { now ->
            requireEnabled()
            if (internetCancellation(selected.permitId) != selected) return@transaction false
            selected.proof().verify(trust, now.wall)
            db.exec("DELETE FROM sealed_controls WHERE permit=?", listOf(selected.permitId))
            db.exec("UPDATE sealed_items SET reserved=0,version=version+1 WHERE permit=?", listOf(selected.permitId))
            true
        }

    /**
     * The row's columns are, in order, cancel, next, sent and returned.
     */
    private fun control(permit: String): List<Any?>? = db.query(
        "SELECT cancel,next,sent,returned FROM sealed_controls WHERE permit=?", listOf(permit),
    ).firstOrNull()

    /**
     * CANCEL needs a stored proof and next chain that have not been sent. RETURN needs a carried
     * RECEIPT item with incoming custody whose receipt has not been returned. LEFT JOINs let
     * RETURN match before any control row exists.
     */
    private fun controlSelection(permit: String, kind: SealedControl.Kind): ControlSelection? {
        val condition = if (kind == SealedControl.Kind.CANCEL) {
            "i.state='CANCELLED' AND c.cancel IS NOT NULL AND c.next IS NOT NULL AND c.sent=0"
        } else {
            "i.source IS NULL AND i.state='RECEIPT' AND i.body IS NOT NULL AND i.receipt IS NOT NULL " +
                "AND k.incoming IS NOT NULL AND COALESCE(c.returned,0)=0"
        }
        return db.query(
            "SELECT i.version FROM sealed_items i LEFT JOIN sealed_controls c ON i.permit=c.permit " +
                "LEFT JOIN sealed_custody k ON i.permit=k.permit WHERE i.permit=? AND ($condition)",
            listOf(permit),
        ).firstOrNull()?.let {
            ControlSelection(permit, kind, number("generation"), (it[0] as Number).toLong(), scope.key())
        }
    }

    /** Selects pending cancel and return controls, lowest attempt first. */
    internal fun pendingControls(limit: Int = 16): List<ControlSelection> =
        transaction {
            // The kind is CANCEL when a cancel proof exists, else RETURN. controlSelection
            // rebuilds each snapshot, and mapNotNull drops rows that no longer match.
            requireEnabled()
            require(limit in 1..32)
            db.query(
                "SELECT i.permit,CASE WHEN c.cancel IS NOT NULL THEN 'CANCEL' ELSE 'RETURN' END FROM sealed_items i LEFT JOIN sealed_controls c ON i.permit=c.permit LEFT JOIN sealed_custody k ON i.permit=k.permit WHERE (i.state='CANCELLED' AND c.cancel IS NOT NULL AND c.next IS NOT NULL AND c.sent=0) OR (i.source IS NULL AND i.state='RECEIPT' AND i.body IS NOT NULL AND i.receipt IS NOT NULL AND k.incoming IS NOT NULL AND COALESCE(c.returned,0)=0) ORDER BY i.attempt,i.rowid LIMIT ?",
                listOf(limit)
            ).mapNotNull {
                controlSelection(
                    it[0] as String,
                    SealedControl.Kind.valueOf(it[1] as String)
                )
            }
        }
    
    /** Reselects and resolves one verified control obligation. */
    internal fun controlTarget(selected: ControlSelection): PeerTarget? =
        transaction {
            requireEnabled()
            // A snapshot that differs from the current selection yields null.
            if (controlSelection(selected.permitId, selected.kind) != selected) {
                return@transaction null
            }
            val local = requireNotNull(localIdentity(selected.permitId)) {
                "Missing original custody identity"
            }
            trust.identity(local, it.wall)
            // For CANCEL, the peer is the holder of the next chain after the proof and the chain's
            // reference to the permit verify.
            val peer = if (selected.kind == SealedControl.Kind.CANCEL) {
                val (cancelBytes, nextBytes) = requireNotNull(control(selected.permitId))
                val cancel = SealedControl.Cancel.decode(cancelBytes as ByteArray)
                cancel.verify(trust, it.wall)
                val next = SealedCustodyChain.decode(nextBytes as ByteArray)
                next.verifyReference(
                    cancel.permit,
                    cancel.parcelId,
                    trust,
                    it.wall
                )
                holderToken(next)
            } else {
                val entry = requireNotNull(entry(selected.permitId))
                val (incomingBytes, _) = requireNotNull(custody(selected.permitId))
                SealedCustodyChain.decode(incomingBytes as ByteArray)
                    .verifyHolder(entry.parcel, trust, local, it.wall)
                db.query(
                    "SELECT upstream FROM sealed_custody WHERE permit=?",
                    listOf(selected.permitId)
                )[0][0] as String
            }
            trust.identity(peer, it.wall)
            PeerTarget(local, peer)
        }
    
    /** Signs one outbound control request and bumps its attempt counter. */
    internal fun offerControl(
        selected: ControlSelection,
        c: SealedDiscoveryHandshake.Connection,
        sign: (ByteArray) -> String
    ): ControlOutgoing? = transaction {
        requireEnabled()
        if (controlSelection(selected.permitId, selected.kind) != selected) {
            return@transaction null
        }
        // The connection's local side must be the pinned identity.
        require(
            trust.identity(requireNotNull(localIdentity(selected.permitId)), it.wall) ==
                c.local
        ) { "Local control identity changed" }
        val permitId: String
        val parcelId: String
        val chain: SealedCustodyChain
        val subject: ByteArray
        // CANCEL sends the stored proof along the next chain.
        if (selected.kind == SealedControl.Kind.CANCEL) {
            val (cancelBytes, nextBytes) = requireNotNull(control(selected.permitId))
            val cancel = SealedControl.Cancel.decode(cancelBytes as ByteArray)
            permitId = cancel.permit
            parcelId = cancel.parcelId
            chain = SealedCustodyChain.decode(nextBytes as ByteArray)
            subject = cancel.encode()
        } else {
            val entry = requireNotNull(entry(selected.permitId))
            val (incomingBytes, _) = requireNotNull(custody(selected.permitId))
            chain = SealedCustodyChain.decode(incomingBytes as ByteArray)
            val upstream = db.query(
                "SELECT upstream FROM sealed_custody WHERE permit=?",
                listOf(selected.permitId)
            )[0][0] as String
            require(trust.identity(upstream, it.wall) == c.peer) {
                "Return peer differs from stored upstream"
            }
            permitId = entry.parcel.permit
            parcelId = entry.parcel.id()
            subject = requireNotNull(entry.receipt).encode()
        }
        val request = SealedControl.Request.create(
            selected.kind,
            permitId,
            parcelId,
            chain,
            subject,
            c,
            trust,
            it.wall,
            sign
        )
        // The bump invalidates the passed selection, so the returned ControlOutgoing holds a fresh
        // one.
        val attempt = Math.addExact(number("attempt"), 1L)
        put("attempt", attempt)
        db.exec(
            "UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?",
            listOf(
                attempt,
                selected.permitId
            )
        )
        ControlOutgoing(
            requireNotNull(controlSelection(selected.permitId, selected.kind)),
            request
        )
    }
    
    /** Commits a durable authenticated destination control acknowledgement. */
    internal fun controlStored(
        outgoing: ControlOutgoing,
        c: SealedDiscoveryHandshake.Connection,
        ack: SealedControl.Stored
    ): Boolean = transaction {
        // A stale selection returns false.
        requireEnabled()
        val selected = outgoing.selected
        if (controlSelection(selected.permitId, selected.kind) != selected) {
            return@transaction false
        }
        // The request must match the selected kind, permit and stored parcel id before the
        // acknowledgement is verified.
        require(
            selected.kind == outgoing.request.kind &&
                trust.permit(outgoing.request.permit, it.wall).id == selected.permitId
        )
        require(
            db.query(
                "SELECT parcel_id FROM sealed_items WHERE permit=?",
                listOf(selected.permitId)
            )[0][0] == outgoing.request.parcelId
        )
        ack.verify(outgoing.request, c, trust, it.wall)
        // The insert makes sure a control row exists, since RETURN may have none yet.
        db.exec(
            "INSERT OR IGNORE INTO sealed_controls(permit) VALUES(?)",
            listOf(selected.permitId)
        )
        // A stored CANCEL clears the obligation and its reserved bytes. A stored RETURN sets
        // returned, which removes it from pending controls.
        if (selected.kind == SealedControl.Kind.CANCEL) {
            db.exec(
                "DELETE FROM sealed_controls WHERE permit=?",
                listOf(selected.permitId)
            )
            db.exec(
                "UPDATE sealed_items SET reserved=0,version=version+1 WHERE permit=?",
                listOf(selected.permitId)
            )
        } else {
            db.exec(
                "UPDATE sealed_controls SET returned=1 WHERE permit=?",
                listOf(selected.permitId)
            )
            db.exec(
                "UPDATE sealed_items SET version=version+1 WHERE permit=?",
                listOf(selected.permitId)
            )
        }
        true
    }
    
    /** Maps a terminal return to its authoring source only on the authored hop. */
    internal fun sourceHashForReturn(request: SealedControl.Request): String =
        transaction {
            // Returns the source key only for an own item, and throws for a carried one.
            requireEnabled()
            require(request.kind == SealedControl.Kind.RETURN)
            val permit = trust.permit(request.permit, it.wall)
            val row = db.query(
                "SELECT grant_hash,parcel_id,source FROM sealed_items WHERE permit=?",
                listOf(permit.id)
            ).singleOrNull()
            requireNotNull(row)
            require(
                row[0] == permit.digest() &&
                    row[1] == request.parcelId
            )
            row[2] as String? ?: throw IllegalArgumentException("Not a locally authored parcel")
        }
    
    /** Verifies and records a pull cancel or terminal receipt. */
    internal fun acceptControl(
        request: SealedControl.Request,
        c: SealedDiscoveryHandshake.Connection,
        sourceHash: String? = null
    ): Entry? = transaction {
        // Verifies the request against the connection. For a known permit, the connection's local
        // side must be the pinned identity.
        requireEnabled()
        val verified = request.verify(c, trust, it.wall, false)
        val permit = trust.permit(request.permit, it.wall)
        val row = db.query(
            "SELECT grant_hash,parcel_id,source,state FROM sealed_items WHERE permit=?",
            listOf(permit.id)
        ).firstOrNull()
        if (row != null) {
            require(
                trust.identity(requireNotNull(localIdentity(permit.id)), it.wall) ==
                    c.local
            ) { "Local control identity changed" }
        }
        if (request.kind == SealedControl.Kind.RETURN) {
            requireNotNull(row) { "Unknown receipt" }
            require(
                row[0] == permit.digest() &&
                    row[1] == request.parcelId &&
                    row[2] == sourceHash
            )
            // A source hash is given exactly when the verified chain has one holder, which is the
            // hop that authored the parcel.
            require((sourceHash != null) == (verified.holders.size == 1))
            val current = entry(permit.id)
            // A retired item must be DONE or CANCELLED, and then the call returns null.
            if (current == null) {
                check(row[3] in listOf("DONE", "CANCELLED"))
                return@transaction null
            }
            // The return must come along the stored successor chain. A receipt already recorded is
            // kept unchanged.
            val nextBytes = requireNotNull(custody(permit.id)?.get(1) as ByteArray?) {
                "No authorized successor"
            }
            val next = SealedCustodyChain.decode(nextBytes)
            require(next.verify(current.parcel, trust, it.wall).id == verified.id)
            if (current.receipt != null) return@transaction current
            db.exec(
                "UPDATE sealed_items SET state='RECEIPT',receipt=?,version=version+1 WHERE permit=?",
                listOf(request.receipt().encode(), permit.id)
            )
            return@transaction entry(permit.id)
        }
        require(sourceHash == null)
        // A cancel for an unknown permit stores a CANCELLED row with no body and no reserved
        // bytes. A parcel arriving later under that permit then fails in accept and acceptHandoff
        // as retired.
        if (row == null) {
            val peer = digest(c.peer.publicKey)
            capacity(peer, 0)
            db.exec(
                "INSERT INTO sealed_items(permit,grant_hash,parcel_id,peer,state,expires,boot,elapsed_end,reserved,local_identity) VALUES(?,?,?,?,'CANCELLED',?,?,?,0,?)",
                listOf(
                    permit.id,
                    permit.digest(),
                    request.parcelId,
                    peer,
                    permit.expires,
                    it.boot,
                    Math.addExact(it.elapsed, verified.expires - it.wall),
                    holderToken(request.chain)
                )
            )
        } else {
            // A known row must be carried, not own. A live one is stopped only if its incoming
            // chain has the cancel's verified id.
            require(
                row[0] == permit.digest() &&
                    row[1] == request.parcelId &&
                    row[2] == null
            )
            val current = entry(permit.id)
            if (current != null) {
                val incomingBytes = requireNotNull(custody(permit.id)?.get(0) as ByteArray?)
                val incoming = SealedCustodyChain.decode(incomingBytes)
                require(incoming.verify(current.parcel, trust, it.wall).id == verified.id)
                stop(permit.id, request.cancel(), it)
            }
        }
        null
    }



    /** Retires [permitId] as cancelled and, with a verified [proof], stores the cancellation control. */
    private fun stop(permitId: String, proof: SealedControl.Cancel?, now: RelayClock) {
        // The successor and the internet flag are the two possible exits, and at most one may be
        // set.
        val custody = custody(permitId)
        val next = custody?.get(1) as ByteArray?
        val internet = if (custody?.get(3)?.long() == 1L) 1 else 0
        check(internet == 0 || next == null) { "Conflicting custody exits" }
        // The identity is copied into the column because retire deletes custody, the fallback
        // localIdentity reads from.
        val identity = localIdentity(permitId)
        if (identity != null) {
            db.exec("UPDATE sealed_items SET local_identity=? WHERE permit=?", listOf(identity, permitId))
        }
        val entry = entry(permitId)
        // A given proof must verify and refer to this entry's parcel and permit. The entry must
        // still be live.
        if (proof != null) {
            proof.verify(trust, now.wall)
            require(
                entry != null && proof.parcelId == entry.parcel.id() &&
                    trust.permit(proof.permit, now.wall) == trust.permit(entry.parcel.permit, now.wall)
            )
        }
        // The Internet exit uses the incoming chain and the radio exit the successor. A failed
        // reference check makes expires null, and then no control is stored.
        val chain = if (internet != 0) custody?.get(0) as ByteArray? else next
        val expires: Long? = if (proof != null && chain != null && identity != null) {
            runCatching {
                SealedCustodyChain.decode(chain)
                    .verifyReference(proof.permit, proof.parcelId, trust, now.wall)
                    .expires
            }.getOrNull()
        } else {
            null
        }
        retire("permit=?", listOf(permitId), State.CANCELLED)
        // A control is kept only when the cancel must travel further. Example: a 200-byte proof, a
        // 1500-byte next chain and a 600-character identity reserve 2300, and the deadline is
        // capped at the chain's expiry.
        if (proof != null && (next != null || internet != 0) && expires != null) {
            val cancel = proof.encode()
            val reserved = cancel.size.toLong() + (next?.size ?: 0) + (identity?.length ?: 0)
            byteCapacity(reserved)
            db.exec(
                "INSERT INTO sealed_controls(permit,cancel,next,internet) VALUES(?,?,?,?)",
                listOf(permitId, cancel, next, internet)
            )
            db.exec(
                "UPDATE sealed_items SET reserved=?,elapsed_end=MIN(elapsed_end,?) WHERE permit=?",
                listOf(reserved, Math.addExact(now.elapsed, expires - now.wall), permitId)
            )
        }
    }

    /**
     * Runs without requireEnabled and returns only a live entry.
     */
    internal fun sourceForCancellation(source: Source): Entry? = transaction {
        val permit = db.query("SELECT permit FROM sealed_items WHERE source=?", listOf(source.key()))
            .firstOrNull()?.get(0) as String?
        permit?.let { entry(it) }
    }

    /**
     * Lists carried entries in READY or RECEIPT, least attempted first.
     */
    fun pendingCarried(limit: Int = 16): List<Entry> = transaction {
        require(limit in 1..32)
        requireEnabled()
        db.query(
            "SELECT permit FROM sealed_items WHERE source IS NULL AND body IS NOT NULL ORDER BY attempt,rowid LIMIT ?",
            listOf(limit)
        ).mapNotNull { entry(it[0] as String) }
    }

    /** Reloads the selected item inside a transaction while it is still ready or receipted. */
    internal fun currentCarried(selected: Entry): Entry? = transaction {
        // Returns a fresh read only while the snapshot is current and READY or RECEIPT, else null.
        requireEnabled()
        if (same(selected, null) && selected.state in setOf(State.READY, State.RECEIPT)) entry(selected.permitId) else null
    }

    /** Bounded page of ready carried items whose permits follow [after]. */
    internal fun recipientPage(after: String, limit: Int): List<Entry> = transaction {
        // Pages ready carried items by permit order after the given permit. after must be empty or
        // hex, and at most 4 items are returned.
        requireEnabled(); require(limit in 1..4); require(after.isEmpty() || SealedRelayPermit.HEX.matches(after))
        db.query("SELECT permit FROM sealed_items WHERE source IS NULL AND body IS NOT NULL AND state='READY' AND permit>? ORDER BY permit LIMIT ?", listOf(after, limit)).mapNotNull { entry(it[0] as String) }
    }

    /** Durable cursor for iterating recipient pages. */
    internal fun recipientCursor(): String = transaction { requireEnabled(); meta("recipientCursor").orEmpty() }
    /**
     * The cursor is stored only when empty or hex, the same rule recipientPage applies.
     */
    internal fun saveRecipientCursor(after: String) = transaction { requireEnabled(); require(after.isEmpty() || SealedRelayPermit.HEX.matches(after)); put("recipientCursor", after) }

    /** Stored recipient progress of [selected] for [revision], or zero. */
    internal fun recipientProgress(selected: Entry, revision: String): Int = transaction {
        // Progress is stored per permit with one revision, so asking with another revision returns
        // 0.
        requireEnabled(); require(SealedRelayPermit.HEX.matches(revision))
        check(same(selected, null) && selected.state == State.READY)
        db.query("SELECT position FROM sealed_recipient_progress WHERE permit=? AND revision=?", listOf(selected.permitId, revision)).firstOrNull()?.get(0)?.long()?.let {
            require(it in 0..Int.MAX_VALUE)
            return@transaction it.toInt()
        } ?: 0
    }

    /**
     * Position 0 deletes the row. Any other position replaces the stored revision and position.
     */
    internal fun saveRecipientProgress(selected: Entry, revision: String, position: Int) = transaction {
        requireEnabled(); require(SealedRelayPermit.HEX.matches(revision) && position >= 0)
        check(same(selected, null) && selected.state == State.READY)
        if (position == 0) db.exec("DELETE FROM sealed_recipient_progress WHERE permit=?", listOf(selected.permitId))
        else db.exec("INSERT OR REPLACE INTO sealed_recipient_progress(permit,revision,position) VALUES(?,?,?)", listOf(selected.permitId, revision, position))
    }

    /**
     * Bumps attempt and version, so the item moves behind the others. The stale caller gets null
     * and the current caller a fresh snapshot.
     */
    fun claim(selected: Entry, source: Source? = null): Entry? = transaction(source) {
        requireEnabled()
        if (!same(selected, source)) return@transaction null
        val attempt = Math.addExact(number("attempt"), 1).also { put("attempt", it) }
        db.exec("UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?", listOf(attempt, selected.permitId))
        entry(selected.permitId)
    }

    /**
     * The first receipt wins. A later one must still verify, but the stored one is kept.
     */
    fun receipt(selected: Entry, receipt: SealedRelayReceipt, source: Source? = null): Entry? =
        transaction(source) { now ->
            requireEnabled()
            if (!same(selected, source)) return@transaction null
            receipt.verify(selected.parcel, trust, now.wall)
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
        // Runs in three steps: authenticatedReceipt and completeAfterNative are separate
        // transactions, and acceptNative runs between them outside any transaction. If
        // acceptNative throws, nothing is retired; if the item changed meanwhile, the call returns
        // false after acceptNative already ran.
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
        // Needs a current snapshot that already holds a receipt. The original must be the owner's
        // message for this source, with the hash stored at prepare.
        if (!same(selected, source) || selected.receipt == null) return@transaction null
        require(original.sender == scope.owner && original.conversationId == source.chat && original.contextId == source.context && original.messageId == source.message)
        val stored = db.query("SELECT original_hash FROM sealed_items WHERE permit=?", listOf(selected.permitId))[0][0]
        require(stored == RelayEnvelope.digest(original.encode())) { "Original message changed" }
        var receipt: NearbyPacket? = null
        // The callback captures the receipt packet, and a null result fails the call.
        SealedRelayEndpoint.acknowledge(original, selected.parcel, requireNotNull(selected.receipt), crypto, trust, now.wall) { _, value -> receipt = value }
        requireNotNull(receipt)
    }

    internal fun completeAfterNative(selected: Entry, source: Source): Boolean = acknowledge(selected, source) { }

    /**
     * acceptNative runs inside the transaction with the wall time. If it throws, the savepoint
     * rolls back and the item is not retired; otherwise the item is retired as DONE.
     */
    internal fun acknowledge(selected: Entry, source: Source, acceptNative: (Long) -> Unit): Boolean = transaction(source) { now ->
        requireEnabled()
        if (!same(selected, source) || selected.receipt == null) return@transaction false
        selected.receipt.verify(selected.parcel, trust, now.wall)
        acceptNative(now.wall)
        retire("permit=?", listOf(selected.permitId))
        true
    }

    fun cancel(source: Source): Boolean = cancel(source, null)

    /**
     * Runs without requireEnabled, so a source can be withdrawn while disabled. A live item is
     * stopped, and a source with no item gets a tombstone until now.wall + 86_400_000 + 120_000
     * that blocks prepare.
     */
    internal fun cancel(source: Source, proof: SealedControl.Cancel?): Boolean = transaction { now ->
        val row = db.query("SELECT permit FROM sealed_items WHERE source=?", listOf(source.key())).firstOrNull()
        if (row != null) {
            val permit = row[0] as String
            if (entry(permit) != null) stop(permit, proof, now)
        } else if (db.query("SELECT 1 FROM sealed_withdrawn WHERE source=?", listOf(source.key())).isEmpty()) {
            // Tombstone a source that has no item yet.
            capacity(null, 0)
            db.exec("INSERT INTO sealed_withdrawn(source,expires) VALUES(?,?)", listOf(source.key(), now.wall + 86_400_000L + 120_000L))
        }
        // Returns true only when a cancel proof was stored for forwarding.
        row != null && control(row[0] as String)?.get(0) != null
    }
    override fun close() = db.close()




    /**
     * The defaults equal the largest allowed values, and each limit must be at least 1.
     */
    data class Limits(
        val rows: Int = 256,
        val bytes: Long = 4L * 1024 * 1024,
        val perPeer: Int = 32,
    ) {
        init {
            require(rows in 1..256)
            require(bytes in 1..(4 * 1024 * 1024L))
            require(perPeer in 1..32)
        }
    }


    /** A spooled parcel with its receipt, state and row versions. */
    @ConsistentCopyVisibility
    data class Entry internal constructor(
        val permitId: String,
        val parcel: SealedRelayParcel,
        val receipt: SealedRelayReceipt?,
        val state: State,
        val generation: Long,
        val version: Long,
        internal val source: String?,
        internal val spool: String,
    )

    /** Spool entry paired with its Internet upload. */
    @ConsistentCopyVisibility
    data class InternetOutgoing internal constructor(
        val entry: Entry,
        val upload: SealedInternetUpload,
    )

    /** Frozen permit plus its Base64-encoded cancellation proof. */
    @ConsistentCopyVisibility
    data class InternetCancellation internal constructor(
        val permitId: String,
        private val encoded: String,
        internal val generation: Long,
        internal val version: Long,
        internal val spool: String,
    ) {
        /**
         * Decodes the Base64 copy again on every call.
         */
        fun proof(): SealedControl.Cancel {
            val decoded = Base64.getDecoder().decode(encoded)
            return SealedControl.Cancel.decode(decoded)
        }
    }

    /** Control request plus the row selection it was built from. */
    @ConsistentCopyVisibility
    data class ControlOutgoing internal constructor(
        val selected: ControlSelection,
        val request: SealedControl.Request,
    )

    /** Identifies a control permit's row in a spool by generation and version. */
    @ConsistentCopyVisibility
    data class ControlSelection internal constructor(
        val permitId: String,
        val kind: SealedControl.Kind,
        internal val generation: Long,
        internal val version: Long,
        internal val spool: String,
    )


    data class Scope(
        val server: String,
        val owner: String,
        val authority: String,
        val issuerPublic: String,
    ) {
        init {
            // server must be non-blank, a single line and at most 2048 characters. owner must be a
            // canonical UUID, authority hex, and issuerPublic must parse as a public key.
            require(server.isNotBlank() && '\n' !in server && server.length <= 2048)
            uuid(owner)
            require(SealedRelayPermit.HEX.matches(authority))
            StrangerRelayPermit.publicKey(issuerPublic)
        }
        /**
         * The key digests the fields joined by newlines behind a fixed label. Trailing slashes are
         * dropped from server, so a server written with or without them yields the same key.
         */
        fun key(): String = digest(
            listOf(
                "shumim-sealed-spool-v2",
                server.trimEnd('/'),
                owner,
                authority,
                issuerPublic,
            ).joinToString("\n"),
        )
    }

    data class Source(
        val chat: String,
        val context: String,
        val revision: Long,
        val message: String,
    ) {
        init {
            uuid(chat); uuid(context); uuid(message)
            require(revision >= 0)
        }
        /**
         * revision is part of the key, so each revision of a message is a separate source.
         */
        fun key(): String = digest(
            listOf("shumim-sealed-source-v2", chat, context, revision, message)
                .joinToString("\n"),
        )
    }

    data class Outgoing internal constructor(
        val entry: Entry,
        val request: SealedHandoff.Request,
    )

    /**
     * excluded holds the upstream certificates that a handoff must not go back to.
     */
    data class PeerTarget internal constructor(
        val localCertificate: String?,
        val peerCertificate: String?,
        val excluded: List<String> = emptyList(),
    )

    data class LocalView(
        val carrying: Int,
        val returning: Int,
        val own: List<LocalItem>,
    )

    /**
     * held is true once a successor acknowledged storing the parcel.
     */
    data class LocalItem(
        val source: Source,
        val state: State,
        val held: Boolean,
        val expires: Long,
    )

    /**
     * rows includes withdrawn tombstones.
     */
    data class Status(
        val enabled: Boolean,
        val clockBlocked: Boolean,
        val generation: Long,
        val rows: Long,
        val reservedBytes: Long,
    )



    companion object {
        private const val CANCEL_PENDING = "i.state='CANCELLED' AND c.cancel IS NOT NULL AND c.next IS NOT NULL AND c.sent=0"
        /**
         * A row is live while it holds a body or has a pending control, so retiring live rows also
         * drops those controls.
         */
        private const val LIVE = "(body IS NOT NULL OR permit IN (SELECT permit FROM sealed_controls))"
        private const val RETURN_PENDING = "i.source IS NULL AND i.state='RECEIPT' AND i.body IS NOT NULL AND i.receipt IS NOT NULL AND k.incoming IS NOT NULL AND COALESCE(c.returned,0)=0"

        /**
         * Only the canonical lowercase form passes, because the parsed UUID must print back
         * identically.
         */
        private fun uuid(value: String) { require(UUID.fromString(value).toString() == value) }
        private fun digest(text: String) = RelayEnvelope.digest(text.toByteArray(Charsets.UTF_8))
        private fun Any?.asLong() = (this as Number).toLong()
        /**
         * Extra bytes reserved once for each custody row.
         */
        private const val CUSTODY_RESERVE = 9592L
        private fun Any?.long(): Long = (this as Number).toLong()
    }
}
