/*
 * Settles the outcome of one old conversation item for a browser-linked account. It first checks
 * the item key, the server identity and the stored account, then takes a credential lease and
 * opens the retained browser link store. Under that lease it builds an encryption, an authority
 * and a coordinator, captures a request, sends it over HTTP and parses the signed envelope in the
 * reply. The parsed envelope is wrapped in a receipt and handed to recordOldOutcome. Access,
 * cancellation and the coordinator's network boundary are checked again between steps, so a lost
 * lease or a cancelled job stops the flow with an exception.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import com.welrilio.messenger.mlslab.FreshOldOutcomeEnvelope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlin.text.Charsets

/**
 * Only settle can create a receipt, which pairs a captured request with the envelope parsed from
 * the reply to it and the job that ran it.
 */
class BrowserFreshOldOutcomeReceipt private constructor(
    private val captured: FreshAndroidCoordinator.OldRequest,
    private val result: FreshOldOutcomeEnvelope.Parsed,
    private val job: Job,
) {
    internal fun request(): FreshAndroidCoordinator.OldRequest = captured
    internal fun status(): String = result.status
    internal fun proof(): ByteArray = result.proof()

    internal fun checkActive() {
        job.ensureActive()
    }

    /**
     * Throws if the job is cancelled, then lets the captured request compare itself with the
     * caller's through requireSame.
     */
    internal fun requireCurrent(local: FreshAndroidCoordinator.OldRequest) {
        checkActive()
        captured.requireSame(local)
    }

    /**
     * Throws IllegalStateException "fresh_old_outcome_changed" unless both the status and the
     * proof bytes equal the parsed envelope's values.
     */
    internal fun requireProof(status: String, proof: ByteArray) {
        checkActive()
        val actual = result.proof()
        try {
            check(status == result.status && proof.contentEquals(actual)) {
                "fresh_old_outcome_changed"
            }
        } finally {
            // The proof fetched for the comparison is zeroed whether the check passes or throws.
            // The caller's array is left as it is.
            actual.fill(0)
        }
    }

    companion object {
        internal fun settle(
            app: Context,
            config: NetworkConfig,
            owner: String,
            browserOrigin: String,
            database: MessageDatabase,
            identity: DeviceIdentity,
            credentials: DeviceCredentialStore,
            conversation: String,
            itemKey: String,
            job: Job,
        ): String {
            job.ensureActive()
            // Called only for its effect; the return value is discarded.
            BrowserDeviceRoster.uuid(conversation)
            // The whole key must be exactly 64 lowercase hex characters: 64 'a' characters pass,
            // while 63 characters or any 'A' fail.
            check(Regex("[a-f0-9]{64}").matches(itemKey)) { "fresh_old_item_invalid" }
            val serverIdentity =
                BrowserDeviceRoster.server(config.serverUrl)
            // The identity derived from the URL must equal both the account server and the
            // encryption identity that are computed from the same URL and the fixed acceptance
            // string.
            check(
                browserAccountServer(
                    config.serverUrl,
                    "com.welrilio.messenger.acceptance",
                ) == serverIdentity &&
                    encryptionServerIdentity(
                        config.serverUrl,
                        "com.welrilio.messenger.acceptance",
                    ) == serverIdentity,
            ) { "fresh_origin_changed" }
            // The database must hold this exact Context instance (compared by reference), and its
            // stored identity value must equal owner.
            check(
                database.applicationContext === app &&
                    socialValue(database, "identity") == owner,
            ) { "fresh_account_changed" }
            // use closes the lease when the block ends, whether it returns or throws.
            credentials.watchCurrent(owner) { }.use { access ->
                fun checkAccess() {
                    job.ensureActive()
                    identity.withCurrent(owner) { }
                    check(access.isCurrent()) { "account_access_changed" }
                }

                val credential = credentials.load(owner)
                    ?: error("account_access_unavailable")

                checkAccess()
                // The secret's UTF-8 bytes are hashed, and the link store is opened with that
                // hash.
                val secret = credential.secret.toByteArray(Charsets.UTF_8)
                val secretHash = BrowserDeviceRoster.hash(secret)
                AndroidBrowserLinkStore.openRetained(
                    app,
                    serverIdentity,
                    owner,
                    browserOrigin,
                    secretHash,
                ).use { browserStore ->
                    val encryption = DirectEncryption(
                        database,
                        serverIdentity,
                        owner,
                    ) { _, _, _ ->
                        error("fresh_old_local_authority_required")
                    }
                    // The authority gets the controller, the store and the lease, which ties its
                    // decisions to this access.
                    val authority = BrowserFreshCurrentAuthority(
                        database,
                        encryption,
                        browserStore.controller(),
                        browserStore,
                        identity,
                        access,
                        serverIdentity,
                    )
                    val coordinator = FreshAndroidCoordinator(
                        database,
                        encryption,
                        browserStore,
                        authority,
                    )

                    // Every authorized request re-validates access and the network boundary first.
                    fun authorizationHeader(): String {
                        checkAccess()
                        coordinator.requireOldOutcomeNetworkBoundary()
                        return credential.authorizationHeader
                    }

                // The header is passed as a function reference, so every header the transport
                // obtains goes through authorizationHeader's checks.
                val transport = HttpMessageTransport(config, ::authorizationHeader)
                val current = browserStore.read()
                val request = coordinator.captureOldRequest(
                    owner,
                    serverIdentity,
                    current,
                    conversation,
                    itemKey,
                )
                checkAccess()
                // A request captured under a different access epoch than this lease's is rejected
                // before anything is sent.
                check(request.accessEpoch == access.epoch) { "fresh_old_access_changed" }
                coordinator.requireOldOutcomeNetworkBoundary()
                val encoded = transport.freshOldOutcomeRequest(
                    serverIdentity,
                    request.body(),
                )
                checkAccess()
                // The credential is loaded again after the round trip; a removed credential or a
                // changed secret aborts before parsing.
                check(credentials.load(owner)?.secret == credential.secret) {
                    "account_access_changed"
                }
                // Parsing is bound to the request's identity JSON, its certificate digest and the
                // owner, so a reply meant for another request or account does not parse.
                val parsed = FreshOldOutcomeEnvelope.parse(
                    encoded,
                    request.identityJson,
                    request.certificateDigest,
                    owner,
                )
                checkAccess()
                // The coordinator receives the receipt and can use it to re-check the request, the
                // status and the proof before it records.
                val status = coordinator.recordOldOutcome(
                    BrowserFreshOldOutcomeReceipt(request, parsed, job),
                )
                checkAccess()
                // The status is returned only if access was still current after recording.
                return status
                }
            }
        }
    }
}
