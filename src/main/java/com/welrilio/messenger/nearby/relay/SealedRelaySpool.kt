package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayClock
import com.welrilio.messenger.nearby.RelayEnvelope
import java.util.UUID
import kotlin.text.Charsets

class SealedRelaySpool(
    private val db: SealedQueueDatabase,
    val scope: Scope,
    private val trust: SealedRelayTrust,
    private val access: Access,
    private val clock: () -> RelayClock,
    private val limits: Limits = Limits(),
) : AutoCloseable {
    interface Access {
        val credentialEpoch: String
        fun <T> current(source: Source?, block: () -> T): T
    }

    enum class State { READY, RECEIPT, CANCELLED, DONE }

    init {
        require(trust.authority == scope.authority && trust.issuerPublicKey == scope.issuerPublic)
        access.current(null) { db.transaction {
            require(SealedRelayPermit.HEX.matches(access.credentialEpoch))
            db.exec("CREATE TABLE IF NOT EXISTS sealed_meta (key TEXT PRIMARY KEY,value TEXT NOT NULL)")
            db.exec("CREATE TABLE IF NOT EXISTS sealed_recipient_progress (permit TEXT PRIMARY KEY,revision TEXT NOT NULL,position INTEGER NOT NULL)")
            val existingScope = meta("scope")
            // A database stays bound to the first scope written into it.
            check(existingScope == null || existingScope == scope.key()) { "Sealed queue scope changed" }
            if (existingScope == null) put("scope", scope.key())
            db.exec("CREATE TABLE IF NOT EXISTS sealed_items (" +
                "permit TEXT PRIMARY KEY,grant_hash TEXT NOT NULL,parcel_id TEXT UNIQUE NOT NULL," +
                "source TEXT UNIQUE,original_hash TEXT,peer TEXT NOT NULL,state TEXT NOT NULL," +
                "expires INTEGER NOT NULL,boot INTEGER NOT NULL,elapsed_end INTEGER NOT NULL," +
                "body BLOB,receipt BLOB,reserved INTEGER NOT NULL,version INTEGER NOT NULL DEFAULT 0," +
                "attempt INTEGER NOT NULL DEFAULT 0)"
            )
            // The column is added only when absent, because SQLite rejects a duplicate column.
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
            listOf("sealed_custody", "sealed_controls").forEach { table ->
                if (db.query("PRAGMA table_info($table)").none { it[1] == "internet" })
                    db.exec("ALTER TABLE $table ADD COLUMN internet INTEGER NOT NULL DEFAULT 0")
            }
            db.exec("CREATE INDEX IF NOT EXISTS sealed_expiry ON sealed_items(expires)")
            db.exec("CREATE INDEX IF NOT EXISTS sealed_peer ON sealed_items(peer)")
            // A new credential epoch retires live items, disables the queue and bumps the
            // generation. It also drops credentialGeneration so the next control of any generation
            // is accepted.
            if (meta("accountEpoch") != access.credentialEpoch) {
                retire(LIVE)
                put("enabled", 0); put("generation", Math.addExact(number("generation"), 1))
                put("accountEpoch", access.credentialEpoch)
                db.exec("DELETE FROM sealed_meta WHERE key='credentialGeneration'")
            }
        } }
    }

    private fun meta(key: String) = db.query("SELECT value FROM sealed_meta WHERE key=?", listOf(key))
        .firstOrNull()?.first() as String?

    private fun number(key: String): Long = meta(key)?.toLong() ?: 0L

    private fun put(key: String, value: Any) = db.exec("INSERT OR REPLACE INTO sealed_meta(key,value) VALUES(?,?)", listOf(key, value.toString()))

    private fun retire(where: String, args: List<Any> = emptyList(), state: State = State.DONE) {
        // Permits are read before the update because clearing body and controls changes which rows
        // match LIVE.
        val affected = db.query("SELECT permit FROM sealed_items WHERE $where", args).map { it[0] }
        db.exec("UPDATE sealed_items SET state=?,body=NULL,receipt=NULL,reserved=0,version=version+1 WHERE $where", listOf(state.name) + args)
        if (affected.isNotEmpty()) db.exec(
            "DELETE FROM sealed_controls WHERE permit IN (${affected.joinToString(",") { "?" }})",
            affected
        )
        // Custody, sources and progress only survive for items that still hold a body.
        db.exec("DELETE FROM sealed_custody WHERE permit NOT IN (SELECT permit FROM sealed_items WHERE body IS NOT NULL)")
        db.exec("DELETE FROM sealed_sources WHERE permit NOT IN (SELECT permit FROM sealed_items WHERE body IS NOT NULL)")
        db.exec("DELETE FROM sealed_recipient_progress WHERE permit NOT IN (SELECT permit FROM sealed_items WHERE body IS NOT NULL AND state='READY')")
    }

    // Moves the stored clock forward; if time cannot be trusted everything live is retired and the queue is blocked.
    private fun advance(): RelayClock {
        val now = clock().apply { require(wall <= 9007199081940991L) }
        val previous = meta("wall")?.let { RelayClock(it.toLong(), number("elapsed"), number("boot")) }
        val advanced = now.after(previous)
        val step = advanced.now
        // The stored clock is untrusted if it cannot resume from the previous reading. It is also
        // untrusted if no clock was stored yet but rows already exist. Either way live items are
        // retired and the queue stays blocked until recovered.
        if (previous != null && !advanced.resume || previous == null && rows() > 0) {
            retire(LIVE); put("blocked", 1); put("enabled", 0); put("generation", Math.addExact(number("generation"), 1))
        } else if (previous != null && previous.boot != step.boot) {
            // After a reboot, each live deadline is rebased onto the new boot's elapsed counter.
            // It keeps the smaller of the wall-clock and elapsed remainders, floored at 0.
            // Example: expires 10300, wall 10000, elapsed_end 900, previous elapsed 800, new
            // elapsed 500 gives 500+min(300,100)=600.
            db.exec(
                "UPDATE sealed_items SET elapsed_end=?+MAX(0,MIN(expires-?,elapsed_end-?)),boot=? WHERE $LIVE",
                listOf(step.elapsed, step.wall, previous.elapsed, step.boot)
            )
        }
        put("wall", step.wall); put("elapsed", step.elapsed); put("boot", step.boot)
        db.exec("DELETE FROM sealed_items WHERE expires<=?", listOf(step.wall))
        db.exec("DELETE FROM sealed_recipient_progress WHERE permit NOT IN (SELECT permit FROM sealed_items WHERE body IS NOT NULL AND state='READY')")
        db.exec("DELETE FROM sealed_controls WHERE permit NOT IN (SELECT permit FROM sealed_items)")
        db.exec("DELETE FROM sealed_withdrawn WHERE expires<=?", listOf(step.wall))
        // Catches live rows still tied to another boot, or whose elapsed deadline has passed.
        retire("$LIVE AND (boot!=? OR elapsed_end<=?)", listOf(step.boot, step.elapsed))
        return step
    }

    /**
     * Every operation first checks the account epoch and advances the clock, then runs the block
     * inside a savepoint. A failing block undoes only its own writes before its exception is
     * rethrown.
     */
    private fun <T> transaction(source: Source? = null, block: (RelayClock) -> T): T =
        access.current(source) { db.transaction { check(meta("accountEpoch") == access.credentialEpoch) { "Account access incarnation changed" }; val now = advance(); db.exec("SAVEPOINT sealed_mutation"); runCatching { block(now) }.onFailure { db.exec("ROLLBACK TO sealed_mutation") }.also { db.exec("RELEASE sealed_mutation") } }.getOrThrow() }

    private fun requireEnabled() = check(number("enabled") == 1L && number("blocked") == 0L) {
        "Sealed queue disabled or clock untrusted"
    }

    /**
     * Reading status still advances the clock, so it can expire, retire or block items.
     */
    fun status(): Status = transaction { now ->
        Status(number("enabled") == 1L, number("blocked") == 1L, number("generation"), rows(),
            db.query("SELECT COALESCE(SUM(reserved),0) FROM sealed_items")[0][0].asLong())
    }

    fun setEnabled(enabled: Boolean): Unit = transaction { _ ->
        if (enabled) check(number("blocked") == 0L) { "Authenticated clock recovery required" }
        // The generation changes only on a real transition, so repeated calls are no-ops.
        if ((number("enabled") == 1L) != enabled) {
            put("generation", Math.addExact(number("generation"), 1))
            put("enabled", if (enabled) 1 else 0)
            if (!enabled) retire(LIVE)
        }
    }

    internal fun align(control: SealedCredentialVault.Control): Unit = transaction { now ->
        require(control.scope == scope.key() && control.epoch == access.credentialEpoch)
        val current = meta("credentialGeneration")?.toLong()
        // Credential generations never move backward. A different generation retires live items.
        check(current == null || control.generation >= current) { "Stale credential control" }
        if (current == null || current != control.generation) {
            retire(LIVE); put("generation", Math.addExact(number("generation"), 1))
            put("credentialGeneration", control.generation)
            // The stored wall is only raised, and the block lifted, when the control is no more
            // than 120000 behind the current wall.
            if (control.enabled && !control.clockBlocked && control.wall >= now.wall - 120000) {
                put("wall", maxOf(now.wall, control.wall)); put("blocked", 0)
            }
        }
        val enabled = control.enabled && !control.clockBlocked && number("blocked") == 0L
        put("enabled", if (enabled) 1 else 0)
        if (!enabled) retire(LIVE)
    }

    fun confirmServerTime(serverTime: Long): Unit = transaction { now ->
        check(number("enabled") == 0L && serverTime >= now.wall && serverTime < 9007199081940991L)
        put("wall", serverTime)
        put("blocked", 0)
    }

    /**
     * Withdrawn sources count as rows, so they also make a missing stored clock untrusted.
     */
    private fun rows(): Long = db.query(
        "SELECT (SELECT COUNT(*) FROM sealed_items)+(SELECT COUNT(*) FROM sealed_withdrawn)"
    )[0][0].asLong()

    companion object {
        private const val CANCEL_PENDING = "i.state='CANCELLED' AND c.cancel IS NOT NULL AND c.next IS NOT NULL AND c.sent=0"
        private const val LIVE = "(body IS NOT NULL OR permit IN (SELECT permit FROM sealed_controls))"
        private const val RETURN_PENDING = "i.source IS NULL AND i.state='RECEIPT' AND i.body IS NOT NULL AND i.receipt IS NOT NULL AND k.incoming IS NOT NULL AND COALESCE(c.returned,0)=0"

        // Only the canonical lowercase form passes, since toString must reproduce the input
        // exactly.
        private fun uuid(value: String) { require(UUID.fromString(value).toString() == value) }
        private fun digest(text: String) = RelayEnvelope.digest(text.toByteArray(Charsets.UTF_8))
        // Throws on null or a non-numeric column value.
        private fun Any?.asLong() = (this as Number).toLong()
        private const val CUSTODY_RESERVE = 9592L
    }
}
