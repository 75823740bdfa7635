/*
 * Keeps relay enrollment key pairs and the tokens issued for them in SQL tables, with each private
 * key bundle sealed by the box and bound to its row's fields. Every public call goes through
 * transaction, which checks the account epoch, advances and stores a clock anchor, retires expired
 * or unresumable operations and purges rows past retention before running the work under a
 * savepoint. An operation moves from PENDING (keys generated, request built) to READY (tokens
 * accepted) to RETIRED (secret wiped). Tickets carry a generation that enabling, disabling, an
 * epoch change or a clock reset bumps, which invalidates every older ticket. Ready batch tokens
 * are reserved one per source and lent with their keys through callbacks, while refill leases
 * drive background top-ups of identity and batch enrollments.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayClock
import com.welrilio.messenger.nearby.RelayEnvelope
import java.security.KeyPair
import java.util.UUID

/**
 * Encrypted local store of relay enrollment keys and tokens.
 *
 * Every operation runs in a database transaction that first advances a stored
 * clock anchor; decrypted key material is wiped after each use.
 */
class SealedCredentialVault(
    private val db: SealedQueueDatabase,
    val scope: SealedRelaySpool.Scope,
    private val box: SealedSecretBox,
    private val access: Access,
    private val clock: () -> RelayClock,
) : AutoCloseable {
    /** Runs vault work under the current account and exposes its credential epoch. */
    interface Access {
        /**
         * Wraps both construction and every transaction, and receives the route, or null for
         * identity and vault-wide work.
         */
        fun <T> current(route: Route?, block: () -> T): T

        /**
         * Must match SealedRelayPermit.HEX and is compared with the stored accountEpoch on every
         * transaction.
         */
        val credentialEpoch: String
    }

    /** A handle to one enrollment operation in this vault. */
    data class Ticket internal constructor(
        val operation: String,
        val generation: Long,
        internal val scope: String,
    )

    /** Unreserved ready tokens for one route and their earliest expiry. */
    data class Capacity(val remaining: Int, val expires: Long?)

    /** A live enrollment and whether its tokens are ready. */
    data class Enrollment(val ticket: Ticket, val ready: Boolean, val count: Int)

    /** A lease for one background refill pass. */
    data class RefillLease internal constructor(internal val token: String, internal val generation: Long)

    /**
     * Verifies identity certificates and permits against the scope's authority and issuer key; the
     * vault passes its current wall time to each check.
     */
    private val trust = SealedRelayTrust(scope.authority, scope.issuerPublic)

    /**
     * Runs directly under db.transaction rather than transaction(), so construction neither
     * advances the clock anchor nor requires an earlier accountEpoch.
     */
    init {
        access.current(null) {
            db.transaction {
                require(SealedRelayPermit.HEX.matches(access.credentialEpoch))
                db.exec(
                    "CREATE TABLE IF NOT EXISTS sealed_keys_meta (" +
                        "key TEXT PRIMARY KEY,value BLOB NOT NULL)",
                )
                db.exec(
                    "CREATE TABLE IF NOT EXISTS sealed_keys_ops (" +
                        "operation TEXT PRIMARY KEY,kind TEXT NOT NULL,route TEXT,created INTEGER NOT NULL," +
                        "generation INTEGER NOT NULL,count INTEGER NOT NULL,state TEXT NOT NULL," +
                        "secret BLOB,expires INTEGER NOT NULL,boot INTEGER NOT NULL," +
                        "elapsed_end INTEGER NOT NULL,retain_until INTEGER NOT NULL," +
                        "revoked INTEGER NOT NULL DEFAULT 0)",
                )
                db.exec(
                    "CREATE TABLE IF NOT EXISTS sealed_keys_tokens (" +
                        "operation TEXT NOT NULL,slot INTEGER NOT NULL,token TEXT NOT NULL," +
                        "credential TEXT UNIQUE NOT NULL,source TEXT UNIQUE,original_hash TEXT," +
                        "PRIMARY KEY(operation,slot))",
                )
                db.exec("CREATE INDEX IF NOT EXISTS sealed_keys_expiry ON sealed_keys_ops(retain_until)")
                db.exec(
                    "CREATE TABLE IF NOT EXISTS sealed_keys_refill (" +
                        "route TEXT PRIMARY KEY,chat TEXT UNIQUE NOT NULL,value BLOB NOT NULL," +
                        "generation INTEGER NOT NULL)",
                )
                // A stored scope binds the database to one scope for its lifetime; opening it with
                // another scope throws.
                val boundScope = meta("scope") as String?
                if (boundScope != null) check(boundScope == scope.key()) { "Sealed key scope changed" }
                if (boundScope == null) {
                    // A first binding is allowed only on empty operation and token tables, so rows
                    // sealed under an unknown scope are never adopted.
                    check(count() == 0L && db.query("SELECT 1 FROM sealed_keys_tokens LIMIT 1").isEmpty())
                    box.initialize()
                    put("scope", scope.key())
                    // The check value seals the binding as both its binding and its content, so
                    // verifyBox can open it and compare the result with a fresh binding.
                    put("check", box.seal(checkBinding(), checkBinding()))
                } else {
                    // Confirms the box still opens the stored check value before any other work.
                    verifyBox()
                }
                // On a first open the stored epoch is absent, so this branch also runs then and
                // sets up the disabled, unanchored starting state.
                if (meta("accountEpoch") != access.credentialEpoch) {
                    // A different account epoch invalidates every stored credential.
                    retire("state!='RETIRED'")
                    put("enabled", 0)
                    put("anchored", 0)
                    clearRefill()
                    put("generation", Math.addExact(number("generation"), 1L))
                    put("accountEpoch", access.credentialEpoch)
                }
            }
        }
    }

    /**
     * Reads counters only; the transaction wrapper still advances the clock and may retire expired
     * rows first.
     */
    fun status(): Status =
        transaction {
            Status(
                enabled = number("enabled") == 1L,
                clockBlocked = number("blocked") == 1L,
                operations = count(),
                revocations = asLong(
                    db.query("SELECT COUNT(*) FROM sealed_keys_ops WHERE state='RETIRED' AND revoked=0")[0][0],
                ),
                generation = number("generation"),
            )
        }

    /**
     * revocations counts RETIRED rows whose revocation has not been confirmed by confirmRevoked.
     */
    data class Status(
        val enabled: Boolean,
        val clockBlocked: Boolean,
        val operations: Long,
        val revocations: Long,
        val generation: Long,
    )

    /** Current scope, epoch, generation and enable state. */
    internal fun control(): Control =
        transaction {
            /**
             * enabled here requires an anchored clock as well, which is stricter than the Status
             * flag.
             */
            Control(
                scope = scope.key(),
                epoch = access.credentialEpoch,
                generation = number("generation"),
                enabled = number("enabled") == 1L && number("anchored") == 1L,
                clockBlocked = number("blocked") == 1L,
                wall = it.wall,
            )
        }

    /** Enable for the given generation, anchoring the clock at the given server time. */
    internal fun enableAt(
        generation: Long,
        time: Long,
    ) {
        // The caller must pass the generation it read from control(); a bump made in between fails
        // this call.
        transaction {
            // The server time may trail the local anchor by at most 120_000. With wall 1,000,000,
            // a time of 880,000 passes and 879,999 fails.
            check(
                number("generation") == generation &&
                    number("enabled") == 0L &&
                    time > 0L &&
                    time >= it.wall - 120_000 &&
                    time < MAX_TIME,
            )
            verifyBox()
            // The anchor never moves backwards: time 950,000 against wall 1,000,000 keeps
            // 1,000,000.
            put("wall", maxOf(time, it.wall))
            put("anchored", 1)
            put("blocked", 0)
            // Bumping the generation makes every ticket issued before enabling stale.
            put("generation", Math.addExact(generation, 1L))
            put("enabled", 1)
        }
    }

    /** While disabled, move the clock anchor to the given server time and clear a clock block. */
    fun confirmServerTime(time: Long) {
        // Requires the vault to be disabled and accepts only times at or after the current anchor;
        // it unblocks and anchors the clock but leaves the vault disabled.
        transaction {
            check(number("enabled") == 0L && time >= it.wall && time < MAX_TIME)
            put("wall", time)
            put("anchored", 1)
            put("blocked", 0)
        }
    }

    /**
     * Enabling changes state only when the vault is currently disabled, while disabling always
     * bumps the generation, retires every live operation and clears refill state, even if the
     * vault was already disabled.
     */
    fun setEnabled(value: Boolean) {
        transaction {
            if (value) {
                // A clock block from advance can be lifted only through confirmServerTime or
                // enableAt.
                check(number("blocked") == 0L && number("anchored") == 1L)
                verifyBox()
            }
            if (!value || (number("enabled") == 1L) != value) {
                put("generation", Math.addExact(number("generation"), 1L))
                put("enabled", if (value) 1 else 0)
                if (!value) {
                    retire("state!='RETIRED'")
                    clearRefill()
                }
            }
        }
    }

    /** Unreserved ready tokens for the route and their earliest expiry. */
    fun capacity(route: Route): Capacity =
        transaction(route) {
            enabled()
            // Only unreserved tokens (source IS NULL) of READY operations on this route count;
            // with none, expires is null.
            val expires =
                db.query(
                    "SELECT o.expires FROM sealed_keys_tokens t " +
                        "JOIN sealed_keys_ops o ON o.operation=t.operation " +
                        "WHERE o.route=? AND o.state='READY' AND t.source IS NULL",
                    listOf(route.key()),
                ).map { asLong(it[0]) }
            Capacity(expires.size, expires.minOrNull())
        }

    /** Non-retired enrollments for the route, or identity enrollments when the route is null. */
    fun enrollments(route: Route? = null): List<Enrollment> =
        transaction(route) {
            enabled()
            // A null route selects identity enrollments, whose route column is stored as NULL.
            val clause = if (route == null) "route IS NULL" else "route=?"
            return@transaction db.query(
                "SELECT operation FROM sealed_keys_ops WHERE state!='RETIRED' AND $clause ORDER BY created,rowid",
                if (route == null) emptyList() else listOf(route.key()),
            ).map {
                val operation = it[0] as String
                val record = requireNotNull(record(operation))
                // Validates each row against the current generation; a stale row makes the whole
                // listing throw.
                current(record.ticket(), route, if (route == null) "IDENTITY" else "BATCH")
                Enrollment(record.ticket(), record.state == "READY", record.count)
            }
        }

    /** The operation already reserved for the source, or the oldest ready one with a free slot. */
    internal fun availableTicket(
        route: Route,
        source: SealedRelaySpool.Source,
    ): Ticket? =
        transaction(route) {
            enabled()
            require(route.contains(source))
            // An existing reservation takes priority so a source keeps using the operation that
            // already holds its slot.
            val fixed =
                db.query("SELECT operation FROM sealed_keys_tokens WHERE source=?", listOf(source.key()))
                    .firstOrNull()?.get(0) as String?
            val operation =
                fixed ?: db.query(
                    "SELECT o.operation FROM sealed_keys_ops o " +
                        "JOIN sealed_keys_tokens t ON t.operation=o.operation " +
                        "WHERE o.route=? AND o.state='READY' AND t.source IS NULL " +
                        "ORDER BY o.created,o.rowid,t.slot LIMIT 1",
                    listOf(route.key()),
                ).firstOrNull()?.get(0) as String? ?: return@transaction null
            val record = requireNotNull(record(operation))
            val ticket = record.ticket()
            check(current(ticket, route, "BATCH").state == "READY")
            ticket
        }

    /** Start an identity enrollment. */
    fun beginIdentity(operation: String): Ticket = begin(operation, null, 1)

    /** Start a batch enrollment of count permits for the route. */
    fun beginBatch(
        operation: String,
        route: Route,
        count: Int,
    ): Ticket = begin(operation, route, count)

    /**
     * Public entry for both kinds; the work happens inside one transaction in beginLocked.
     */
    private fun begin(
        operation: String,
        route: Route?,
        count: Int,
    ): Ticket =
        transaction(route) {
            beginLocked(operation, route, count, it)
        }

    /**
     * Idempotent per operation id: repeating a call with the same kind, route and count returns
     * the existing ticket, while any difference throws.
     */
    private fun beginLocked(
        operation: String,
        route: Route?,
        count: Int,
        clock: RelayClock,
    ): Ticket {
        uuid(operation)
        // Batches hold 1 to 8 permits; identity enrollments always pass 1.
        require(count in 1..8)
        enabled()
        verifyBox()
        val kind = if (route == null) "IDENTITY" else "BATCH"
        record(operation)?.let { existing ->
            if (existing.kind != kind ||
                existing.route != route?.key() ||
                existing.count != count
            ) {
                throw IllegalStateException("Check failed.")
            }
            current(existing.ticket(), route, kind)
            return existing.ticket()
        }
        // The cap of 64 counts every row still retained, including RETIRED ones awaiting purge.
        if (count() >= 64L) {
            throw IllegalStateException("Sealed credential storage full")
        }
        // At most two live identity enrollments.
        check(
            route != null ||
                asLong(
                    db.query(
                        "SELECT COUNT(*) FROM sealed_keys_ops WHERE kind='IDENTITY' AND state!='RETIRED'",
                    )[0][0],
                ) < 2L,
        )
        // Built before the key material so its binding() can seal the bundle; the ticket is
        // derived from the same fields.
        val fresh =
            Record(
                operation,
                kind,
                route?.key(),
                clock.wall,
                number("generation"),
                count,
                "PENDING",
                null,
            )
        val generated = ArrayList<KeyPair>()
        val bundle =
            try {
                // An identity gets one key pair; a batch gets two per permit, laid out as source
                // key then receipt key, so permit i uses indexes 2i and 2i+1.
                repeat(if (route == null) 1 else count * 2) { generated += SealedKeyBundle.fresh() }
                val proofs =
                    if (route == null) {
                        listOf(
                            SealedCredentialEnrollment.identity(
                                scope.authority,
                                scope.owner,
                                operation,
                                clock.wall,
                                generated.single(),
                            ).signature,
                        )
                    } else {
                        SealedCredentialEnrollment.batch(
                            scope.authority,
                            scope.owner,
                            operation,
                            clock.wall,
                            route.chat,
                            route.context,
                            generated.chunked(2).map { it[0] to it[1] },
                        ).keys.flatMap { listOf(it.sourceProof, it.receiptProof) }
                    }
                SealedKeyBundle(generated, proofs).encode()
            } finally {
                // Private keys are destroyed whether encoding succeeded or failed; only the sealed
                // bundle keeps them.
                generated.destroyKeys()
            }
        // The plaintext encoding is zeroed right after sealing.
        val secret = try { box.seal(fresh.binding(), bundle) } finally { bundle.fill(0) }
        // A pending row expires LIFE after creation by wall time, and by elapsed time within the
        // same boot. It is kept until 2×LIFE+120_000 past creation so a retired row can still be
        // reported for revocation.
        db.exec(
            "INSERT INTO sealed_keys_ops(operation,kind,route,created,generation,count,state," +
                "secret,expires,boot,elapsed_end,retain_until) VALUES(?,?,?,?,?,?,'PENDING',?,?,?,?,?)",
            listOf(
                operation,
                kind,
                route?.key(),
                clock.wall,
                fresh.generation,
                count,
                secret,
                clock.wall + LIFE,
                clock.boot,
                Math.addExact(clock.elapsed, LIFE),
                clock.wall + LIFE * 2 + 120_000,
            ),
        )
        return fresh.ticket()
    }

    /** A refill lease, or null while disabled or before the next refill is due. */
    fun claimRefill(): RefillLease? =
        transaction {
            // Refill runs only while enabled, unblocked and anchored; otherwise no lease is
            // issued.
            if (number("enabled") != 1L || number("blocked") != 0L || number("anchored") != 1L) {
                return@transaction null
            }
            // refillNext is compared only within the same boot, since elapsed values from another
            // boot are not comparable. clearRefill stores boot -1, which lets the next claim
            // through.
            if (number("refillBoot") == it.boot && it.elapsed < number("refillNext")) return@transaction null
            // A new lease replaces the stored token, so any lease held earlier fails refillCurrent
            // from then on.
            RefillLease(
                UUID.randomUUID().toString(),
                number("generation"),
            ).also { lease ->
            put("refillLease", lease.token)
            put("refillBoot", it.boot)
            // The lease window also serves as the earliest next claim, unless finishRefill
            // shortens it.
            put("refillNext", Math.addExact(it.elapsed, REFILL_LEASE))
            }
        }

    /**
     * Shared guard for lease-bound calls: the vault must be enabled and both the generation and
     * the token must still match.
     */
    private fun refillCurrent(lease: RefillLease) {
        enabled()
        check(
            lease.generation == number("generation") &&
                lease.token == meta("refillLease"),
        ) { "Sealed refill lease changed" }
    }

    /**
     * Lets a refill worker confirm its lease is still current without touching any state.
     */
    fun checkRefill(lease: RefillLease) = transaction { refillCurrent(lease) }

    /**
     * A stale or replaced lease is ignored silently rather than throwing.
     */
    fun finishRefill(
        lease: RefillLease,
        success: Boolean,
    ) {
        transaction {
            if (lease.generation != number("generation") || lease.token != meta("refillLease")) return@transaction
            // Failures accumulate up to 6 and reset on success.
            val failures = if (success) 0 else minOf(6, number("refillFailures").toInt() + 1)
            // The backoff doubles from 30,000 and is capped at REFILL_LEASE: failures 1..5 give
            // 30,000, 60,000, 120,000, 240,000, 480,000, and 6 is capped at 600,000. Success waits
            // REFILL_PAUSE.
            val pause = if (success) REFILL_PAUSE else minOf(REFILL_LEASE, 30_000L shl (failures - 1))
            put("refillFailures", failures)
            put("refillNext", Math.addExact(it.elapsed, pause))
            put("refillBoot", it.boot)
            put("refillLease", "")
        }
    }

    /** Remember the route for refills and start a batch if it runs low. */
    fun prepareRoute(route: Route): Ticket? =
        transaction(route) {
            enabled()
            val key = route.key()
            // Keyed by a digest of the chat alone; because chat is UNIQUE, INSERT OR REPLACE drops
            // an older row for the same chat with a different context or revision.
            val chatKey = digest("chat\n${route.chat}")
            val existing =
                db.query("SELECT 1 FROM sealed_keys_refill WHERE chat=?", listOf(chatKey)).isNotEmpty()
            // At most 64 remembered routes, but a chat already present may always be updated.
            check(existing || asLong(db.query("SELECT COUNT(*) FROM sealed_keys_refill")[0][0]) < 64L)
            val generation = number("generation")
            // The exact route fields are stored sealed under a binding that includes the route key
            // and generation; nextRefillRoute rebuilds the route from them.
            val exact = "${route.chat}\n${route.context}\n${route.revision}".toByteArray()
            val secret = try {
                box.seal(refillBinding(key, generation), exact)
            } finally {
                exact.fill(0)
            }
            db.exec(
                "INSERT OR REPLACE INTO sealed_keys_refill(route,chat,value,generation) VALUES(?,?,?,?)",
                listOf(key, chatKey, secret, generation),
            )
            // Preparing a route also tops up its batch right away when it runs low.
            refillBatchLocked(route, it)
        }

    /** Return the next refillable route after this exact lease's stored cursor. */
    fun nextRefillRoute(lease: RefillLease): Route? =
        transaction {
            refillCurrent(lease)
            // The cursor starts as empty or the empty string, and every route key sorts after the
            // empty string.
            val previous = meta("refillCursor") as? String
            // Walks routes in key order and wraps to the first after the last; with a single row,
            // each call returns that same route.
            val row =
                db.query(
                    "SELECT route,value,generation FROM sealed_keys_refill WHERE route>? ORDER BY route LIMIT 1",
                    listOf(previous ?: ""),
                ).firstOrNull()
                    ?: db.query("SELECT route,value,generation FROM sealed_keys_refill ORDER BY route LIMIT 1")
                        .firstOrNull()
                    ?: return@transaction null
            val key = row[0] as String
            // The cursor write is rolled back with the savepoint if any check below throws.
            put("refillCursor", key)
            // A row sealed under another generation cannot be opened with this lease's binding, so
            // it throws instead.
            if (asLong(row[2]) != lease.generation) throw IllegalStateException("Check failed.")
            val binding = refillBinding(key, lease.generation)
            val exact = box.open(binding, row[1] as ByteArray)
            try {
                val fields = String(exact).split('\n')
                if (fields.size != 3) throw IllegalStateException("Check failed.")
                // The Route constructor checks the fields again, and the rebuilt key must match
                // the row key.
                Route(fields[0], fields[1], fields[2].toLong()).also {
                    if (it.key() != key) throw IllegalStateException("Check failed.")
                }
            } finally {
                exact.fill(0)
            }
        }

    /** A pending identity enrollment, or a new one when none stays valid past the refill horizon. */
    fun refillHelper(lease: RefillLease): Ticket? =
        transaction { now ->
            refillCurrent(lease)
            // Covers both PENDING and READY identity operations, oldest first.
            val rows =
                db.query(
                    "SELECT operation,state,expires FROM sealed_keys_ops " +
                        "WHERE kind='IDENTITY' AND state!='RETIRED' ORDER BY created,rowid",
                )
            // An unfinished identity enrollment is resumed before any new one is considered.
            rows.firstOrNull { it[1] == "PENDING" }?.let {
                return@transaction requireNotNull(record(it[0] as String)).ticket()
            }
            // One identity still valid beyond the horizon is enough; no new enrollment is started.
            if (rows.any { asLong(it[2]) > now.wall + REFILL_HORIZON }) return@transaction null
            // Mirrors the two-identity limit in beginLocked so the helper returns null instead of
            // throwing.
            if (rows.size < 2) {
                beginLocked(UUID.randomUUID().toString(), null, 1, now)
            } else {
                null
            }
        }

    /** Refill a prepared route's batch under the lease. */
    fun refillBatch(lease: RefillLease, route: Route): Ticket? =
        transaction(route) {
            refillCurrent(lease)
            // Only routes stored by prepareRoute under the lease's generation may be refilled.
            check(
                db.query(
                    "SELECT 1 FROM sealed_keys_refill WHERE route=? AND generation=?",
                    listOf(route.key(), lease.generation),
                ).isNotEmpty(),
            )
            refillBatchLocked(route, it)
        }

    /**
     * Returns a pending batch to resume, null when the route is healthy, or a newly begun batch.
     */
    private fun refillBatchLocked(route: Route, clock: RelayClock): Ticket? {
        enabled()
        db.query(
            "SELECT operation FROM sealed_keys_ops WHERE kind='BATCH' AND route=? " +
                "AND state='PENDING' ORDER BY created,rowid LIMIT 1",
            listOf(route.key()),
        ).firstOrNull()?.let {
            return requireNotNull(record(it[0] as String)).ticket()
        }
        // Healthy tokens are unreserved tokens of READY operations still valid past now plus
        // REFILL_HORIZON.
        val healthy =
            asLong(
                db.query(
                    "SELECT COUNT(*) FROM sealed_keys_tokens t " +
                        "JOIN sealed_keys_ops o ON o.operation=t.operation " +
                        "WHERE o.route=? AND o.state='READY' AND o.expires>? AND t.source IS NULL",
                    listOf(route.key(), clock.wall + REFILL_HORIZON),
                )[0][0],
            ).toInt()
        // More than two healthy tokens means no refill is needed.
        if (healthy > 2) return null
        // The new batch brings the total back to 8: with 2 healthy tokens it asks for 6, with 0 it
        // asks for 8.
        return beginLocked(UUID.randomUUID().toString(), route, 8 - healthy, clock)
    }

    /**
     * Rebuilds the request from the sealed bundle each time, so it can be fetched again for a
     * pending or ready operation.
     */
    fun identityRequest(t: Ticket): SealedCredentialEnrollment.IdentityRequest =
        transaction {
            val record = current(t, null, "IDENTITY")
            bundle(record) { identityRequest(record, it) }
        }

    /**
     * The route must match the one the operation was started with, or current() throws.
     */
    fun batchRequest(
        t: Ticket,
        route: Route,
    ): SealedCredentialEnrollment.BatchRequest =
        transaction(route) {
            val record = current(t, route, "BATCH")
            bundle(record) { batchRequest(record, route, it) }
        }

    /**
     * Reads the single key pair and proof; the private key never leaves the bundle.
     */
    private fun identityRequest(
        record: Record,
        bundle: SealedKeyBundle,
    ): SealedCredentialEnrollment.IdentityRequest {
        check(bundle.keys.size == 1)
        return SealedCredentialEnrollment.IdentityRequest(
            record.operation,
            record.created,
            SealedKeyBundle.public(bundle.keys.single()),
            bundle.proofs.single(),
        )
    }

    private fun batchRequest(
        record: Record,
        route: Route,
        bundle: SealedKeyBundle,
    ): SealedCredentialEnrollment.BatchRequest {
        // The bundle must hold exactly two keys per permit, in the order beginLocked generated
        // them.
        check(bundle.keys.size == record.count * 2)
        return SealedCredentialEnrollment.BatchRequest(
            record.operation,
            record.created,
            route.chat,
            route.context,
            bundle.keys.chunked(2).mapIndexed { index, pair ->
                SealedCredentialEnrollment.PermitKey(
                    SealedKeyBundle.public(pair[0]),
                    SealedKeyBundle.public(pair[1]),
                    bundle.proofs[index * 2],
                    bundle.proofs[index * 2 + 1],
                )
            },
        )
    }

    /**
     * The token must verify at the current wall time and carry this operation's public key.
     */
    fun acceptIdentity(
        t: Ticket,
        token: String,
    ) {
        transaction {
            val record = current(t, null, "IDENTITY")
            val accepted = trust.identity(token, it.wall)
            bundle(record) { require(accepted.publicKey == identityRequest(record, it).publicKey) }
            // The token may be issued up to 120_000 before the operation was created, no earlier.
            require(accepted.issued >= record.created - 120_000)
            finish(record, listOf(token to accepted.id), accepted.expires, it)
        }
    }

    /**
     * Tokens are matched to permit keys by position, so their order fixes the slot each token
     * occupies.
     */
    fun acceptBatch(
        t: Ticket,
        route: Route,
        tokens: List<String>,
    ) {
        transaction(route) {
            val record = current(t, route, "BATCH")
            require(tokens.size == record.count)
            val accepted = tokens.map { token -> trust.permit(token, it.wall) }
            // Duplicate permit ids are rejected, which also protects the UNIQUE credential column.
            require(accepted.map { it.id }.toSet().size == record.count)
            bundle(record) { bundle ->
                batchRequest(record, route, bundle).keys.zip(accepted).forEach { (request, permit) ->
                    require(
                        request.sourceKey == permit.sourceKey &&
                            request.receiptKey == permit.receiptKey &&
                            permit.issued >= record.created - 120_000,
                    )
                }
            }
            // The operation expires at the earliest permit expiry, so one short-lived permit
            // shortens the whole batch.
            finish(record, tokens.zip(accepted.map { it.id }), accepted.minOf { permit -> permit.expires }, it)
        }
    }

    /**
     * Idempotent for READY rows: a repeated acceptance must carry the same tokens in the same slot
     * order and then changes nothing.
     */
    private fun finish(
        record: Record,
        tokens: List<Pair<String, String>>,
        expires: Long,
        clock: RelayClock,
    ) {
        if (record.state == "READY") {
            check(tokens.map { it.first } == storedTokens(record.operation)) { "Check failed." }
            return
        }
        check(record.state == "PENDING")
        // The slot number is the list index, matching the key pair index used by batchRequest and
        // withPermit.
        tokens.forEachIndexed { index, value ->
            db.exec(
                "INSERT INTO sealed_keys_tokens(operation,slot,token,credential) VALUES(?,?,?,?)",
                listOf(record.operation, index, value.first, value.second),
            )
        }
        // The elapsed deadline keeps the same distance as the wall expiry: wall 1,000, expires
        // 5,000 and elapsed 200 give elapsed_end 4,200. Retention is only ever extended.
        db.exec(
            "UPDATE sealed_keys_ops SET state='READY',expires=?,boot=?,elapsed_end=?,retain_until=MAX(retain_until,?) WHERE operation=?",
            listOf(
                expires,
                clock.boot,
                Math.addExact(clock.elapsed, expires - clock.wall),
                expires + LIFE + 120_000,
                record.operation,
            ),
        )
    }

    /**
     * Ordered by slot so the list index equals the slot number.
     */
    private fun storedTokens(operation: String): List<String> =
        db.query("SELECT token FROM sealed_keys_tokens WHERE operation=? ORDER BY slot", listOf(operation))
            .map { it[0] as String }

    /**
     * Re-verifies the stored certificate and its key match before handing it out.
     */
    fun identity(t: Ticket): String =
        transaction {
            val record = current(t, null, "IDENTITY")
            check(record.state == "READY")
            val token = storedTokens(record.operation).single()
            val accepted = trust.identity(token, it.wall)
            bundle(record) { require(SealedKeyBundle.public(it.keys.single()) == accepted.publicKey) }
            token
        }

    /**
     * Maps a presented certificate back to the local ticket that holds it, or null when no READY
     * identity stores its id.
     */
    fun identityTicket(certificate: String): Ticket? =
        transaction {
            enabled()
            val accepted = trust.identity(certificate, it.wall)
            val row =
                db.query(
                    "SELECT o.operation,t.token FROM sealed_keys_ops o " +
                        "JOIN sealed_keys_tokens t ON o.operation=t.operation " +
                        "WHERE o.kind='IDENTITY' AND o.state='READY' AND t.credential=?",
                    listOf(accepted.id),
                ).singleOrNull() ?: return@transaction null
            val record = requireNotNull(record(row[0] as String))
            val verified = current(record.ticket(), null, "IDENTITY")
            // The stored token must parse to exactly the same accepted certificate, not just share
            // its id.
            require(trust.identity(row[1] as String, it.wall) == accepted) {
                "Different temporary certificate"
            }
            bundle(verified) { require(SealedKeyBundle.public(it.keys.single()) == accepted.publicKey) }
            verified.ticket()
        }

    /** Lends the identity token and a signer that only works during the call. */
    internal fun <T> withIdentity(
        t: Ticket,
        block: (certificate: String, wall: Long, sign: (ByteArray) -> String) -> T,
    ): T =
        transaction {
            // Whatever block returns is passed through; a failure inside it rolls back only this
            // call's savepoint.
            val record = current(t, null, "IDENTITY")
            check(record.state == "READY")
            val certificate = storedTokens(record.operation).single()
            val accepted = trust.identity(certificate, it.wall)
            bundle(record) { bundle ->
                require(SealedKeyBundle.public(bundle.keys.single()) == accepted.publicKey)
                // Once the call ends, normally or by throwing, the signer throws if called again,
                // since the bundle holding the key has been closed by then.
                var active = true
                try {
                    block(certificate, it.wall) { message ->
                        check(active)
                        // Messages of 1 to 4,096 bytes are accepted.
                        require(message.size in 1..4_096)
                        StrangerRelayPermit.sign(bundle.keys.single().private, message)
                    }
                } finally {
                    active = false
                }
            }
        }

    /**
     * Signs one body with the identity key without exposing the certificate or the signer.
     */
    internal fun signIdentity(
        t: Ticket,
        body: ByteArray,
    ): String = withIdentity(t) { _, _, sign -> sign(body) }

    /** Sign a cancellation with the key of the source's reserved permit. */
    internal fun cancellation(
        source: SealedRelaySpool.Source,
        parcel: SealedRelayParcel,
    ): SealedControl.Cancel =
        transaction {
            enabled()
            // The parcel's permit must verify now and must equal the permit stored for this
            // source's reservation.
            val permit = trust.verify(parcel, it.wall)
            // single() throws when the source holds no reservation.
            val row = db.query(
                "SELECT operation,slot,token FROM sealed_keys_tokens WHERE source=?",
                listOf(source.key()),
            ).single()
            val operation = requireNotNull(record(row[0] as String))
            // The route is rebuilt from the source, so the reserving operation must be for the
            // same chat, context and revision.
            current(operation.ticket(), Route(source.chat, source.context, source.revision), "BATCH")
            check(operation.state == "READY")
            require(trust.permit(row[2] as String, it.wall) == permit)
            bundle(operation) { bundle ->
                val key = bundle.keys[asLong(row[1]).toInt() * 2]
                require(SealedKeyBundle.public(key) == permit.sourceKey)
                SealedControl.Cancel.create(parcel.permit, parcel.id(), trust, it.wall) { message ->
                    StrangerRelayPermit.sign(key.private, message)
                }
            }
        }

    /** Assign a free slot to the source, or return the one it already holds. */
    fun reserve(
        t: Ticket,
        route: Route,
        source: SealedRelaySpool.Source,
        originalHash: String,
    ): Reservation =
        transaction(route) {
            // The source must belong to the route, and the hash must match SealedRelayPermit.HEX.
            require(route.contains(source) && SealedRelayPermit.HEX.matches(originalHash))
            val record = current(t, route, "BATCH")
            check(record.state == "READY")
            // source is UNIQUE in the token table, so each source holds at most one slot across
            // all operations.
            val existing =
                db.query(
                    "SELECT operation,slot,original_hash FROM sealed_keys_tokens WHERE source=?",
                    listOf(source.key()),
                ).firstOrNull()
            val index =
                if (existing != null) {
                    // Repeating a call for the same ticket and hash returns the same slot; a
                    // different operation or hash fails.
                    check(existing[0] == t.operation && existing[2] == originalHash)
                    asLong(existing[1]).toInt()
                } else {
                    // Takes the lowest free slot; a full operation throws
                    // IllegalArgumentException.
                    val free =
                        db.query(
                            "SELECT slot FROM sealed_keys_tokens WHERE operation=? AND source IS NULL ORDER BY slot LIMIT 1",
                            listOf(t.operation),
                        ).firstOrNull() ?: throw IllegalArgumentException("Required value was null.")
                    val slot = asLong(free[0]).toInt()
                    db.exec(
                        "UPDATE sealed_keys_tokens SET source=?,original_hash=? WHERE operation=? AND slot=?",
                        listOf(source.key(), originalHash, t.operation, slot),
                    )
                    slot
                }
            // The token must still verify; if it does not, the new reservation rolls back with the
            // savepoint.
            trust.permit(storedTokens(t.operation)[index], it.wall)
            Reservation(t, index, source.key(), originalHash)
        }

    /** Look up the source's existing reservation. */
    internal fun reservation(
        route: Route,
        source: SealedRelaySpool.Source,
        originalHash: String,
    ): Reservation =
        transaction(route) {
            require(route.contains(source) && SealedRelayPermit.HEX.matches(originalHash))
            // Finds the reservation across all operations by source; the operation need not be
            // known beforehand.
            val row =
                db.query(
                    "SELECT operation,slot,original_hash,token FROM sealed_keys_tokens WHERE source=?",
                    listOf(source.key()),
                ).singleOrNull() ?: throw IllegalArgumentException("Required value was null.")
            // A reservation made for another original hash is refused.
            check(row[2] == originalHash)
            val record = requireNotNull(record(row[0] as String))
            val ticket = record.ticket()
            check(current(ticket, route, "BATCH").state == "READY")
            trust.permit(row[3] as String, it.wall)
            Reservation(ticket, asLong(row[1]).toInt(), source.key(), originalHash)
        }

    /** Lends the reserved token and its source and receipt key pairs for the call. */
    internal fun <T> withPermit(
        reservation: Reservation,
        route: Route,
        source: SealedRelaySpool.Source,
        originalHash: String,
        block: (permit: String, sourceKey: KeyPair, receiptKey: KeyPair) -> T,
    ): T =
        withReservation(reservation, route, source, originalHash) { token ->
            val record = current(reservation.ticket, route, "BATCH")
            // The decoded permit must name the same source and receipt public keys as the slot's
            // key pairs.
            val permit = SealedRelayPermit.decode(token).permit
            bundle(record) { bundle ->
                val sourceKey = bundle.keys[reservation.index * 2]
                val receiptKey = bundle.keys[reservation.index * 2 + 1]
                require(
                    permit.sourceKey == SealedKeyBundle.public(sourceKey) &&
                        permit.receiptKey == SealedKeyBundle.public(receiptKey),
                )
                block(token, sourceKey, receiptKey)
            }
        }

    /** Lends the reserved token after checking the slot still belongs to the source. */
    internal fun <T> withReservation(
        reservation: Reservation,
        route: Route,
        source: SealedRelaySpool.Source,
        originalHash: String,
        block: (permit: String) -> T,
    ): T =
        transaction(route) {
            // The caller's source and hash must equal those stored in the Reservation before the
            // row is read.
            require(
                route.contains(source) &&
                    source.key() == reservation.source &&
                    originalHash == reservation.originalHash,
            )
            val record = current(reservation.ticket, route, "BATCH")
            check(record.state == "READY")
            val row =
                db.query(
                    "SELECT token,source,original_hash FROM sealed_keys_tokens WHERE operation=? AND slot=?",
                    listOf(record.operation, reservation.index),
                ).single()
            // The row must still belong to the same source and hash.
            check(row[1] == reservation.source && row[2] == originalHash)
            val token = row[0] as String
            trust.permit(token, it.wall)
            block(token)
        }

    /** Retire the operation's credentials. */
    fun cancel(t: Ticket) {
        transaction {
            // Cancels without requiring the vault to be enabled and without checking the current
            // generation; the ticket only has to match the stored row.
            check(t.scope == scope.key())
            val record = requireNotNull(record(t.operation))
            check(record.ticket() == t)
            // The row stays RETIRED until purged, so it is listed by revocations.
            retire("operation=?", listOf(t.operation))
        }
    }

    /** Up to 64 retired operations not yet confirmed as revoked. */
    fun revocations(): List<String> =
        transaction {
            // Oldest retired operations are listed first.
            db.query(
                "SELECT operation FROM sealed_keys_ops WHERE state='RETIRED' AND revoked=0 ORDER BY created LIMIT 64",
            ).map { it[0] as String }
        }

    /**
     * The operation id must be a canonical UUID and already RETIRED.
     */
    fun confirmRevoked(operation: String) {
        transaction {
            uuid(operation)
            check(record(operation)?.state == "RETIRED")
            db.exec("UPDATE sealed_keys_ops SET revoked=1 WHERE operation=?", listOf(operation))
        }
    }

    /**
     * Identifies one reserved slot: the ticket, the slot index, the source key and the original
     * hash it was reserved with.
     */
    data class Reservation internal constructor(
        val ticket: Ticket,
        val index: Int,
        val source: String,
        val originalHash: String,
    )

    /**
     * Snapshot used by enableAt's callers: the generation to pass back and the current anchored
     * wall time.
     */
    data class Control(
        val scope: String,
        val epoch: String,
        val generation: Long,
        val enabled: Boolean,
        val clockBlocked: Boolean,
        val wall: Long,
    )

    /**
     * A row of sealed_keys_ops; secret is null once the row is retired.
     */
    private data class Record(
        val operation: String,
        val kind: String,
        val route: String?,
        val created: Long,
        val generation: Long,
        val count: Int,
        val state: String,
        val secret: ByteArray?,
    )

    /**
     * Returns null when no row exists for the operation.
     */
    private fun record(operation: String): Record? =
        db.query(
            "SELECT operation,kind,route,created,generation,count,state,secret FROM sealed_keys_ops WHERE operation=?",
            listOf(operation),
        ).firstOrNull()?.let {
            Record(
                it[0] as String,
                it[1] as String,
                it[2] as String?,
                asLong(it[3]),
                asLong(it[4]),
                asLong(it[5]).toInt(),
                it[6] as String,
                it[7] as ByteArray?,
            )
        }

    /**
     * The sealed bundle is bound to every identity field of the row, so the secret opens only with
     * the same scope, operation, kind, route, creation time, generation and count.
     */
    private fun Record.binding(): ByteArray =
        listOf(
            "shumim-sealed-local-keys-v2",
            scope.key(),
            operation,
            kind,
            route ?: "helper",
            created,
            generation,
            count,
        ).joinToString("\n").toByteArray()

    /**
     * Tickets embed the row's generation, so a generation bump makes every earlier ticket fail
     * current().
     */
    private fun Record.ticket() = Ticket(operation, generation, scope.key())

    /**
     * Central ticket check: enabled vault, this scope, current generation, and a live row of the
     * expected kind and route.
     */
    private fun current(
        ticket: Ticket,
        route: Route?,
        kind: String,
    ): Record {
        enabled()
        check(ticket.scope == scope.key() && ticket.generation == number("generation"))
        val record = requireNotNull(record(ticket.operation))
        check(
            record.ticket() == ticket &&
                record.kind == kind &&
                record.route == route?.key() &&
                record.state != "RETIRED",
        )
        return record
    }

    /**
     * Opens the sealed bundle, runs block, then closes the bundle and zeroes the plaintext, even
     * when block throws.
     */
    private fun <T> bundle(
        record: Record,
        block: (SealedKeyBundle) -> T,
    ): T {
        // Retired rows have a null secret and fail here.
        val secret = requireNotNull(record.secret)
        val exact = box.open(record.binding(), secret)
        return try {
            SealedKeyBundle.decode(exact).use(block)
        } finally {
            exact.fill(0)
        }
    }

    /**
     * A private key's destroy may throw if unsupported; each failure is ignored so the other keys
     * are still attempted.
     */
    private fun Collection<KeyPair>.destroyKeys() {
        forEach { pair -> runCatching { pair.private.destroy() } }
    }

    /**
     * All three flags must be set; advance clears them together when the clock cannot resume.
     */
    private fun enabled() {
        check(number("enabled") == 1L && number("blocked") == 0L && number("anchored") == 1L)
    }

    /**
     * Fails when the box can no longer open the check value stored at first binding.
     */
    private fun verifyBox() {
        val exact = checkBinding()
        val proof = box.open(exact, requireNotNull(meta("check")) as ByteArray)
        try {
            check(proof.contentEquals(exact))
        } finally {
            proof.fill(0)
        }
    }

    /**
     * Depends only on the scope, so it stays the same across epochs and generations.
     */
    private fun checkBinding(): ByteArray = "shumim-sealed-vault-check-v2\n${scope.key()}".toByteArray()

    /**
     * Includes the epoch and generation, so refill rows from an earlier epoch or generation cannot
     * be opened.
     */
    private fun refillBinding(
        route: String,
        generation: Long,
    ): ByteArray =
        (
            "shumim-sealed-refill-v2\n${scope.key()}\n${access.credentialEpoch}\n" +
                "$generation\n$route"
        ).toByteArray()

    /**
     * Runs first in every transaction, before any state is checked.
     */
    private fun advance(): RelayClock {
        val now = clock()
        require(now.wall < MAX_TIME)
        // The stored anchor is absent on a fresh vault; meta values come back as strings and are
        // parsed here.
        val previous = (meta("wall") as String?)?.let { RelayClock(it.toLong(), number("elapsed"), number("boot")) }
        val instant = now.after(previous)
        require(instant.now.wall < MAX_TIME)
        // The no-anchor case only triggers when operations exist without an anchor.
        if ((previous != null && !instant.resume) || (previous == null && count() > 0)) {
            // A clock that cannot resume from the stored anchor retires everything and
            // blocks the vault until server time is confirmed.
            retire("state!='RETIRED'")
            put("blocked", 1)
            put("enabled", 0)
            put("anchored", 0)
            clearRefill()
            put("generation", Math.addExact(number("generation"), 1L))
        } else if (previous != null && previous.boot != instant.now.boot) {
            // After a reboot, each live row's elapsed deadline is rebased onto the new boot using
            // the smaller of its wall time left and its elapsed time left, never below zero. With
            // previous elapsed 1,000, elapsed_end 6,000, 3,000 of wall time left and new elapsed
            // 200, the new elapsed_end is 3,200.
            db.exec(
                "UPDATE sealed_keys_ops SET elapsed_end=?+MAX(0,MIN(expires-?,elapsed_end-?)),boot=? WHERE state!='RETIRED'",
                listOf(instant.now.elapsed, instant.now.wall, previous.elapsed, instant.now.boot),
            )
        }
        // The new anchor is stored even when everything was just retired.
        put("wall", instant.now.wall)
        put("elapsed", instant.now.elapsed)
        put("boot", instant.now.boot)
        // Runs after the rebase, so the boot mismatch clause does not retire rows that were just
        // moved to the new boot.
        retire(
            "state!='RETIRED' AND (expires<=? OR boot!=? OR elapsed_end<=?)",
            listOf(instant.now.wall, instant.now.boot, instant.now.elapsed),
        )
        // Drop operations whose retention window has passed, tokens first.
        db.exec(
            "DELETE FROM sealed_keys_tokens WHERE operation IN " +
                "(SELECT operation FROM sealed_keys_ops WHERE retain_until<=?)",
            listOf(instant.now.wall),
        )
        // Runs only after the token delete, so no token rows are left whose operation row is gone.
        db.exec("DELETE FROM sealed_keys_ops WHERE retain_until<=?", listOf(instant.now.wall))
        return instant.now
    }

    /**
     * Every public method except close and the constructor runs through here, so each pays the
     * clock advance and the epoch check.
     */
    private fun <T> transaction(
        route: Route? = null,
        block: (RelayClock) -> T,
    ): T =
        access.current(route) {
            // The clock advance commits even when the block fails; only the savepoint rolls back.
            db.transaction {
                // An account change since construction stops every call until a new vault is
                // opened.
                check(meta("accountEpoch") == access.credentialEpoch) { "Account access incarnation changed" }
                val now = advance()
                // The savepoint separates the block's writes from the clock bookkeeping done
                // above.
                db.exec("SAVEPOINT sealed_mutation")
                val result = runCatching { block(now) }
                if (result.isFailure) {
                    db.exec("ROLLBACK TO sealed_mutation")
                }
                db.exec("RELEASE sealed_mutation")
                // Returning the Result lets db.transaction finish normally; the failure is
                // rethrown only afterwards.
                result
            }.getOrThrow()
        }

    /**
     * Wipes the sealed secret and marks matching rows RETIRED; their token rows remain until
     * retention expires.
     */
    private fun retire(
        where: String,
        args: List<Any?> = emptyList(),
    ) {
        db.exec("UPDATE sealed_keys_ops SET secret=NULL,state='RETIRED' WHERE $where", args)
    }

    /**
     * Removes all remembered routes and resets the lease, cursor, backoff and boot marker.
     */
    private fun clearRefill() {
        db.exec("DELETE FROM sealed_keys_refill")
        put("refillCursor", "")
        put("refillLease", "")
        put("refillNext", 0)
        put("refillBoot", -1)
        put("refillFailures", 0)
    }

    /**
     * Counts every operation row, whatever its state.
     */
    private fun count() = asLong(db.query("SELECT COUNT(*) FROM sealed_keys_ops")[0][0])

    /**
     * Returns a String for values written from numbers or strings and a ByteArray for sealed
     * values.
     */
    private fun meta(key: String): Any? =
        db.query("SELECT value FROM sealed_keys_meta WHERE key=?", listOf(key)).firstOrNull()?.first()

    /**
     * Absent keys read as 0, which is the starting disabled, unanchored, unblocked state.
     */
    private fun number(key: String): Long = (meta(key) as String?)?.toLong() ?: 0L

    /**
     * Non-byte values are stored as their string form, which number() parses back.
     */
    private fun put(
        key: String,
        value: Any,
    ) {
        db.exec(
            "INSERT OR REPLACE INTO sealed_keys_meta(key,value) VALUES(?,?)",
            listOf(key, if (value is ByteArray) value else value.toString()),
        )
    }

    /**
     * Chat and context must be canonical UUIDs and the revision must not be negative.
     */
    data class Route(
        val chat: String,
        val context: String,
        val revision: Long,
    ) {
        init {
            uuid(chat)
            uuid(context)
            require(revision >= 0)
        }

        /**
         * The digest of all three fields keys the route in every table.
         */
        fun key() = digest("$chat\n$context\n$revision")

        /**
         * A source belongs to the route only when chat, context and revision all match.
         */
        fun contains(source: SealedRelaySpool.Source) =
            chat == source.chat && context == source.context && revision == source.revision
    }

    /**
     * Closes the database; the box is not closed here.
     */
    override fun close() = db.close()

    companion object {
        // Pending operations expire LIFE after creation; retention adds a second LIFE.
        private const val LIFE = 86_400_000L
        // Tokens expiring within this horizon count as neither healthy batch supply nor a valid
        // identity.
        const val REFILL_HORIZON = 1_800_000L
        // Also the maximum pause between refill claims and the cap on failure backoff.
        const val REFILL_LEASE = 600_000L
        // Pause after a successful refill pass.
        const val REFILL_PAUSE = 300_000L
        // Upper bound for every wall time read or accepted.
        private const val MAX_TIME = 9_007_198_909_140_991L

        // Accepts only the canonical lowercase hyphenated form that UUID.toString produces;
        // uppercase or otherwise non-canonical input is rejected.
        private fun uuid(value: String) {
            require(UUID.fromString(value).toString() == value)
        }

        // Query results may return integers of any width, so they are widened through Number.
        private fun asLong(value: Any?): Long = (value as Number).toLong()

        // Hashes the UTF-8 bytes with RelayEnvelope.digest to produce route and chat keys.
        private fun digest(value: String) = RelayEnvelope.digest(value.toByteArray())
    }
}
