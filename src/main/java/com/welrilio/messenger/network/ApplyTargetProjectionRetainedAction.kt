/*
 * Applies a target projection for one conversation item through a FreshAndroidCoordinator, using
 * the same guard sequence as the accepted-retained path. It claims the client's single active
 * slot, validates the conversation and the 64-hex item key, and confirms the server origin and
 * account. It then opens a credential lease and a retained link store. Unlike that path, the
 * lease's change callback cancels the running job, so the ensureActive in the next checkAccess
 * raises cancellation. The coordinator's string result is returned only if access still holds
 * after it finishes.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun BrowserFreshOldOutcomeClient.applyTargetProjectionRetained(
    conversation: String,
    itemKey: String,
): String = coroutineScope {
    val currentJob = checkNotNull(coroutineContext[Job])
    // A second call while one is running fails this check with IllegalStateException and never
    // enters the try block.
    check(active.compareAndSet(null, currentJob))
    try {
        currentJob.ensureActive()
        if (closed.get()) throw IllegalStateException("fresh_old_client_closed")
        BrowserDeviceRoster.uuid(conversation)
        if (!itemKey.matches(Regex("[a-f0-9]{64}"))) {
            throw IllegalStateException("fresh_old_item_invalid")
        }
        val server = BrowserDeviceRoster.server(config.serverUrl)
        if (
            browserAccountServer(
                config.serverUrl,
                "com.welrilio.messenger.acceptance",
            ) != server ||
            encryptionServerIdentity(
                config.serverUrl,
                "com.welrilio.messenger.acceptance",
            ) != server
        ) {
            throw IllegalStateException("fresh_origin_changed")
        }
        if (database.applicationContext !== app ||
            database.socialValue("identity") != owner
        ) {
            throw IllegalStateException("fresh_account_changed")
        }
        // Cancelling currentJob from the callback turns a credential change into a
        // CancellationException at the next checkAccess, rather than leaving it to the isCurrent
        // poll alone.
        credentials.watchCurrent(owner) {
            currentJob.cancel()
        }.use { access ->
            val credential = credentials.load(owner)
                ?: throw IllegalStateException("account_access_unavailable")
            access.checkAccess(currentJob, this@applyTargetProjectionRetained)
            // The store receives a hash of the secret bytes of the credential loaded just before;
            // use closes the store before the lease is released.
            AndroidBrowserLinkStore.openRetained(
                app,
                server,
                owner,
                browserOrigin,
                BrowserDeviceRoster.hash(credential.secret.toByteArray())
            ).use { store ->
                val encryption = DirectEncryption(
                    database,
                    server,
                    owner,
                ) { _, _, _ ->
                    throw IllegalStateException(
                        "fresh_old_local_authority_required"
                    )
                }
                // The request callback given to DirectEncryption always throws
                // fresh_old_local_authority_required, so any request routed through it fails; the
                // coordinator and the authority share that one encryption instance and store.
                val coordinator = FreshAndroidCoordinator(
                    database,
                    encryption,
                    store,
                    BrowserFreshCurrentAuthority(
                        database,
                        encryption,
                        store.controller(),
                        store,
                        identity,
                        access,
                        server,
                    ),
                )
                // The boundary check and a fresh access check both run before the store journal is
                // read and the projection is applied.
                coordinator.requireOldOutcomeNetworkBoundary()
                access.checkAccess(currentJob, this@applyTargetProjectionRetained)
                coordinator.applyTargetProjectionRetained(
                owner = owner,
                server = server,
                journal = store.read(),
                conversation = conversation,
                itemKey = itemKey,
                expectedAccessEpoch = access.epoch,
                job = currentJob,
            ).also {
                // A lease that lapsed, or a job cancelled by the watcher during the apply, causes
                // an exception here and discards the coordinator's result.
                access.checkAccess(currentJob, this@applyTargetProjectionRetained)
            }
            }
        }
    } finally {
        // compareAndSet leaves the slot alone if another job has claimed it since.
        active.compareAndSet(currentJob, null)
    }
}

/**
 * The checks run in a fixed order: job cancellation is reported first, then client closure, then
 * the owner identity call, and only then whether the lease is current.
 */
private fun DeviceCredentialStore.AccessLease.checkAccess(
    operation: Job,
    client: BrowserFreshOldOutcomeClient,
) {
    operation.ensureActive()
    if (client.closed.get()) {
        throw IllegalStateException("fresh_old_client_closed")
    }
    client.identity.withCurrent(client.owner) {}
    if (!isCurrent()) {
        throw IllegalStateException("account_access_changed")
    }
}
