/*
 * Drives one conversation's fresh initial preparation against the server and keeps the local
 * preparation records in step with what was sent. Every public step goes through session. That
 * call moves to the IO dispatcher, takes a single mutex, and hands the step body a Session built
 * by runSession. A step takes a Snapshot of the stored intent and core, sends a request outside
 * any database transaction, then reads again and throws if the records or authority moved in
 * between. continueRetained and adoptRetained first recover the retained request, then branch on
 * its status to install, abort, publish, adopt or wait. close sets a flag and cancels the running
 * session job, so the next check fails.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import com.welrilio.messenger.mlslab.FreshInitialPreparation
import com.welrilio.messenger.mlslab.FreshInstallRequest
import com.welrilio.messenger.mlslab.FreshPreparationRecords
import com.welrilio.messenger.mlslab.FreshTerminalEnvelope
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * True only for an HTTP 409 with error code fresh_readiness_pending that neither asks for
 * authentication nor is blocked. adoptRetained uses this to turn a failed adoption call into a
 * Waiting result instead of an error.
 */
fun TransportException.isFreshReadinessPending(): Boolean {
    return httpStatus == 409 &&
        errorCode == "fresh_readiness_pending" &&
        !authenticationRequired &&
        !blocked
}

/**
 * Runs the fresh initial preparation steps of one conversation, one session at a time.
 */
