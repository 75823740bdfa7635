/*
 * Publishes a signed capability for the account's primary device to the server and accepts the
 * server's acknowledgement only if it matches what was signed. publishCurrent runs under a mutex
 * on the IO dispatcher and holds a credential lease for the whole call. It stages a signed body
 * through prepareCapability inside a database transaction, sends it with HttpMessageTransport,
 * then runs prepareCapability again with the staged body to confirm nothing moved. checkAccess
 * runs between steps and throws on cancellation, closure, a stale lease or a changed stored
 * identity. The pending field carries the signed body across calls.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

internal class BrowserFreshCapabilityClient(
    context: Context,
    private val config: NetworkConfig,
    private val owner: String,
    private val browserOrigin: String,
    private val database: MessageDatabase,
    private val identity: DeviceIdentity,
    private val credentials: DeviceCredentialStore
) : AutoCloseable {
    private val app = context.applicationContext
    private val lock = Mutex()
    /**
     * Atomic so that close() can set it without taking the mutex; publishCurrent and checkAccess
     * read it at each checkpoint.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Read and written only inside lock.withLock in publishCurrent, so calls never overlap on it.
     */
    private var pending: Pending? = null

    init {
        BrowserDeviceRoster.uuid(owner)
        BrowserDeviceRoster.server(browserOrigin)
    }

    suspend fun publishCurrent(): String = withContext(Dispatchers.IO) {
        lock.withLock {
            coroutineContext.ensureActive()
            check(!closed.get()) { "fresh_capability_closed" }
            // If either helper derives a different value from config.serverUrl than the roster
            // does, the publish stops with fresh_origin_changed.
            val server = BrowserDeviceRoster.server(config.serverUrl)
            check(
                browserAccountServer(config.serverUrl, "com.welrilio.messenger.acceptance") == server &&
                    encryptionServerIdentity(config.serverUrl, "com.welrilio.messenger.acceptance") == server
            ) { "fresh_origin_changed" }
            // Reference equality: the database must be bound to the same application context that
            // was captured at construction.
            check(database.applicationContext === app) { "fresh_account_changed" }
            // The watch callback is empty, so the lease is only polled through isCurrent in
            // checkAccess; closing the lease ends the watch on every exit path.
            credentials.watchCurrent(owner) {}.use { lease ->
                val credential = credentials.load(owner)
                    ?: error("account_access_unavailable")
                // This hash of the secret is passed as tokenHash when the link store is opened.
                val hash = BrowserDeviceRoster.hash(
                    credential.secret.toByteArray(Charsets.UTF_8)
                )
                val staged = prepareCapability(
                    server,
                    hash,
                    lease,
                    coroutineContext,
                    pending
                )
                // Stored before the request so that a retry after a failed or unanswered send
                // reuses this signed body instead of signing a new one. It is cleared once the ack
                // is accepted.
                pending = staged
                // The transport gets its authorization header from this lambda, which first
                // repeats the access checks and refuses to run while a database transaction is
                // open.
                val wire = HttpMessageTransport(config) {
                    checkAccess(lease, coroutineContext)
                    check(!database.writableDatabase.inTransaction()) {
                        "fresh_network_inside_transaction"
                    }
                    credential.authorizationHeader
                }.freshCapabilityRequest(server, staged.wire)
                // The secret is compared again after the response, so a credential that rotated
                // during the request rejects the ack.
                checkAccess(lease, coroutineContext)
                check(credentials.load(owner)?.secret == credential.secret) {
                    "account_access_changed"
                }
                // The result is discarded; the call only rechecks the staged body against the
                // current journal, lease epoch and digest, and verifies its signature again.
                prepareCapability(
                    server,
                    hash,
                    lease,
                    coroutineContext,
                    staged
                )
                // Any parse error, an extra or missing key, or a mismatch in device, digest, leaf
                // digest or revoked flag becomes fresh_capability_ack_changed.
                val ack = try {
                    JSONObject(wire).also {
                        BrowserDeviceRoster.exact(
                            it,
                            "deviceId",
                            "digest",
                            "leafDigest",
                            "revoked"
                        )
                        check(
                            it.get("deviceId") == owner &&
                                it.get("digest") == staged.claim.digest &&
                                it.get("leafDigest") == staged.claim.leafDigest() &&
                                it.get("revoked") == false
                        )
                    }
                } catch (e: Exception) {
                    error("fresh_capability_ack_changed")
                }
                // Cleared only after the ack passes; if any earlier step throws, the signed body
                // stays for the next call to reuse.
                pending = null
                checkAccess(lease, coroutineContext)
                ack.getString("digest")
            }
        }
    }

    /**
     * Throws if the coroutine is cancelled, the client is closed, the lease is no longer current,
     * or the database's stored identity is not this owner.
     */
    private fun checkAccess(
        lease: DeviceCredentialStore.AccessLease,
        context: CoroutineContext
    ) {
        context.ensureActive()
        check(!closed.get()) { "fresh_capability_closed" }
        identity.withCurrent(owner) {}
        check(lease.isCurrent()) { "account_access_changed" }
        check(database.socialValue("identity") == owner) { "fresh_account_changed" }
    }

    /**
     * Builds the unsigned body from the current link-store snapshot. It reuses a matching pending
     * body or signs a new one, then verifies the signature and confirms the stored document did
     * not change, all inside one transaction.
     */
    private fun prepareCapability(
        server: String,
        tokenHash: String,
        lease: DeviceCredentialStore.AccessLease,
        context: CoroutineContext,
        pending: Pending?
    ): Pending {
        checkAccess(lease, context)
        // Makes sure this transaction is not nested inside one the caller already holds.
        check(!database.writableDatabase.inTransaction()) {
            "fresh_network_inside_transaction"
        }
        val readable = database.writableDatabase
        readable.beginTransaction()
        return try {
            checkAccess(lease, context)
            AndroidBrowserLinkStore.openRetained(
                app,
                server,
                owner,
                browserOrigin,
                tokenHash
            ).use { store ->
                val snapshot = store.controller().snapshot()
                val state = checkNotNull(snapshot.current) { "fresh_account_not_ready" }
                val document = snapshot.document()
                // A snapshot with a change still pending, or one whose document differs from the
                // stored bytes, is rejected.
                check(
                    snapshot.pending == null &&
                        document.contentEquals(store.read())
                ) { "fresh_account_changed" }
                val body = state.body
                // single throws unless exactly one primary device entry carries the owner's id.
                val device = body.devices.single {
                    it.id == owner && it.kind == "primary"
                }
                val unsigned = JSONObject()
                    .put("version", 1)
                    .put("server", server)
                    .put("accountId", owner)
                    .put("rootKey", body.rootKey)
                    .put("deviceId", owner)
                    .put("identityKey", device.key)
                    .put("kind", "primary")
                    .put("expiresAt", JSONObject.NULL)
                    .put("protocolVersion", 2)
                    .put("features", JSONArray(BrowserEpochCapability.FEATURES))
                val capability = BrowserEpochCapability.parse(unsigned)
                capability.assertCurrent(body, System.currentTimeMillis())
                // A pending body is reused only if the lease epoch, the journal bytes and the
                // capability digest are all unchanged. Otherwise the publish fails rather than
                // signing again.
                val staged = if (pending != null) {
                    check(
                        pending.accessEpoch == lease.epoch &&
                            pending.journal.contentEquals(document) &&
                            pending.claim.digest == capability.digest
                    ) { "fresh_capability_authority_changed" }
                    pending
                } else {
                    val signature = store.signEpochCapability(
                        document,
                        capability.binding(),
                        owner.toByteArray(Charsets.UTF_8),
                        Base64.getUrlDecoder().decode(device.key)
                    )
                    // The journal is stored as a copy, so later comparisons use the bytes that
                    // were signed.
                    Pending(
                        document.copyOf(),
                        lease.epoch,
                        capability,
                        signature,
                        JSONObject()
                            .put("body", unsigned)
                            .put(
                                "signature",
                                Base64.getUrlEncoder().withoutPadding()
                                    .encodeToString(signature)
                            )
                            .toString()
                    )
                }
                // Runs for both fresh and reused signatures, so a stale stored signature fails
                // here.
                store.verifyEpochCapability(
                    document,
                    staged.claim.binding(),
                    Base64.getUrlDecoder().decode(device.key),
                    staged.signature
                )
                staged.claim.assertCurrent(body, System.currentTimeMillis())
                checkAccess(lease, context)
                check(document.contentEquals(store.read())) {
                    "fresh_account_changed"
                }
                staged
            }.also {
                // Reached only when the block returns; if it throws, the finally block ends the
                // transaction without marking it successful.
                readable.setTransactionSuccessful()
            }
        } finally {
            readable.endTransaction()
        }.also { checkAccess(lease, context) }
    }

    /**
     * An in-flight publish sees this flag at its next checkAccess or at the check after it gets
     * the lock.
     */
    override fun close() {
        closed.set(true)
    }

    /**
     * The signed body held for retries: the document bytes it was signed over, the lease epoch,
     * the parsed claim, the raw signature, and the JSON string that is sent.
     */
    private data class Pending(
        val journal: ByteArray,
        val accessEpoch: String,
        val claim: BrowserEpochCapability,
        val signature: ByteArray,
        val wire: String
    )
}
