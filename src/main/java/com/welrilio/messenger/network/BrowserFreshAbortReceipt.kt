/*
 * Recovers the abort of a retained fresh-account operation for a browser link and builds a receipt
 * that later checks compare against local state. The companion's recoverRetained first confirms
 * that the account and server are unchanged. Under a credential lease, it opens the retained link
 * store and captures the abort request, then gets a terminal envelope, either retained or fetched.
 * It recaptures to prove nothing changed locally, applies the abort, posts a release, and replays
 * the abort to prove the result is stable. The transport header callback and the encryption
 * request callback both run checkAccess and the coordinator's network boundary check.
 */
package com.welrilio.messenger.network

import android.content.Context

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAbortEnvelope
import com.welrilio.messenger.mlslab.FreshAbortRequest
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator

import kotlin.text.Charsets

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The constructor is private, so receipts come only from recoverRetained and always carry the
 * recaptured request, the parsed terminal envelope and the lease epoch they were made under.
 */
internal class BrowserFreshAbortReceipt private constructor(
    private val captured: FreshAbortRequest,
    private val parsed: FreshAbortEnvelope,
    private val epoch: String,
) {
    internal companion object {
        /**
         * Returns the result of the first abortRetained call, and throws with a short reason code
         * whenever account, origin, access or local state shifts during the run.
         */
        internal suspend fun recoverRetained(
            app: Context,
            config: NetworkConfig,
            owner: String,
            browserOrigin: String,
            database: MessageDatabase,
            identity: DeviceIdentity,
            credentials: DeviceCredentialStore,
            conversation: String,
            expectedAccessEpoch: String? = null,
        ): String {
            BrowserDeviceRoster.uuid(conversation)
            val server = BrowserDeviceRoster.server(config.serverUrl)
            // The empty block runs withCurrent only for its currency check, the same one
            // checkAccess repeats later.
            identity.withCurrent(owner) {}
            // The comparison uses reference identity, so the database must be bound to this exact
            // Context instance, not just an equal one.
            if (database.applicationContext !== app ||
                database.socialValue("identity") != owner
            ) {
                error("fresh_account_changed")
            }
            // Both server identities derived for the acceptance id must equal the normalized
            // server; either mismatch is treated as an origin change.
            if (browserAccountServer(
                    config.serverUrl, "com.welrilio.messenger.acceptance") !=
                    server ||
                encryptionServerIdentity(
                    config.serverUrl, "com.welrilio.messenger.acceptance") !=
                    server
            ) {
                error("fresh_origin_changed")
            }
            credentials.watchCurrent(owner) {}.use { lease ->
                val credential = credentials.load(owner)
                    ?: error("account_access_unavailable")
                // When expectedAccessEpoch is null, this check passes for any lease epoch.
                check(
                    expectedAccessEpoch == null ||
                        lease.epoch == expectedAccessEpoch
                ) { "fresh_abort_access_changed" }

                // Fails as soon as the device identity or the access lease stops being current.
                fun checkAccess() {
                    identity.withCurrent(owner) {}
                    check(lease.isCurrent()) { "account_access_changed" }
                }

                checkAccess()
                // The store and controller are keyed by a hash of the credential secret, so state
                // opened here is tied to this credential.
                val stateDigest = BrowserDeviceRoster.hash(
                    credential.secret.toByteArray(Charsets.UTF_8))
                AndroidBrowserLinkStore.openRetained(
                    app, server, owner, browserOrigin, stateDigest).use { store ->
                    val browser = BrowserLinkController(
                        store, server, owner, browserOrigin, stateDigest)
                    // Recovery needs a settled link: no pending link and an existing current one.
                    check(browser.pending() == null && browser.current() != null) {
                        "fresh_account_not_ready"
                    }
                    lateinit var coordinator: FreshAndroidCoordinator
                    val transport = HttpMessageTransport(config) {
                        checkAccess()
                        coordinator.requireAbortNetworkBoundary()
                        credential.authorizationHeader
                    }
                    val encryption = DirectEncryption(
                        database,
                        server,
                        owner,
                    ) { method, path, body ->
                        checkAccess()
                        coordinator.requireAbortNetworkBoundary()
                        transport.browserLinkRequest(method, path, body)
                    }
                    val authority = BrowserFreshCurrentAuthority(
                        database,
                        encryption,
                        browser,
                        store,
                        identity,
                        lease,
                        server,
                    )
                    coordinator = FreshAndroidCoordinator(
                        database,
                        encryption,
                        store,
                        authority,
                    )
                    val captured = coordinator.captureAbortRequest(
                        owner,
                        server,
                        store.read(),
                        conversation,
                    )
                    currentCoroutineContext().ensureActive()
                    checkAccess()
                    coordinator.requireAbortNetworkBoundary()
                    // A terminal that was already retained is reused, so only a missing one
                    // triggers a TERMINAL request.
                    val terminal = captured.retainedTerminal()
                        ?: transport.freshAbortRequest(
                            captured,
                            HttpMessageTransport.FreshAbortOperation.TERMINAL,
                        )
                    currentCoroutineContext().ensureActive()
                    checkAccess()
                    val parsed = FreshAbortEnvelope.parse(
                        terminal, captured)
                    // The second capture runs after the network step; any local change in between
                    // makes sameCapture fail.
                    val recaptured = coordinator.captureAbortRequest(
                        owner,
                        server,
                        store.read(),
                        conversation,
                    )
                    check(captured.sameCapture(recaptured)) { "fresh_abort_local_changed" }
                    // The receipt holds the recaptured request, so requireCurrent compares against
                    // state as it stood after the network call.
                    val receipt = BrowserFreshAbortReceipt(
                        captured = recaptured,
                        parsed = parsed,
                        epoch = lease.epoch,
                    )
                    currentCoroutineContext().ensureActive()
                    checkAccess()
                    val first = coordinator.abortRetained(receipt)
                    currentCoroutineContext().ensureActive()
                    checkAccess()
                    coordinator.requireAbortNetworkBoundary()
                    // The release is sent only after the abort has been applied locally.
                    val released = transport.freshAbortRequest(
                        recaptured,
                        HttpMessageTransport.FreshAbortOperation.RELEASED,
                    )
                    currentCoroutineContext().ensureActive()
                    checkAccess()
                    FreshAbortEnvelope.requireReleased(
                        released,
                        recaptured,
                    )
                    // Replaying abortRetained with the same receipt must give the same result as
                    // the first call, or recovery fails.
                    check(coordinator.abortRetained(receipt) == first) { "fresh_abort_replay_changed" }
                    checkAccess()
                    return first
                }
            }
        }
    }

    internal fun request(): FreshAbortRequest = captured

    internal fun envelope(): FreshAbortEnvelope = parsed

    /**
     * Passes only if the lease epoch matches, local describes the same operation, and local agrees
     * with the envelope's core.
     */
    internal fun requireCurrent(
        local: FreshAbortRequest,
        accessEpoch: String,
    ) {
        check(
            epoch == accessEpoch && captured.sameOperation(local)
        ) { "fresh_abort_access_changed" }
        local.requireCore(parsed.core)
        val terminal = local.retainedTerminal()
        // With no retained terminal this check passes; otherwise the retained terminal is reparsed
        // against local, and its normalized JSON must equal the stored envelope's.
        check(
            terminal == null || FreshAbortEnvelope.parse(
                terminal,
                local,
            ).normalizedJson() == parsed.normalizedJson()
        ) { "fresh_terminal_changed" }
    }
}
