/*
 * Performs one retained certificate install. It confirms that the database, the stored identity
 * and the derived server identity still match, then holds a credential lease. Under that lease it
 * builds a transport and a link controller, captures an install request, sends it, parses the
 * terminal response and hands the coordinator a receipt bound to that request. The receipt keeps
 * the captured request, owner, server identity, lease epoch and parsed certificate, so
 * requireCurrent can confirm that all of them still hold. The nested check() runs between steps
 * and inside the network callbacks, so cancellation, an identity change or a lapsed lease stops
 * the flow.
 */
package com.welrilio.messenger.network

import android.content.Context

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import com.welrilio.messenger.mlslab.FreshCertificateCanonical
import com.welrilio.messenger.mlslab.FreshInstallRequest
import com.welrilio.messenger.mlslab.FreshTerminalEnvelope

import kotlin.text.Charsets

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Certificate terminal response bound to the captured install request and account access. */
class BrowserFreshTerminalReceipt private constructor(
    private val captured: FreshInstallRequest,
    private val accountOwner: String,
    private val accountOrigin: String,
    private val accessEpoch: String,
    private val certificate: FreshCertificateCanonical.Parsed
) {
    internal fun certificateJson(): String = certificate.normalizedJson()

    /** Requires that the receipt still matches the local request, account and access epoch. */
    internal fun requireCurrent(
        local: FreshInstallRequest,
        owner: String,
        origin: String,
        epoch: String
    ) {
        // This fails if the owner, origin or epoch differs from what was captured, if the local
        // request names another owner or origin, or if the local request is not the same
        // operation. Only after all of these pass is the certificate checked against the request.
        if (owner != accountOwner || origin != accountOrigin || epoch != accessEpoch ||
            local.owner() != owner || local.origin() != origin ||
            !captured.sameOperation(local)
        ) throw IllegalStateException("fresh_terminal_access_changed")
        local.requireCertificate(certificate)
    }

    companion object {
        internal suspend fun installRetained(
            appContext: Context,
            config: NetworkConfig,
            owner: String,
            browserOrigin: String,
            database: MessageDatabase,
            identity: DeviceIdentity,
            credentials: DeviceCredentialStore,
            conversationId: String,
            expectedAccessEpoch: String? = null,
            expectedCertificateDigest: String? = null
        ): String {
            // The context is captured once, so check() can test this coroutine's cancellation from
            // inside the transport and encryption callbacks.
            val context = currentCoroutineContext()
            context.ensureActive()
            BrowserDeviceRoster.uuid(conversationId)
            val serverIdentity = BrowserDeviceRoster.server(config.serverUrl)
            identity.withCurrent(owner) {}
            // The install is refused if the database belongs to another application context or if
            // its stored identity is not this owner.
            if (database.applicationContext !== appContext || database.socialValue("identity") != owner) {
                throw IllegalStateException("fresh_account_changed")
            }
            // Both server identities derived for the acceptance scope must equal the roster's
            // server identity for config.serverUrl.
            if (browserAccountServer(
                    config.serverUrl,
                    "com.welrilio.messenger.acceptance"
                ) != serverIdentity ||
                encryptionServerIdentity(
                        config.serverUrl,
                        "com.welrilio.messenger.acceptance"
                    ) != serverIdentity) {
                throw IllegalStateException("fresh_origin_changed")
            }
            // use closes the lease on return or exception, so every later step runs while the
            // lease is held.
            return credentials.watchCurrent(owner) {}.use { lease ->
                val credential = credentials.load(owner) ?: throw IllegalStateException("account_access_unavailable")
                // When the caller passes an epoch, the install fails if the lease has since moved
                // to a different one.
                expectedAccessEpoch?.let {
                    if (lease.epoch != it) throw IllegalStateException("fresh_terminal_access_changed")
                }
                // This throws on cancellation, on an identity change, or once the lease is no
                // longer current.
                fun check() {
                    context.ensureActive()
                    identity.withCurrent(owner) {}
                    if (!lease.isCurrent()) throw IllegalStateException("account_access_changed")
                }
                check()
                val accountHash = BrowserDeviceRoster.hash(
                    credential.secret.toByteArray(Charsets.UTF_8)
                )
                // The header supplier runs for each request, so every transport call first
                // rechecks access and refuses to run inside a database transaction.
                val transport = HttpMessageTransport(config) {
                    check()
                    if (database.writableDatabase.inTransaction()) {
                        throw IllegalStateException("fresh_network_inside_transaction")
                    }
                    credential.authorizationHeader
                }
                AndroidBrowserLinkStore.openRetained(
                    appContext, serverIdentity, owner, browserOrigin, accountHash
                ).use { store ->
                    val controller = BrowserLinkController(
                        store, serverIdentity, owner, browserOrigin, accountHash
                    )
                    // The install proceeds only when the link has a current state and nothing is
                    // pending.
                    if (controller.pending() != null || controller.current() == null) {
                        throw IllegalStateException("fresh_account_not_ready")
                    }
                    // Encryption requests go through the same transport and get the same
                    // transaction and access checks before they are sent.
                    val encryption = DirectEncryption(database, serverIdentity, owner) { method, relativePath, body ->
                        if (database.writableDatabase.inTransaction()) {
                            throw IllegalStateException("fresh_network_inside_transaction")
                        }
                        check()
                        transport.browserLinkRequest(method, relativePath, body)
                    }
                    val authority = BrowserFreshCurrentAuthority(
                        database, encryption, controller, store, identity, lease, serverIdentity
                    )
                    val coordinator = FreshAndroidCoordinator(database, encryption, store, authority)
                    val request = coordinator.captureInstallRequest(
                        owner, serverIdentity, store.read(), conversationId
                    )
                    check()
                    // inTransaction reports on the calling thread, so this check keeps the
                    // certificate request from being sent while this thread holds an open
                    // transaction.
                    if (database.writableDatabase.inTransaction()) {
                        throw IllegalStateException("fresh_network_inside_transaction")
                    }
                    val responseJson = transport.freshCertificateRequest(request)
                    check()
                    // The response is parsed against the request that produced it.
                    val certificate = FreshTerminalEnvelope.parse(responseJson, request)
                    // When a digest is supplied, the new certificate must have that same digest.
                    expectedCertificateDigest?.let {
                        if (certificate.digest != it) {
                            throw IllegalStateException("fresh_terminal_response_changed")
                        }
                    }
                    // The origin recorded here is serverIdentity, not browserOrigin, so
                    // requireCurrent must be given the server identity.
                    val receipt = BrowserFreshTerminalReceipt(request, owner, serverIdentity, lease.epoch, certificate)
                    check()
                    // The coordinator's result is returned only if access is still current
                    // afterwards. If that last check throws, the result is lost even though the
                    // install has already run.
                    coordinator.installCertificate(receipt).also { check() }
                }
            }
        }
    }
}
