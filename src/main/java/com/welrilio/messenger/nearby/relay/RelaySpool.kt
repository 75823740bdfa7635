package com.welrilio.messenger.nearby.relay

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.provider.Settings
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.RelayClock
import com.welrilio.messenger.nearby.RelayEnvelope
import com.welrilio.messenger.network.DirectEncryption
import java.io.File
import java.util.UUID

/**
 * Holds relay parcels, stranger-relay credentials and offline permits in SQLite. Every public read
 * or write either goes through transaction, which first reconciles the clock and retires or
 * deletes stale rows, or runs under the same monitor. The default clock reads wall time, elapsed
 * realtime and the global boot count, which is -1 when the setting is absent.
 */
class RelaySpool(
    context: Context,
    private val owner: String,
    server: String,
    private val clock: () -> Time = {
        Time(
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1).toLong(),
        )
    },
    private val limits: Limits = Limits(),
) : AutoCloseable {
    // Caps checked by store before each insert: total rows, total charged bytes, and rows sharing
    // one origin.
    data class Limits(val rows: Int = 256, val bytes: Int = 4 * 1024 * 1024, val perSender: Int = 32) {
        /**
         * Each cap must be at least 1 and no larger than its default, so Limits(rows = 300) throws
         * IllegalArgumentException.
         */
        init { require(rows in 1..256 && bytes in 1..4 * 1024 * 1024 && perSender in 1..32) }
    }
    // wall is epoch milliseconds, elapsed is milliseconds since boot, and boot is the boot count.
    // transaction compares these with the stored values to detect a reboot.
    data class Time(val wall: Long, val elapsed: Long, val boot: Long)
    // One row reported by internetCancellations: the parcel id and its wall-clock expiry.
    data class Cancellation(val id: String, val expires: Long)
    // The ticket must still match the offline_permits row when savePermit runs, and the generation
    // must still match the credentials generation, so a newer claim or a credential reset makes
    // this claim stale.
    data class PermitClaim(val route: DirectEncryption.NearbyRoute, val generation: Long, val ticket: Long)

    // Stored in the role column by name and read back with Role.valueOf. DONE rows have a NULL
    // body, so entry() never returns them.
    enum class Role { SOURCE, CARRY, HANDOFF, RETURN, RESPONSE, CANCEL, CANCELLED, DONE }
    // Values read by credentials(). blocked is set only by pinAuthority after a mismatched
    // authority, and nothing in this class clears it.
    data class Credentials(val authority: String?, val publicKey: String?, val identity: String?, val generation: Long, val nextAttempt: Long, val blocked: Boolean)
    // Decoded view of one live parcel row; each optional field is null when its column is NULL.
    // original holds the envelope that was replaced when the row turned into a RETURN.
    data class Entry(
        val id: String,
        val role: Role,
        val envelope: RelayEnvelope,
        val custody: Boolean,
        val authorization: StrangerRelayAuthorization? = null,
        val original: RelayEnvelope? = null,
        val chain: StrangerRelayChain? = null,
        val delegation: StrangerRelayChain? = null,
        val chainReceipt: StrangerChainReceipt? = null,
    )
    // carrying counts CARRY and HANDOFF rows, returning counts RETURN rows, and own lists at most
    // 32 of the owner's newest live SOURCE, CANCEL or CANCELLED parcels.
    data class Snapshot(
        val enabled: Boolean,
        val now: Long,
        val bytes: Long,
        val carrying: Int,
        val returning: Int,
        val own: List<Entry>,
    )

    private lateinit var db: SQLiteDatabase
    // SQL expression summed over all rows when store checks limits.bytes.
    private lateinit var chargedBytes: String
    // SQL expression summed over all rows for reporting in size() and snapshot().
    private lateinit var actualBytes: String
    // Extra bytes charged by store for each parcel that carries a chain.
    private var chainReserve = 0

    init {
        throw IllegalStateException("Check failed.")
    }

    // Synchronizing on this waits for any running transaction, which holds the same monitor,
    // before the database closes.
    override fun close() = synchronized(this) { db.close() }

    // Returns the reconciled time. As a side effect it runs the clock merge and the expiry sweeps.
    fun time(): Time = transaction { it }

    // A missing key reads as 0, so flags default to off and counters start from 0.
    private fun meta(key: String): Long =
        db.rawQuery("SELECT value FROM meta WHERE key=?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getLong(0) else 0
        }

    // INSERT OR REPLACE overwrites any earlier value for the key.
    private fun setMeta(key: String, value: Long) {
        db.execSQL("INSERT OR REPLACE INTO meta(key,value) VALUES (?,?)", arrayOf<Any>(key, value))
    }

    // Runs block under the monitor in one SQLite transaction. A return@transaction inside block
    // leaves only the lambda, so its early result still commits. An exception rolls back the clock
    // metadata and the sweeps along with block's own writes.
    private fun <T> transaction(block: (Time) -> T): T {
        synchronized(this) {
            db.beginTransaction()
            return try {
                val now = clock()
                // Before the clock-v2 flag has been written once, there is no previous clock to
                // merge with.
                val previous = if (meta("clock-v2") == 1L) RelayClock(meta("wall"), meta("elapsed"), meta("boot")) else null
                val merged = RelayClock(now.wall, now.elapsed, now.boot).after(previous)
                // The wall time never drops below the stored wall. If the stored wall is 1000 and
                // the merged wall is 900, current.wall is 1000.
                val current = Time(maxOf(merged.now.wall, meta("wall")), now.elapsed, now.boot)
                // After a reboot that may resume, each live parcel's deadline is moved onto the
                // new boot's elapsed clock. The new end is current.elapsed + min(expires - wall,
                // old end - previous.elapsed). For example, with previous.elapsed 50_000, old end
                // 80_000, 20_000 ms left on the wall clock and current.elapsed 1_000, the new end
                // is 21_000. This rebase has to run before the boot sweep below, or every row from
                // the old boot would be retired.
                if (previous != null && previous.boot != current.boot && merged.resume) {
                    db.execSQL("UPDATE parcels SET elapsed_end=?+MIN(expires-?,elapsed_end-?),boot=? WHERE boot=? AND body IS NOT NULL", arrayOf(current.elapsed, current.wall, previous.elapsed, current.boot, previous.boot))
                }
                // When the merged clock cannot resume, every parcel is retired and the credential
                // generation is bumped. credentials-next goes back to 0 so a fresh identity can be
                // fetched at once.
                if (previous != null && !merged.resume) {
                    db.execSQL(
                        "UPDATE parcels SET role='DONE',body=NULL,authorization=NULL,original=NULL,chain=NULL,delegation=NULL,chain_receipt=NULL",
                    )
                    invalidateCredentials()
                    setMeta("credentials-next", 0)
                }
                // Stored now so that the next transaction merges against this call's reading.
                setMeta("wall", current.wall); setMeta("elapsed", current.elapsed); setMeta("boot", current.boot); setMeta("clock-v2", 1)
                // Rows past their wall-clock expiry are deleted outright, DONE rows included; only
                // this removes rows from the table.
                db.delete("parcels", "expires<=?", arrayOf(current.wall.toString()))
                // Only the token is cleared, so each expired permit row keeps its ticket and
                // next_attempt backoff.
                db.execSQL("UPDATE offline_permits SET token=NULL WHERE token IS NOT NULL AND expires<=?", arrayOf(current.wall))
                // Live rows from another boot, or past their elapsed deadline, are retired. This
                // covers a wall clock that was set back.
                db.execSQL(
                    "UPDATE parcels SET role='DONE',body=NULL,authorization=NULL,original=NULL,chain=NULL,delegation=NULL,chain_receipt=NULL WHERE role!='DONE' AND (boot!=? OR elapsed_end<=?)",
                    arrayOf(current.boot, current.elapsed),
                )
                // The transaction is marked successful only after block returns normally.
                block(current).also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        }
    }

    @Synchronized
    fun enabled(): Boolean = meta("enabled") == 1L

    // Stranger relaying counts as on only while courier mode is also on.
    @Synchronized
    fun strangersEnabled(): Boolean = enabled() && meta("strangers-enabled") == 1L

    // Returns chain parcels addressed to this peer plus any chain CARRY, at most 32. RETURN rows
    // come first, then the least recently attempted ones. Returns an empty list when strangers are
    // off.
    @Synchronized
    fun encounterEntries(peer: String): List<Entry> = transaction {
        if (!strangersEnabled()) return@transaction emptyList()
        db.rawQuery(
            "SELECT id FROM parcels WHERE body IS NOT NULL AND chain IS NOT NULL AND (target=? OR role='CARRY') ORDER BY CASE WHEN role='RETURN' THEN 0 ELSE 1 END,last_attempt,rowid LIMIT 32",
            arrayOf(peer),
        ).use { rows -> buildList { while (rows.moveToNext()) entry(rows.getString(0))?.let(::add) } }
    }

    // Returns null when the key is absent.
    private fun credential(key: String): String? =
        db.rawQuery("SELECT value FROM credentials WHERE key=?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    private fun credential(key: String, value: String) {
        // Values longer than 1200 characters throw IllegalArgumentException before anything is
        // written.
        require(value.length <= 1200)
        db.execSQL("INSERT OR REPLACE INTO credentials(key,value) VALUES(?,?)", arrayOf(key, value))
    }

    @Synchronized
    fun credentials(): Credentials = transaction {
        Credentials(
            authority = credential("authority"),
            publicKey = credential("public-key"),
            identity = credential("identity"),
            generation = meta("strangers-generation"),
            nextAttempt = meta("credentials-next"),
            blocked = meta("credentials-blocked") == 1L,
        )
    }

    // Rate-limits credential fetches to one success per five minutes. A claim at wall 1_000_000
    // sets the next allowed time to 1_300_000, and calls before then return false. Any call fails
    // on a stale generation or after blocking; a call with helping also fails when strangers are
    // off.
    @Synchronized
    fun claimCredentials(generation: Long, helping: Boolean): Boolean = transaction {
        if (meta("strangers-generation") != generation || meta("credentials-blocked") == 1L || (helping && !strangersEnabled()) || it.wall < meta("credentials-next")) {
            return@transaction false
        }
        setMeta("credentials-next", it.wall + 5 * 60_000)
        true
    }

    // The first authority and public key are pinned. A later call with a different authority or
    // key sets the blocked flag, drops the identity and every permit, and returns false.
    @Synchronized
    fun pinAuthority(generation: Long, authority: String, publicKey: String): Boolean = transaction {
        if (meta("strangers-generation") != generation || meta("credentials-blocked") == 1L) return@transaction false
        val storedKey = credential("authority")
        if (storedKey != null && (storedKey != authority || credential("public-key") != publicKey)) {
            setMeta("credentials-blocked", 1)
            db.delete("credentials", "key='identity'", null)
            db.delete("offline_permits", null, null)
            return@transaction false
        }
        credential("authority", authority)
        credential("public-key", publicKey)
        true
    }

    // Rejects an identity that has already expired. The next refresh is the earlier of its expiry
    // and one hour, so a token that lasts 20 minutes is refreshed at expiry, and one that lasts 3
    // hours is refreshed after an hour.
    @Synchronized
    fun saveIdentity(generation: Long, token: String, expires: Long, helping: Boolean): Boolean = transaction {
        if (meta("strangers-generation") != generation || meta("credentials-blocked") == 1L || (helping && !strangersEnabled()) || expires <= it.wall) {
            return@transaction false
        }
        credential("identity", token)
        setMeta("credentials-next", minOf(expires, it.wall + 60 * 60_000))
        true
    }

    // Does nothing for a stale generation, so a caller from an earlier generation cannot wipe
    // newer state.
    @Synchronized
    fun forgetIdentity(generation: Long): Unit = transaction {
        if (meta("strangers-generation") != generation) return@transaction
        db.delete("credentials", "key='identity'", null)
        setMeta("credentials-next", 0)
        db.delete("offline_permits", null, null)
    }

    // Incrementing the generation makes every claim, pin, save or permit call that still carries
    // the old value fail. The pinned authority and key are kept. addExact throws on overflow.
    private fun invalidateCredentials() {
        setMeta("strangers-generation", Math.addExact(meta("strangers-generation"), 1))
        db.delete("credentials", "key='identity'", null)
        db.delete("offline_permits", null, null)
    }

    // Returns null when there is no row for the exact route, or when its token is NULL because it
    // has not yet been saved or has expired.
    @Synchronized
    fun cachedPermit(route: DirectEncryption.NearbyRoute): String? = transaction {
        if (!strangersEnabled() || meta("credentials-blocked") == 1L) return@transaction null
        db.rawQuery(
            "SELECT token FROM offline_permits WHERE chat=? AND context=? AND recipient=? AND protection=?",
            arrayOf(route.chat, route.context, route.recipient, route.protection),
        ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
    }

    // Reserves a permit fetch for a route. It returns null if a token is already cached, if the
    // chat's next_attempt has not passed, or if a new chat would exceed 64 rows. The global ticket
    // counter makes each claim distinct, and the next_attempt five minutes later throttles retries
    // if savePermit never arrives.
    @Synchronized
    fun claimPermit(generation: Long, route: DirectEncryption.NearbyRoute): PermitClaim? = transaction {
        if (!strangersEnabled() || meta("credentials-blocked") == 1L || meta("strangers-generation") != generation) return@transaction null
        if (cachedPermit(route) != null) return@transaction null
        val next = db.rawQuery("SELECT next_attempt FROM offline_permits WHERE chat=?", arrayOf(route.chat)).use {
            if (it.moveToFirst()) it.getLong(0) else null
        }
        if (next != null && it.wall < next) return@transaction null
        if (next == null && db.rawQuery("SELECT count(*) FROM offline_permits", null).use { rows -> rows.moveToFirst(); rows.getInt(0) >= 64 }) return@transaction null
        val ticket = Math.addExact(meta("permit-ticket"), 1)
        setMeta("permit-ticket", ticket)
        db.execSQL(
            "INSERT OR REPLACE INTO offline_permits(chat,context,recipient,protection,ticket,next_attempt) VALUES(?,?,?,?,?,?)",
            arrayOf<Any>(route.chat, route.context, route.recipient, route.protection, ticket, it.wall + 5 * 60_000),
        )
        PermitClaim(route, generation, ticket)
    }

    // The update matches only while the row still carries this claim's ticket. It returns false if
    // a newer claim or a deletion replaced the row. Setting next_attempt to now releases the
    // backoff.
    @Synchronized
    fun savePermit(claim: PermitClaim, token: String, expires: Long): Boolean = transaction {
        require(token.length in 1..1100)
        if (!strangersEnabled() || meta("credentials-blocked") == 1L || meta("strangers-generation") != claim.generation || expires <= it.wall) {
            return@transaction false
        }
        db.update(
            "offline_permits",
            ContentValues().apply { put("token", token); put("expires", expires); put("next_attempt", it.wall) },
            "chat=? AND context=? AND recipient=? AND protection=? AND ticket=?",
            arrayOf(claim.route.chat, claim.route.context, claim.route.recipient, claim.route.protection, claim.ticket.toString()),
        ) == 1
    }

    // Runs at most once a minute. It deletes permit rows for chats no longer passed in, then
    // returns up to eight chats in round-robin order after the stored cursor. With sorted chats
    // a..j and cursor c, it returns d..j then a, and stores a as the new cursor.
    @Synchronized
    fun preparationCandidates(chats: List<String>): List<String> = transaction {
        if (!strangersEnabled() || meta("credentials-blocked") == 1L || it.wall < meta("permits-next")) return@transaction emptyList()
        setMeta("permits-next", it.wall + 60_000)
        val current = chats.toSet()
        db.rawQuery("SELECT chat FROM offline_permits", null).use { rows ->
            buildList { while (rows.moveToNext()) add(rows.getString(0)) }
        }.filterNot(current::contains).forEach { db.delete("offline_permits", "chat=?", arrayOf(it)) }
        val ordered = current.sorted()
        val cursor = credential("permit-cursor").orEmpty()
        val selected = (ordered.filter { it > cursor } + ordered.filter { it <= cursor }).take(8)
        selected.lastOrNull()?.let { credential("permit-cursor", it) }
        selected
    }

    // Enabling throws IllegalStateException unless courier mode is on. Disabling bypasses
    // transaction, so no clock sweep runs. Authorized own sources get internet=1 before they are
    // retired, so internetCancellations reports them as DONE rows.
    @Synchronized
    fun enableStrangers(enabled: Boolean) {
        if (enabled) return transaction {
            check(enabled())
            setMeta("strangers-enabled", 1)
        }
        db.beginTransaction()
        try {
            setMeta("strangers-enabled", 0)
            invalidateCredentials()
            db.execSQL("UPDATE parcels SET internet=1 WHERE role='SOURCE' AND internet=0 AND authorization IS NOT NULL")
            db.execSQL("UPDATE parcels SET role='DONE',body=NULL,authorization=NULL,original=NULL,chain=NULL,delegation=NULL,chain_receipt=NULL WHERE authorization IS NOT NULL")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Disabling also turns stranger relaying off and retires every parcel. Each unsent own source
    // is flagged internet=1 first, so its retirement is reported through internetCancellations.
    @Synchronized
    fun enable(enabled: Boolean) {
        if (enabled) return transaction { setMeta("enabled", 1) }
        db.beginTransaction()
        try {
            setMeta("enabled", 0)
            setMeta("strangers-enabled", 0)
            invalidateCredentials()
            db.execSQL("UPDATE parcels SET internet=1 WHERE role='SOURCE' AND internet=0")
            db.execSQL("UPDATE parcels SET role='DONE',body=NULL,authorization=NULL,original=NULL,chain=NULL,delegation=NULL,chain_receipt=NULL")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Returns null for a missing row or a retired one, because retired rows have a NULL body. An
    // unknown role string makes Role.valueOf throw.
    private fun entry(id: String): Entry? =
        db.rawQuery(
            "SELECT role,body,custody,authorization,original,chain,delegation,chain_receipt FROM parcels WHERE id=? AND body IS NOT NULL",
            arrayOf(id),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            Entry(
                id = id,
                role = Role.valueOf(cursor.getString(0)),
                envelope = RelayEnvelope.decode(cursor.getBlob(1)),
                custody = cursor.getInt(2) == 1,
                authorization = if (cursor.isNull(3)) null else StrangerRelayAuthorization.restore(cursor.getString(3)),
                original = if (cursor.isNull(4)) null else RelayEnvelope.decode(cursor.getBlob(4)),
                chain = if (cursor.isNull(5)) null else StrangerRelayChain.decode(cursor.getBlob(5)),
                delegation = if (cursor.isNull(6)) null else StrangerRelayChain.decode(cursor.getBlob(6)),
                chainReceipt = if (cursor.isNull(7)) null else StrangerChainReceipt.decode(cursor.getBlob(7)),
            )
        }

    fun get(id: String): Entry? = transaction { entry(id) }

    // Looks up an own source by the slot source:<packetId>:<courier>, the form putStranger writes
    // for SOURCE rows.
    fun source(packetId: String, courier: String): Entry? = transaction {
        val id = db.rawQuery("SELECT id FROM parcels WHERE slot=?", arrayOf("source:$packetId:$courier")).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        id?.let { entry(it) }
    }

    fun hasOwnSource(packetId: String): Boolean = transaction {
        // Requires the canonical UUID form: the string must survive a parse and reformat
        // unchanged, so uppercase input fails. This also keeps LIKE wildcards out of the pattern
        // below.
        require(UUID.fromString(packetId).toString() == packetId)
        db.rawQuery(
            "SELECT 1 FROM parcels WHERE origin=? AND slot LIKE ? LIMIT 1",
            arrayOf(owner, "source:$packetId:%"),
        ).use { it.moveToFirst() }
    }

    // An empty stored id means there is no cursor, which is what advanceOutbox(null) writes.
    fun outboxCursor(): MessageDatabase.NearbyCursor? = transaction {
        credential("outbox-id")?.takeIf { it.isNotEmpty() }?.let {
            MessageDatabase.NearbyCursor(meta("outbox-at"), it)
        }
    }

    fun advanceOutbox(cursor: MessageDatabase.NearbyCursor?) = transaction {
        credential("outbox-id", cursor?.id.orEmpty())
        setMeta("outbox-at", cursor?.createdAt ?: 0)
    }

    // Accepts only SOURCE, CANCEL or CANCELLED rows whose envelope matches the receipt.
    fun receiptSource(receipt: RelayEnvelope): Entry? =
        source(receipt.packet.messageId, receipt.courier)?.takeIf {
            it.role in setOf(Role.SOURCE, Role.CANCEL, Role.CANCELLED) && it.envelope.matchesReceipt(receipt)
        }

    // slot defaults to the id, so without an explicit slot deduplication is by id alone.
    fun put(id: String, role: Role, envelope: RelayEnvelope, target: String, origin: String, slot: String = id): Entry =
        transaction { store(it, id, role, envelope, target, origin, slot) }

    fun putStranger(
        role: Role,
        envelope: RelayEnvelope,
        authorization: StrangerRelayAuthorization,
        chain: StrangerRelayChain? = null,
    ): Entry = transaction {
        // Only SOURCE or CARRY message packets can be stored here, and only while strangers are
        // on; anything else throws IllegalStateException.
        check(strangersEnabled() && role in setOf(Role.SOURCE, Role.CARRY))
        val packet = envelope.packet
        check(packet.kind == NearbyPacket.Kind.MESSAGE)
        // The holder is the sender for a SOURCE. For a CARRY it is the chain's holder for this
        // envelope, falling back to the courier. The owner must be that holder.
        val holder = when {
            role == Role.SOURCE -> packet.sender
            chain != null -> chain.holder(envelope) ?: envelope.courier
            else -> envelope.courier
        }
        check(holder == owner)
        // A source's chain must not have any hops yet.
        require(role != Role.SOURCE || chain == null || chain.hops.isEmpty())
        // A SOURCE is keyed by message and courier, so the same message to the same courier
        // deduplicates. A CARRY is keyed by the envelope digest.
        store(
            now = it,
            id = envelope.digest(),
            role = role,
            envelope = envelope,
            target = if (role == Role.SOURCE) envelope.courier else packet.recipient,
            origin = packet.sender,
            slot = if (role == Role.SOURCE) "source:${packet.messageId}:${envelope.courier}" else envelope.digest(),
            authorization = authorization,
            chain = chain,
        )
    }

    // Idempotent insert. A row with the same id or slot is returned as it is when it matches;
    // otherwise a conflict throws.
    private fun store(
        now: Time,
        id: String,
        role: Role,
        envelope: RelayEnvelope,
        target: String,
        origin: String,
        slot: String,
        authorization: StrangerRelayAuthorization? = null,
        chain: StrangerRelayChain? = null,
    ): Entry {
        check(meta("enabled") == 1L) { "Courier mode disabled" }
        // The id must be 64 lowercase hex characters, and DONE can never be inserted.
        require(id.matches(Regex("[a-f0-9]{64}")) && role != Role.DONE)
        // Runs before any lookup or write, so anything it rejects leaves the table unchanged.
        envelope.current(now.wall)
        val existing = db.rawQuery("SELECT id,body FROM parcels WHERE id=? OR slot=?", arrayOf(id, slot)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        if (existing != null) {
            // A retired row with the same id or slot has no body, so this throws instead of
            // re-adding a parcel that was finished.
            val current = requireNotNull(entry(existing)) { "Relay already retired" }
            check(current.envelope.packet == envelope.packet && current.role == role) { "Relay slot conflict" }
            check(current.authorization == authorization && (authorization == null || current.envelope == envelope))
            check(current.chain == chain)
            return current
        }
        val encoded = envelope.encode()
        // Charged bytes. A CARRY without a chain, with a 1000-byte envelope and a 200-character
        // authorization, costs 1000 + 200 + 1000 = 2200. With a chain it costs 2000 + 200 +
        // chainReserve. The second envelope-sized share leaves room for the copy later kept in
        // original.
        val bytes = if (chain != null) {
            2L * encoded.size + (authorization?.stored()?.length ?: 0) + chainReserve
        } else {
            encoded.size.toLong() + (authorization?.stored()?.length ?: 0) + if (authorization != null && role == Role.CARRY) encoded.size else 0
        }
        // Row counts include DONE rows that have not expired yet, so retired parcels still count
        // against the caps.
        db.rawQuery("SELECT COUNT(*),COALESCE(SUM($chargedBytes),0),COALESCE(SUM(CASE WHEN origin=? THEN 1 ELSE 0 END),0) FROM parcels", arrayOf(origin)).use {
            it.moveToFirst()
            // The comparisons are strict, so with 256 rows allowed the 256th insert succeeds and
            // the 257th fails.
            check(it.getInt(0) < limits.rows && it.getLong(1) + bytes <= limits.bytes && it.getInt(2) < limits.perSender) {
                "Relay cache full"
            }
        }
        // The elapsed deadline is capped at one day. addExact throws if now.elapsed plus the
        // lifetime overflows.
        val lifetime = minOf(envelope.expiresAt - now.wall, 86_400_000L)
        db.insertOrThrow(
            "parcels",
            null,
            ContentValues().apply {
                put("id", id); put("role", role.name); put("origin", origin); put("slot", slot)
                put("target", target); put("expires", envelope.expiresAt); put("boot", now.boot)
                put("elapsed_end", Math.addExact(now.elapsed, lifetime)); put("body", encoded)
                if (authorization != null) put("authorization", authorization.stored())
                if (chain != null) put("chain", chain.encode())
            },
        )
        return requireNotNull(entry(id))
    }

    // Returns only parcels without an authorization, at most 32. CANCEL rows come first, then the
    // least recently attempted ones.
    fun pending(target: String): List<Entry> = transaction {
        if (meta("enabled") != 1L) return@transaction emptyList()
        db.rawQuery(
            "SELECT id FROM parcels WHERE target=? AND authorization IS NULL AND role IN ('SOURCE','CARRY','RETURN','CANCEL') ORDER BY role='CANCEL' DESC,last_attempt,rowid LIMIT 32",
            arrayOf(target),
        ).use { rows -> buildList { while (rows.moveToNext()) entry(rows.getString(0))?.let(::add) } }
    }

    // Fails if the stored row no longer matches the caller's entry. The shared attempt-sequence
    // advances only when the update hit exactly one row, so a failed attempt uses no number.
    fun recordAttempt(target: String, selected: Entry): Boolean = transaction {
        if (meta("enabled") != 1L || selected.role !in setOf(Role.SOURCE, Role.CARRY, Role.RETURN, Role.CANCEL)) return@transaction false
        val current = entry(selected.id) ?: return@transaction false
        if (current.role != selected.role || current.envelope != selected.envelope || current.authorization != null) return@transaction false
        val sequence = Math.addExact(meta("attempt-sequence"), 1)
        check(sequence > 0)
        val updated = db.update(
            "parcels",
            ContentValues().apply { put("last_attempt", sequence) },
            "id=? AND target=? AND role=? AND body IS NOT NULL",
            arrayOf(selected.id, target, selected.role.name),
        ) == 1
        if (updated) setMeta("attempt-sequence", sequence)
        updated
    }

    // Throws for a missing or retired row, because entry() returns null for those.
    fun custody(id: String) = transaction {
        check(entry(id)?.role in setOf(Role.SOURCE, Role.CANCEL, Role.CANCELLED))
        db.execSQL("UPDATE parcels SET custody=1 WHERE id=?", arrayOf(id))
    }

    fun strangerAttempt(selected: Entry): Boolean = transaction {
        if (!sameStrangerSource(selected)) return@transaction false
        val sequence = Math.addExact(meta("attempt-sequence"), 1)
        check(sequence > 0)
        db.execSQL("UPDATE parcels SET last_attempt=? WHERE id=?", arrayOf<Any>(sequence, selected.id))
        setMeta("attempt-sequence", sequence)
        true
    }

    fun strangerCustody(selected: Entry): Boolean = transaction {
        if (!sameStrangerSource(selected)) return@transaction false
        db.execSQL("UPDATE parcels SET custody=1 WHERE id=?", arrayOf(selected.id))
        true
    }

    // Confirms that the caller's entry is still the owner's authorized SOURCE, exactly as stored.
    private fun sameStrangerSource(selected: Entry): Boolean {
        if (!strangersEnabled() || selected.role != Role.SOURCE || selected.authorization == null || selected.envelope.packet.sender != owner) {
            return false
        }
        val current = entry(selected.id) ?: return false
        return current.role == Role.SOURCE && current.envelope == selected.envelope && current.authorization == selected.authorization
    }

    // Calling it again on a CANCEL row succeeds and changes nothing.
    fun requestCancellation(id: String): Entry = transaction {
        val current = requireNotNull(entry(id))
        check(current.role in setOf(Role.SOURCE, Role.CANCEL))
        db.execSQL("UPDATE parcels SET role='CANCEL' WHERE id=?", arrayOf(id))
        requireNotNull(entry(id))
    }

    fun cancellationConfirmed(id: String) = transaction {
        check(entry(id)?.role in setOf(Role.CANCEL, Role.CANCELLED))
        db.execSQL("UPDATE parcels SET role='CANCELLED' WHERE id=?", arrayOf(id))
    }

    // An unknown parcel is stored as a CARRY and retired straight away. The DONE row, with
    // internet=1, gets reported by internetCancellations, and any later store of the same id
    // fails. An existing row must share the envelope sender as its origin.
    fun cancelDeposit(envelope: RelayEnvelope) = transaction {
        check(meta("enabled") == 1L)
        envelope.current(it.wall)
        val id = envelope.digest()
        val exists = db.rawQuery("SELECT origin FROM parcels WHERE id=?", arrayOf(id)).use {
            if (it.moveToFirst()) {
                check(it.getString(0) == envelope.packet.sender)
                true
            } else {
                false
            }
        }
        if (!exists) {
            store(it, id, Role.CARRY, envelope, envelope.packet.recipient, envelope.packet.sender, id)
        }
        db.execSQL(
            "UPDATE parcels SET role='DONE',body=NULL,authorization=NULL,original=NULL,chain=NULL,delegation=NULL,chain_receipt=NULL,internet=1 WHERE id=?",
            arrayOf(id),
        )
    }

    // Requires the caller's whole Entry to equal the stored one, so any change since it was read
    // makes this return false.
    fun strangerCourierAttempt(selected: Entry): Boolean = transaction {
        if (!strangersEnabled() || selected.role !in setOf(Role.CARRY, Role.RETURN) || selected.authorization == null || entry(selected.id) != selected) {
            return@transaction false
        }
        val sequence = Math.addExact(meta("attempt-sequence"), 1)
        setMeta("attempt-sequence", sequence)
        db.execSQL("UPDATE parcels SET last_attempt=? WHERE id=?", arrayOf<Any>(sequence, selected.id))
        true
    }

    // Moves a planned chain CARRY to HANDOFF toward the next holder. The new chain must keep the
    // signature and helper cap, extend the current hops by exactly one, and name the owner as the
    // previous holder. internet must still be 0.
    fun selectChainSuccessor(selected: Entry, next: StrangerRelayChain): Entry = transaction {
        check(strangersEnabled() && selected.chain != null && selected.role == Role.CARRY && entry(selected.id) == selected)
        val planned = db.rawQuery("SELECT internet FROM parcels WHERE id=?", arrayOf(selected.id)).use {
            it.moveToFirst() && it.getInt(0) == 0
        }
        check(planned)
        val current = selected.chain!!
        check(
            next.maxHelpers == current.maxHelpers &&
                next.signature == current.signature &&
                next.hops.size == current.hops.size + 1 &&
                next.hops.dropLast(1) == current.hops,
        )
        check(next.previous(selected.envelope) == owner)
        db.execSQL(
            "UPDATE parcels SET role='HANDOFF',delegation=?,target=? WHERE id=?",
            arrayOf(next.encode(), next.holder(selected.envelope), selected.id),
        )
        requireNotNull(entry(selected.id))
    }

    fun chainAttempt(selected: Entry): Boolean = transaction {
        if (!strangersEnabled() || selected.chain == null || selected.role !in setOf(Role.SOURCE, Role.HANDOFF, Role.RETURN) || entry(selected.id) != selected) {
            return@transaction false
        }
        val sequence = Math.addExact(meta("attempt-sequence"), 1)
        setMeta("attempt-sequence", sequence)
        db.execSQL("UPDATE parcels SET last_attempt=? WHERE id=?", arrayOf<Any>(sequence, selected.id))
        true
    }

    fun chainCustody(selected: Entry): Boolean = transaction {
        if (!strangersEnabled() || selected.chain == null || entry(selected.id) != selected || selected.role !in setOf(Role.SOURCE, Role.HANDOFF)) {
            return@transaction false
        }
        db.execSQL("UPDATE parcels SET custody=1 WHERE id=?", arrayOf(selected.id))
        true
    }

    // Swaps the body for the delivered receipt and keeps the first envelope in original. The row
    // targets the previous hop in the chain. The receipt may not be larger than that envelope, so
    // the charge made by store still covers the row.
    fun chainReturning(selected: Entry, proof: StrangerChainReceipt): Boolean = transaction {
        if (!strangersEnabled() || selected.chain == null || entry(selected.id) != selected || selected.role !in setOf(Role.CARRY, Role.HANDOFF, Role.RETURN)) {
            return@transaction false
        }
        val original = selected.original ?: selected.envelope
        val receipt = proof.delivered.receipt
        receipt.current(it.wall)
        check(original.matchesReceipt(receipt) && receipt.encode().size <= original.encode().size)
        db.execSQL(
            "UPDATE parcels SET role='RETURN',body=?,original=?,chain_receipt=?,target=? WHERE id=?",
            arrayOf(receipt.encode(), original.encode(), proof.encode(), selected.chain.previous(original), selected.id),
        )
        true
    }

    // A missing or retired row is ignored. For an authorized carry, original=body has to run
    // before the body is replaced, or the first envelope would be lost.
    fun returning(id: String, receipt: RelayEnvelope) = transaction {
        receipt.current(it.wall)
        val current = entry(id) ?: return@transaction
        check(current.chain == null && current.role == Role.CARRY && current.envelope.matchesReceipt(receipt))
        val bytes = receipt.encode()
        check(bytes.size <= current.envelope.encode().size)
        if (current.authorization != null) db.execSQL("UPDATE parcels SET original=body WHERE id=?", arrayOf(id))
        db.execSQL("UPDATE parcels SET role='RETURN',target=?,body=? WHERE id=?", arrayOf(receipt.packet.recipient, bytes, id))
    }

    // An own source not yet handed to the internet path is flagged internet=1 first, so
    // internetCancellations reports its retirement.
    fun retire(id: String) = transaction {
        db.execSQL("UPDATE parcels SET internet=1 WHERE id=? AND role='SOURCE' AND internet=0", arrayOf(id))
        db.execSQL("UPDATE parcels SET role='DONE',body=NULL,authorization=NULL,original=NULL,chain=NULL,delegation=NULL,chain_receipt=NULL WHERE id=?", arrayOf(id))
    }

    // The bound "1" or "0" toggles the authorization filter. internet<2 excludes parcels already
    // marked stored. The result is capped at four.
    fun internetPending(includeStrangers: Boolean = true): List<Entry> = transaction {
        if (!enabled()) return@transaction emptyList()
        db.rawQuery(
            "SELECT id FROM parcels WHERE role='CARRY' AND internet<2 AND (? OR authorization IS NULL) ORDER BY last_attempt,rowid LIMIT 4",
            arrayOf(if (includeStrangers) "1" else "0"),
        ).use { rows -> buildList { while (rows.moveToNext()) entry(rows.getString(0))?.let(::add) } }
    }

    fun internetAttempt(selected: Entry): Boolean = transaction {
        val current = entry(selected.id)
        // && binds tighter than ||, so an authorized entry is refused only while strangers are
        // off.
        if (!enabled() || current?.role != Role.CARRY || current != selected || current.authorization != null && !strangersEnabled()) {
            return@transaction false
        }
        val sequence = Math.addExact(meta("attempt-sequence"), 1)
        setMeta("attempt-sequence", sequence)
        db.execSQL("UPDATE parcels SET internet=1,last_attempt=? WHERE id=?", arrayOf<Any>(sequence, selected.id))
        true
    }

    // internet=2 removes the parcel from internetPending. If it is retired later, it still shows
    // up in internetCancellations.
    fun internetStored(id: String) = transaction {
        db.execSQL("UPDATE parcels SET internet=2 WHERE id=? AND role='CARRY'", arrayOf(id))
    }

    // Lists up to four cancelled parcels, or DONE parcels that reached the internet path with
    // internet 1 or 2, not yet marked 3. The least recently attempted come first.
    fun internetCancellations(): List<Cancellation> = transaction {
        db.rawQuery(
            "SELECT id,expires FROM parcels WHERE internet!=3 AND (role IN ('CANCEL','CANCELLED') OR (role='DONE' AND internet IN (1,2))) ORDER BY last_attempt,rowid LIMIT 4",
            null,
        ).use { rows -> buildList { while (rows.moveToNext()) add(Cancellation(rows.getString(0), rows.getLong(1))) } }
    }

    // internet=3 keeps the row out of later internetCancellations results.
    fun internetCancelled(id: String) = transaction {
        db.execSQL("UPDATE parcels SET internet=3 WHERE id=? AND role IN ('CANCEL','CANCELLED','DONE')", arrayOf(id))
    }

    // Receipts and inbox keep separate cursors, and each reads 0 until set.
    fun internetCursor(receipts: Boolean): Long = transaction {
        meta(if (receipts) "internet-receipts" else "internet-inbox")
    }

    fun internetCursor(receipts: Boolean, value: Long) = transaction {
        require(value >= 0)
        setMeta(if (receipts) "internet-receipts" else "internet-inbox", value)
    }

    // The count includes retired rows that have not expired yet.
    fun size(): Pair<Int, Long> = transaction {
        db.rawQuery("SELECT COUNT(*),COALESCE(SUM($actualBytes),0) FROM parcels", null).use {
            it.moveToFirst()
            it.getInt(0) to it.getLong(1)
        }
    }

    fun snapshot(): Snapshot = transaction { now ->
        val own = db.rawQuery(
            "SELECT id FROM parcels WHERE origin=? AND role IN ('SOURCE','CANCEL','CANCELLED') AND body IS NOT NULL ORDER BY rowid DESC LIMIT 32",
            arrayOf(owner),
        ).use { rows -> buildList { while (rows.moveToNext()) entry(rows.getString(0))?.let(::add) } }
        val counts = db.rawQuery(
            "SELECT COALESCE(SUM($actualBytes),0),COALESCE(SUM(role IN ('CARRY','HANDOFF')),0),COALESCE(SUM(role='RETURN'),0) FROM parcels",
            null,
        ).use { it.moveToFirst(); Triple(it.getLong(0), it.getInt(1), it.getInt(2)) }
        Snapshot(meta("enabled") == 1L, now.wall, counts.first, counts.second, counts.third, own)
    }

    companion object {
        /**
         * The database name is a digest of server and owner, so each pair gets its own file. The
         * file sits in noBackupFilesDir, which Android excludes from automatic backup.
         */
        private fun file(context: Context, owner: String, server: String): File =
            File(
                context.noBackupFilesDir,
                "nearby-relay-v1/${RelayEnvelope.digest("$server|$owner".toByteArray()) }.sqlite",
            )

        fun exists(context: Context, owner: String, server: String): Boolean =
            file(context, owner, server).isFile
    }
}
