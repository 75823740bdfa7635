/*
 * Carries epoch media HTTP requests for one owner, tied to a fixed credential, access lease,
 * coordinator and job. The public exchange overloads pass this transport and the request to the
 * response types' own exchange functions. The internal fetch overloads run the actual HTTP call
 * through HttpMessageTransport and surround it with repeated checkCurrent calls and stored-secret
 * comparisons. The binary fetch also runs them inside the progress callback. requireResponseScope
 * lets a caller confirm that owner, epoch and job match what it expects before it trusts a
 * response.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal class BrowserEpochMediaTransport(
    private val config: NetworkConfig,
    private val owner: String,
    private val identity: DeviceIdentity,
    private val credentials: DeviceCredentialStore,
    private val access: DeviceCredentialStore.AccessLease,
    private val credential: DeviceCredential,
    private val coordinator: FreshAndroidCoordinator,
    private val job: Job
) {
    /**
     * The lambda given to HttpMessageTransport runs checkCurrent before it yields the
     * authorization header, so each header request re-verifies the binding first.
     */
    private val http = HttpMessageTransport(config) {
        checkCurrent()
        credential.authorizationHeader
    }

    // Fails unless the job, credential, access lease and server origin are still the ones
    // this transport was created for.
    private fun checkCurrent() {
        job.ensureActive()
        check(credential.deviceId == owner && access.isCurrent()) {
            "account_access_changed"
        }
        identity.withCurrent(owner) {}
        coordinator.requireOldOutcomeNetworkBoundary()
        val server = BrowserDeviceRoster.server(config.serverUrl)
        // The account server and the encryption server identity are both derived from the same
        // configured URL. Both must equal the roster's server for that URL; if either differs, the
        // check fails with fresh_origin_changed.
        check(
            browserAccountServer(
                config.serverUrl,
                "com.welrilio.messenger.acceptance"
            ) == server &&
                encryptionServerIdentity(
                    config.serverUrl,
                    "com.welrilio.messenger.acceptance"
                ) == server
        ) { "fresh_origin_changed" }
    }

    fun exchange(request: EpochMediaRequest): BrowserEpochMediaResponse =
        BrowserEpochMediaResponse.exchange(this, request)

    fun exchange(
        request: EpochMediaBinaryRequest,
        encryptedBytes: ByteArray? = null,
        progress: (Int) -> Unit = {}
    ): BrowserEpochMediaBinaryResponse =
        BrowserEpochMediaBinaryResponse.exchange(this, request, encryptedBytes, progress)

    // Recheck account, origin, credential, and cancellation around the network fetch.
    internal fun fetch(
        request: EpochMediaBinaryRequest,
        encryptedBytes: ByteArray?,
        progress: (Int) -> Unit
    ): ByteArray {
        checkCurrent()
        request.requirePrincipal(owner)
        // If no credential is stored for owner, load gives null, which never equals the held
        // secret, so a removed credential fails here just as a replaced one does.
        check(credentials.load(owner)?.secret == credential.secret) {
            "account_access_changed"
        }
        checkCurrent()
        // Progress is reported only between two checkCurrent calls, so a cancellation or access
        // change during the transfer throws from inside the callback.
        val response = http.epochMediaBinaryRequest(request, encryptedBytes) {
            checkCurrent()
            progress(it)
            checkCurrent()
        }
        try {
            checkCurrent()
            check(credentials.load(owner)?.secret == credential.secret) {
                "account_access_changed"
            }
            checkCurrent()
            return response
        } catch (exception: Throwable) {
            response.fill(0)
            throw exception
        }
    }

    internal fun requireResponseScope(
        expectedOwner: String,
        expectedEpoch: String,
        expectedJob: Job
    ) {
        // The job is compared by reference, so only the very same Job instance passes, not just an
        // equal one.
        check(
            owner == expectedOwner &&
                access.epoch == expectedEpoch &&
                job === expectedJob
        ) { "epoch_media_http_scope_changed" }
        checkCurrent()
    }

    internal fun fetch(request: EpochMediaRequest): String {
        checkCurrent()
        request.requirePrincipal(owner)
        check(credentials.load(owner)?.secret == credential.secret) {
            "account_access_changed"
        }
        checkCurrent()
        val response = http.epochMediaMetadataRequest(request)
        checkCurrent()
        check(credentials.load(owner)?.secret == credential.secret) {
            "account_access_changed"
        }
        checkCurrent()
        return response
    }
}
