/*
 * Publishes a retained bundle for a browser-linked account and returns the coordinator's result
 * string. Each call holds one mutex, then checks that the database, owner and server still match
 * before it loads the stored credential under a watch lease. Each network request, whether sent
 * through the transport or the encryption layer, runs the same access check and is refused while a
 * database write transaction is open. The link store must hold a current link with nothing pending
 * before the coordinator publishes.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class BrowserFreshReadyClient(
    context: Context,
    private val config: NetworkConfig,
    private val owner: String,
    private val browserOrigin: String,
    private val database: MessageDatabase,
    private val identity: DeviceIdentity,
    private val credentials: DeviceCredentialStore
) {
    private val app = context.applicationContext
    /**
     * Serializes publishRetained calls on this instance, so two publishes never use the link store
     * or a credential lease at the same time.
     */
    private val lock = Mutex()

    init {
        // Results are discarded, so these calls matter only for any exception they throw on an
        // unusable owner or origin.
        BrowserDeviceRoster.uuid(owner)
        BrowserDeviceRoster.server(browserOrigin)
    }

    suspend fun publishRetained(core: String, capabilities: String): String = withContext(Dispatchers.IO) {
        lock.withLock {
            coroutineContext.ensureActive()
            val server = BrowserDeviceRoster.server(config.serverUrl)
            // The block is empty, so this call matters only for any check withCurrent makes before
            // running it.
            identity.withCurrent(owner) {}
            check(database.applicationContext === app && database.socialValue("identity") == owner) {
                "fresh_account_changed"
            }
            // Both derivations must equal the server derived above, so a changed server mapping
            // aborts the call before credentials are loaded.
            check(
                browserAccountServer(config.serverUrl, "com.welrilio.messenger.acceptance") == server &&
                        encryptionServerIdentity(config.serverUrl, "com.welrilio.messenger.acceptance") == server
            ) { "fresh_origin_changed" }
            credentials.watchCurrent(owner) {}.use { access ->
                val credential = credentials.load(owner)
                    ?: throw IllegalStateException("account_access_unavailable")
                // Fails when the coroutine is cancelled or the access lease is no longer current.
                fun checkAccess() {
                    coroutineContext.ensureActive()
                    identity.withCurrent(owner) {}
                    check(access.isCurrent()) { "account_access_changed" }
                }
                // Runs once before any hashing or store access, then again inside each request and
                // after publishing.
                checkAccess()
                val hash = BrowserDeviceRoster.hash(credential.secret.toByteArray(Charsets.UTF_8))
                val transport = HttpMessageTransport(config) {
                    // Running the check per request means a lease that lapses mid-publish stops
                    // the next request, not just a later one.
                    checkAccess()
                    check(!database.writableDatabase.inTransaction()) { "fresh_network_inside_transaction" }
                    credential.authorizationHeader
                }
                AndroidBrowserLinkStore.openRetained(app, server, owner, browserOrigin, hash).use { store ->
                    val controller = BrowserLinkController(store, server, owner, browserOrigin, hash)
                    // The link must be complete, with no pending link and an existing current one.
                    check(controller.pending() == null && controller.current() != null) { "fresh_account_not_ready" }
                    val encryption = DirectEncryption(database, server, owner) { method, path, body ->
                        checkAccess()
                        check(!database.writableDatabase.inTransaction()) { "fresh_network_inside_transaction" }
                        transport.browserLinkRequest(method, path, body)
                    }
                    val authority = BrowserFreshCurrentAuthority(
                        database,
                        encryption,
                        controller,
                        store,
                        identity,
                        access,
                        server
                    )
                    // The final check throws if access changed while publishing, so the result is
                    // returned only when the lease is still current.
                    FreshAndroidCoordinator(database, encryption, store, authority).publishRetained(core, capabilities, transport).also {
                        checkAccess()
                    }
                }
            }
        }
    }
}
