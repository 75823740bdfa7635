/*
 * Sends epoch journal requests over HttpMessageTransport and guards every step with checkCurrent.
 * That check covers cancellation, the device, the lease, the identity, the coordinator boundary
 * and the server origin.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

/**
 * HTTP transport for epoch journal requests.
 *
 * Each fetch checks that the stored credential and the access lease are still
 * current immediately before and after the request, so a reset or replaced
 * credential is not silently reused.
 */
internal class BrowserEpochJournalTransport(
    private val config: NetworkConfig,
    private val owner: String,
    private val identity: DeviceIdentity,
    private val credentials: DeviceCredentialStore,
    private val access: DeviceCredentialStore.AccessLease,
    private val credential: DeviceCredential,
    private val coordinator: FreshAndroidCoordinator,
    private val job: Job,
) {
    /**
     * The header supplier runs checkCurrent before handing out the authorization header, so every
     * header this transport builds passes the same checks as fetch.
     */
    private val http = HttpMessageTransport(config) {
        checkCurrent()
        credential.authorizationHeader
    }

    internal fun requireResponseScope(expectedOwner: String, expectedEpoch: String, expectedJob: Job) {
        // The job must be this very instance (===), not merely an equal one.
        check(owner == expectedOwner && access.epoch == expectedEpoch && job === expectedJob) {
            "epoch_http_scope_changed"
        }
        checkCurrent()
    }

    fun exchange(request: EpochJournalRequest): BrowserEpochJournalResponse =
        BrowserEpochJournalResponse.exchange(this, request)

    internal fun fetch(request: EpochJournalRequest): String {
        checkCurrent()
        // The credential store is read again on both sides of the HTTP call. A missing or
        // different stored secret throws account_access_changed, and the fetched body is then
        // never returned.
        check(credentials.load(owner)?.secret == credential.secret) { "account_access_changed" }
        checkCurrent()
        return http.epochJournalRequest(request).also {
            checkCurrent()
            check(credentials.load(owner)?.secret == credential.secret) { "account_access_changed" }
            checkCurrent()
        }
    }

    private fun checkCurrent() {
        job.ensureActive()
        check(credential.deviceId == owner && access.isCurrent()) { "account_access_changed" }
        identity.withCurrent(owner) {}
        coordinator.requireOldOutcomeNetworkBoundary()
        val endpoint = BrowserDeviceRoster.server(config.serverUrl)
        // Both server-identity functions must resolve the configured URL to the same endpoint as
        // the device roster.
        check(
            browserAccountServer(config.serverUrl, "com.welrilio.messenger.acceptance") == endpoint &&
                encryptionServerIdentity(config.serverUrl, "com.welrilio.messenger.acceptance") == endpoint,
        ) { "fresh_origin_changed" }
    }
}