class BrowserFreshPreparationClient(
    context: Context,
    internal val config: NetworkConfig,
    internal val owner: String,
    internal val browserOrigin: String,
    internal val database: MessageDatabase,
    internal val identity: DeviceIdentity,
    internal val credentials: DeviceCredentialStore,
) : AutoCloseable {
    /**
     * runSession compares this by identity with the database's context and throws
     * fresh_account_changed if they differ.
     */
    internal val app = context.applicationContext
    /**
     * Serializes sessions of this client; runSession also registers the session job in active, so
     * close can reach the one running step.
     */
    private val lock = Mutex()
    /**
     * Set by close and read by checkOpen, which throws fresh_initial_closed once it is true.
     */
    internal val closed = AtomicBoolean(false)
    internal val active = AtomicReference<Job?>(null)

    /**
     * Both values go through BrowserDeviceRoster when the client is built, with the results
     * discarded, so any exception those calls raise stops construction.
     */
    init {
        BrowserDeviceRoster.uuid(owner)
        BrowserDeviceRoster.server(browserOrigin)
    }

    /**
     * The order matters: switch to IO, then take the lock, then open a coroutineScope. That scope
     * gives runSession a Job of its own, which it registers in active and which close cancels.
     */
    private suspend fun <T> session(
        conversation: String,
        body: suspend Session.() -> T,
    ): T = withContext(Dispatchers.IO) {
        lock.withLock {
            coroutineScope {
                runSession(conversation, body)
            }
        }
    }

    /**
     * discover, retainBegin and readIntent run the Session member of the same name under the same
     * lock and checks.
     */
    suspend fun discover(conversation: String): FreshInitialPreparation.Discovery =
        session(conversation) { this.discover(conversation) }

    suspend fun retainBegin(conversation: String): FreshInitialPreparation.Intent =
        session(conversation) { this.retainBegin(conversation) }

    suspend fun readIntent(conversation: String): FreshInitialPreparation.Intent? =
        session(conversation) { this.readIntent() }

    /**
     * BEGIN sends the intent's stored request wire, while recoverRetained sends RECOVER with a
     * body derived through recoveryWire.
     */
    suspend fun beginRetained(conversation: String): FreshInitialPreparation.Result =
        execute(conversation, begin = true)

    suspend fun recoverRetained(conversation: String): FreshInitialPreparation.Result =
        execute(conversation, begin = false)

    private suspend fun execute(
        conversation: String,
        begin: Boolean,
    ): FreshInitialPreparation.Result = session(conversation) { execute(this, begin) }

    /**
     * Takes a required snapshot, sends the request, then re-reads the record and compares it
     * inside a single current call. Only after that does it derive the result metadata and pin the
     * record with the result's normalized core. Because the comparison and pinCore share one
     * withPreparation call, nothing can change the record between the check and the write.
     */
    private fun execute(
        session: Session,
        begin: Boolean,
    ): FreshInitialPreparation.Result = with(session) {
        val snapshot = snapshot(required = true)
        val intent = checkNotNull(snapshot.intent)
        val operation = if (begin) {
            HttpMessageTransport.FreshInitialOperation.BEGIN
        } else {
            HttpMessageTransport.FreshInitialOperation.RECOVER
        }
        val body = if (begin) intent.requestWire else intent.recoveryWire()
        val response = request(operation, body)
        current { current, records ->
            unchanged(snapshot, decode(current.metadata, records.read(conversation)))
            val result = FreshInitialPreparation.metadata(
                response,
                begin,
                current.metadata,
                intent,
                System.currentTimeMillis(),
            )
            FreshInitialPreparation.sameCore(snapshot.core, result.core)
            val record = intent.record.toByteArray(Charsets.UTF_8)
            val core = result.core.normalizedJson()
                .toByteArray(Charsets.UTF_8)
            // Both byte copies are zeroed in finally, so they are cleared even when pinCore
            // throws.
            try {
                records.pinCore(conversation, record, core)
            } finally {
                record.fill(0)
                core.fill(0)
            }
            result
        }
    }

    suspend fun prepareOrdinaryRetained(conversation: String): FreshInitialPreparation.Preparation =
        session(conversation) { this.prepareOrdinaryRetained() }

    /** Recovers the retained preparation and carries it on to a published proposal, or finishes a stored terminal. */
    suspend fun continueRetained(conversation: String): Completion =
        session(conversation) {
            // Recovery runs first: the stored intent is re-sent with RECOVER, and the returned
            // status picks the branch. check after each outbound step throws if the client closed,
            // was cancelled, or account access changed.
            val result = execute(this, begin = false)
            check()
            when (result.status) {
                "adopted" -> Completion.Installed(
                    BrowserFreshTerminalReceipt.installRetained(
                        app,
                        config,
                        owner,
                        browserOrigin,
                        database,
                        identity,
                        credentials,
                        conversation,
                        accessEpoch,
                    ),
                ).also { check() }
                "aborted" -> Completion.Aborted(
                    BrowserFreshAbortReceipt.recoverRetained(
                        app,
                        config,
                        owner,
                        browserOrigin,
                        database,
                        identity,
                        credentials,
                        conversation,
                        accessEpoch,
                    ),
                ).also { check() }
                "preparing", "ready" -> {
                    // The snapshot taken before the PREPARATION request is compared with one taken
                    // after it, so a record change during the network call aborts the step.
                    val snapshot = snapshot(required = true)
                    val intent = checkNotNull(snapshot.intent)
                    val core = checkNotNull(snapshot.core)
                    val response = request(
                        HttpMessageTransport.FreshInitialOperation.PREPARATION,
                        result.key(),
                    )
                    val refreshed = snapshot(required = true)
                    unchanged(snapshot, refreshed)
                    val state = FreshInitialPreparation.continuation(
                        response,
                        refreshed.authority,
                        intent,
                        core,
                        System.currentTimeMillis(),
                    )
                    // A recovered ready status must stay ready with the same proposal digest,
                    // while a recovered preparing status may come back either way. For example,
                    // recovered ready with digest A and a continuation ready with digest B throws
                    // fresh_initial_changed.
                    if (
                        result.status == "ready" && (
                            state.status != "ready" ||
                                state.proposalDigest != result.proposalDigest
                            )
                    ) {
                        throw IllegalStateException("fresh_initial_changed")
                    }
                    val preparation = state.preparation
                    val canonical = preparation.core.normalizedJson()
                    // Only the device named in target.leaderDeviceId of the canonical core may
                    // continue; any other owner throws fresh_wrong_leader.
                    if (JSONObject(canonical)
                            .getJSONObject("target")
                            .getString("leaderDeviceId") != owner
                    ) {
                        throw IllegalStateException("fresh_wrong_leader")
                    }
                    check()
                    val coordinator = coordinator
                    // A ready continuation resumes with the offer, proposal digest and welcome
                    // bytes. Any other status prepares this device as leader from the packages.
                    // Either way the secret byte arrays are zeroed in finally.
                    when (state.status) {
                        "ready" -> {
                            val welcome = checkNotNull(state.welcome())
                            try {
                                coordinator.resumeInitialReady(
                                    canonical,
                                    preparation.capabilities,
                                    checkNotNull(state.offer),
                                    checkNotNull(state.proposalDigest),
                                    welcome,
                                )
                            } finally {
                                welcome.fill(0)
                            }
                        }
                        else -> {
                            val packages = preparation.packages()
                            try {
                                coordinator.prepareInitialLeader(
                                    canonical,
                                    preparation.capabilities,
                                    packages,
                                )
                            } finally {
                                packages.values.forEach { it.fill(0) }
                            }
                        }
                    }
                    check()
                    // The string publishRetained returns becomes the Published digest. The
                    // trailing check means a result is returned only while the client is still
                    // open and access is unchanged.
                    val proposal = coordinator.publishRetained(
                        canonical,
                        preparation.capabilities,
                        http,
                    )
                    Completion.Published(proposal).also { check() }
                }
                else -> throw IllegalStateException("fresh_initial_changed")
            }
        }

    /** Resumes a ready preparation and requests its adoption; answers Waiting while readiness is still pending. */
    suspend fun adoptRetained(conversation: String): Completion =
        session(conversation) {
            val result = execute(this, begin = false)
            check()
            // Unlike continueRetained, a preparing status is not carried on here; only adopted,
            // aborted and ready are accepted, and anything else throws
            // fresh_initial_ready_required.
            when (result.status) {
                "adopted" -> Completion.Installed(
                    BrowserFreshTerminalReceipt.installRetained(
                        app,
                        config,
                        owner,
                        browserOrigin,
                        database,
                        identity,
                        credentials,
                        conversation,
                        accessEpoch,
                    ),
                ).also { check() }
                "aborted" -> Completion.Aborted(
                    BrowserFreshAbortReceipt.recoverRetained(
                        app,
                        config,
                        owner,
                        browserOrigin,
                        database,
                        identity,
                        credentials,
                        conversation,
                        accessEpoch,
                    ),
                ).also { check() }
                "ready" -> {
                    val snapshot = snapshot(required = true)
                    val intent = checkNotNull(snapshot.intent)
                    val core = checkNotNull(snapshot.core)
                    val response = request(
                        HttpMessageTransport.FreshInitialOperation.PREPARATION,
                        result.key(),
                    )
                    val refreshed = snapshot(required = true)
                    unchanged(snapshot, refreshed)
                    val state = FreshInitialPreparation.continuation(
                        response,
                        refreshed.authority,
                        intent,
                        core,
                        System.currentTimeMillis(),
                    )
                    // Stricter than continueRetained: the continuation itself must be ready and
                    // carry the recovered proposal digest.
                    if (
                        state.status != "ready" ||
                        state.proposalDigest != result.proposalDigest
                    ) {
                        throw IllegalStateException("fresh_initial_changed")
                    }
                    val preparation = state.preparation
                    val canonical = preparation.core.normalizedJson()
                    if (JSONObject(canonical)
                            .getJSONObject("target")
                            .getString("leaderDeviceId") != owner
                    ) {
                        throw IllegalStateException("fresh_wrong_leader")
                    }
                    val welcome = checkNotNull(state.welcome())
                    try {
                        coordinator.resumeInitialReady(
                            canonical,
                            preparation.capabilities,
                            checkNotNull(state.offer),
                            checkNotNull(state.proposalDigest),
                            welcome,
                        )
                    } finally {
                        welcome.fill(0)
                    }
                    // After resuming the ready state locally, the install request is captured from
                    // the store structure as it stands now.
                    val server = BrowserDeviceRoster.server(config.serverUrl)
                    val coordinator = coordinator
                    val structure = store.read()
                    val captured = coordinator.captureInstallRequest(
                        owner,
                        server,
                        structure,
                        conversation,
                    )
                    val captures = JSONObject(captured.body())
                    val recovery = JSONObject(result.key())
                    val identityKeys = listOf(
                        "conversationId",
                        "proposalId",
                        "proposalCounter",
                        "coreDigest",
                        "proposalDigest",
                    )
                    // The captured body and the recovery key must each have exactly five fields,
                    // and those five must match one for one. For example, a differing
                    // proposalCounter, or a sixth field in either object, throws
                    // fresh_initial_changed.
                    if (
                        captures.length() != 5 ||
                        recovery.length() != 5 ||
                        identityKeys.any {
                            captures.getString(it) != recovery.getString(it)
                        }
                    ) {
                        throw IllegalStateException("fresh_initial_changed")
                    }
                    check()
                    // These are the same transaction guards Session.request applies, repeated
                    // because adoption goes through freshAdoptionRequest rather than request.
                    check(!database.writableDatabase.inTransaction()) {
                        "fresh_network_inside_transaction"
                    }
                    store.freshCoordinatorStore()
                        .freshPreparation(store.read()) { check() }
                        .requireOutsideTransaction()
                    // On a transport error the session is re-checked and the credential reloaded
                    // before the error is judged, and any error other than readiness-pending is
                    // rethrown. For pending, the records and captured request are confirmed
                    // unchanged and the earlier response is run through continuation again. Its
                    // result is discarded, so only a throw from it counts, and the step then
                    // answers Waiting with the recovered proposal digest.
                    val adoption = try {
                        http.freshAdoptionRequest(captured)
                    } catch (error: TransportException) {
                        check()
                        reloadCredential()
                        if (!error.isFreshReadinessPending()) throw error
                        confirmAdoption(refreshed, captured, server, conversation)
                        FreshInitialPreparation.continuation(
                            response,
                            refreshed.authority,
                            intent,
                            core,
                            System.currentTimeMillis(),
                        )
                        // return@session leaves the session body early, skipping the install path
                        // below.
                        return@session Completion.Waiting(checkNotNull(result.proposalDigest))
                    }
                    // A successful adoption is still confirmed against the records before its
                    // envelope is parsed. The envelope digest is then passed on to
                    // installRetained.
                    confirmAdoption(refreshed, captured, server, conversation)
                    val envelope = FreshTerminalEnvelope.parse(adoption, captured)
                    check()
                    Completion.Installed(
                        BrowserFreshTerminalReceipt.installRetained(
                            app,
                            config,
                            owner,
                            browserOrigin,
                            database,
                            identity,
                            credentials,
                            conversation,
                            accessEpoch,
                            envelope.digest,
                        ),
                    ).also { check() }
                }
                else -> throw IllegalStateException("fresh_initial_ready_required")
            }
        }

    /** Fails unless the records and the captured install request still match after the adoption call. */
    private fun Session.confirmAdoption(
        before: Snapshot,
        captured: FreshInstallRequest,
        server: String,
        conversation: String,
    ) {
        // check runs first and the credential is reloaded before anything is compared. The records
        // are then compared with the pre-request snapshot, and the install request is captured
        // again from a fresh store read; it must match the first capture by sameOperation.
        check()
        reloadCredential()
        unchanged(before, snapshot(required = true))
        val coordinator = coordinator
        val reloaded = store.read()
        if (!captured.sameOperation(
                coordinator.captureInstallRequest(owner, server, reloaded, conversation),
            )
        ) {
            throw IllegalStateException("fresh_initial_changed")
        }
        check()
    }

    /**
     * The outcome of a continue or adopt step: a published proposal digest, an install certificate
     * digest, an abort release receipt, or Waiting with the proposal digest while the server's
     * readiness is pending.
     */
    sealed class Completion {
        class Published(val proposalDigest: String) : Completion()
        class Installed(val certificateDigest: String) : Completion()
        class Aborted(val releaseReceipt: String) : Completion()
        class Waiting(val proposalDigest: String) : Completion()
    }

    /**
     * The flag is set before the job is cancelled, so a session that gets past the cancellation
     * still fails its next checkOpen.
     */
    override fun close() {
        closed.set(true)
        active.get()?.cancel()
    }

    /**
     * One Session is built per runSession call and shares its store, authority, coordinator and
     * transport with all of one step's work. check re-runs the access checks for this call's lease
     * and coroutine context. reloadCredential throws account_access_changed if the stored secret
     * is gone or differs from the one the session started with.
     */
    internal inner class Session(
        val conversation: String,
        val store: AndroidBrowserLinkStore,
        val authority: BrowserFreshCurrentAuthority,
        val coordinator: FreshAndroidCoordinator,
        val http: HttpMessageTransport,
        val accessEpoch: String,
        val check: () -> Unit,
        val reloadCredential: () -> Unit,
    ) {
        /**
         * Runs action inside authority.withPreparation, over records opened from that
         * preparation's journal. check runs before, inside after the action, and after the call
         * returns. The !! throws if freshPreparation yields null.
         */
        fun <T> current(
            action: (BrowserFreshCurrentAuthority.PreparationMetadata, FreshPreparationRecords) -> T,
        ): T {
            check()
            val value = authority.withPreparation(conversation) { current ->
                val records = store.freshCoordinatorStore()
                    .freshPreparation(current.journal()) { check() }!!
                val result = action(current, records)
                check()
                result
            }
            check()
            return value
        }

        /**
         * With required set, a missing entry throws fresh_initial_intent_missing. Otherwise a
         * missing entry yields a Snapshot whose intent and core are null.
         */
        fun snapshot(required: Boolean = false): Snapshot = current { current, records ->
            val entry = records.read(conversation)
            if (required && entry == null) {
                throw IllegalStateException("fresh_initial_intent_missing")
            }
            decode(current.metadata, entry)
        }

        /**
         * Intent and core bytes are decoded as UTF-8 and zeroed right after. A core is validated
         * through FreshInitialPreparation.core against the intent, so a stored core without an
         * intent fails checkNotNull. The Snapshot keeps the raw core string, not the validated
         * value.
         */
        fun decode(
            current: FreshInitialPreparation.Authority,
            entry: FreshPreparationRecords.Entry?,
        ): Snapshot {
            val intent = entry?.intent()?.let { bytes ->
                try {
                    FreshInitialPreparation.intent(
                        String(bytes, Charsets.UTF_8),
                        current,
                        System.currentTimeMillis(),
                    )
                } finally {
                    bytes.fill(0)
                }
            }
            val core = entry?.core()?.let { bytes ->
                try {
                    String(bytes, Charsets.UTF_8)
                } finally {
                    bytes.fill(0)
                }
            }
            if (core != null) {
                FreshInitialPreparation.core(core, current, checkNotNull(intent), System.currentTimeMillis())
            }
            return Snapshot(current, intent, core)
        }

        /**
         * Guards every preparation request: check, refuse inside a database transaction, and
         * require the records to be outside one. After the call, check again and reload the
         * credential, so a close or credential change during the call throws before the response
         * is used.
         */
        fun request(action: HttpMessageTransport.FreshInitialOperation, body: String): String {
            check()
            if (database.writableDatabase.inTransaction()) {
                throw IllegalStateException("fresh_network_inside_transaction")
            }
            store.freshCoordinatorStore()
                .freshPreparation(store.read()) { check() }
                .requireOutsideTransaction()
            val response = http.freshInitialRequest(
                BrowserDeviceRoster.server(config.serverUrl),
                action,
                body,
            )
            check()
            reloadCredential()
            return response
        }

        /**
         * Authorities are compared through unchanged with the current time. Intents are compared
         * by their record string and cores by string equality; null on both sides counts as equal,
         * and null on one side only throws fresh_initial_record_changed.
         */
        fun unchanged(before: Snapshot, after: Snapshot) {
            before.authority.unchanged(after.authority, System.currentTimeMillis())
            if (before.intent?.record != after.intent?.record || before.core != after.core) {
                throw IllegalStateException("fresh_initial_record_changed")
            }
        }
    }

    internal class Snapshot(
        val authority: FreshInitialPreparation.Authority,
        val intent: FreshInitialPreparation.Intent?,
        val core: String?,
    )
}
