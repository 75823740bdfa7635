/*
 * Runs requeueNotAcceptedRetained for one conversation item on a shared client. It first claims
 * the client's active slot with the calling coroutine's job, then repeats the key, server and
 * account checks of the settle path. Under a credential lease it opens the retained link store and
 * builds an encryption, an authority and a coordinator before asking the coordinator to requeue.
 * Every access check also fails once the client is closed. The slot is released at the end only if
 * this job still holds it.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlin.text.Charsets

internal class RequeueNotAcceptedRetainedContinuation(
    private val client: BrowserFreshOldOutcomeClient,
    private val conversation: String,
    private val itemKey: String,
) {
    /**
     * Throws if the scope's context has no Job.
     */
    suspend operator fun invoke(scope: CoroutineScope): String = run {
        val job = scope.coroutineContext[Job] ?: error("Required value was null.")
        // Only one operation may hold the client at a time.
        check(client.active.compareAndSet(null, job))
        try {
            job.ensureActive()
            // A closed client is rejected before any work starts.
            check(!client.closed.get()) { "fresh_old_client_closed" }
            BrowserDeviceRoster.uuid(conversation)
            // Same rule as the settle path: exactly 64 lowercase hex characters.
            check(Regex("[a-f0-9]{64}").matches(itemKey)) { "fresh_old_item_invalid" }
            val serverIdentity =
                BrowserDeviceRoster.server(client.config.serverUrl)
            check(
                browserAccountServer(
                    client.config.serverUrl,
                    "com.welrilio.messenger.acceptance",
                ) == serverIdentity && encryptionServerIdentity(
                    client.config.serverUrl,
                    "com.welrilio.messenger.acceptance",
                ) == serverIdentity,
            ) { "fresh_origin_changed" }
            check(
                client.database.applicationContext === client.app &&
                    socialValue(client.database, "identity") == client.owner,
            ) { "fresh_account_changed" }
            // use closes the lease when the block ends, whether it returns or throws.
            client.credentials.watchCurrent(client.owner) { }.use { access ->
                val credential = client.credentials.load(client.owner)
                    ?: error("account_access_unavailable")
                checkAccess(job, client, access)
                val secret = credential.secret.toByteArray(Charsets.UTF_8)
                val secretHash = BrowserDeviceRoster.hash(secret)
                // Here the name transport holds the opened link store and the name database holds
                // the DirectEncryption instance.
                AndroidBrowserLinkStore.openRetained(
                    client.app,
                    serverIdentity,
                    client.owner,
                    client.browserOrigin,
                    secretHash,
                ).use { transport ->
                    val database = DirectEncryption(
                        client.database,
                        serverIdentity,
                        client.owner,
                    ) { _, _, _ ->
                        error("fresh_old_local_authority_required")
                    }
                val authority = BrowserFreshCurrentAuthority(
                    client.database,
                    database,
                    transport.controller(),
                    transport,
                    client.identity,
                    access,
                    serverIdentity,
                )
                val coordinator = FreshAndroidCoordinator(
                    client.database,
                    database,
                    transport,
                    authority,
                )
                // The network boundary is required before the store is read, even though this path
                // builds no HTTP transport.
                coordinator.requireOldOutcomeNetworkBoundary()
                checkAccess(job, client, access)
                    val current = transport.read()
                    // The lease's epoch and the job are handed to the coordinator along with the
                    // current store contents.
                    val result = coordinator.requeueNotAcceptedRetained(
                        client.owner,
                        serverIdentity,
                        current,
                        conversation,
                        itemKey,
                        access.epoch,
                        job,
                    )
                    // The result is returned only if the client, the lease and the job are still
                    // valid after the requeue.
                    checkAccess(job, client, access)
                    result
                }
            }
        } finally {
            // The claim at the top sits before try, so a failed claim never reaches this line.
            // Clearing only when the slot still holds this job leaves any other holder in place.
            client.active.compareAndSet(job, null)
        }
    }

    /**
     * Checks in order: cancellation, client closed, identity.withCurrent with an empty block, and
     * lease still current.
     */
    private fun checkAccess(
        job: Job,
        client: BrowserFreshOldOutcomeClient,
        access: DeviceCredentialStore.AccessLease,
    ) {
        job.ensureActive()
        check(!client.closed.get()) { "fresh_old_client_closed" }
        client.identity.withCurrent(client.owner) { }
        check(access.isCurrent()) { "account_access_changed" }
    }
}
