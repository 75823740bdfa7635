/*
 * Applies an accepted retained outcome for one conversation item through a
 * FreshAndroidCoordinator, with the client, origin, account and credential lease checked before
 * and after the work. The extension claims the client's active slot and validates its inputs. It
 * then opens a credential lease and a retained link store, and builds DirectEncryption,
 * BrowserFreshCurrentAuthority and the coordinator over the same database and store. checkAccess
 * runs again at each boundary, so a cancelled job, a closed client or a lease that is no longer
 * current ends in an exception instead of a result.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun BrowserFreshOldOutcomeClient.applyAcceptedRetained(
    conversation: String,
    itemKey: String,
): String = coroutineScope {
    val currentJob = checkNotNull(coroutineContext[Job])
    // Only one operation may hold the active slot; a concurrent call fails here before the try, so
    // its finally cannot clear the slot owned by the running job.
    check(active.compareAndSet(null, currentJob))
    try {
        currentJob.ensureActive()
        if (closed.get()) throw IllegalStateException("fresh_old_client_closed")
        BrowserDeviceRoster.uuid(conversation)
        // matches needs the whole string to fit: exactly 64 lowercase hex characters, so an
        // uppercase or 63-character key is rejected.
        if (!itemKey.matches(Regex("[a-f0-9]{64}"))) {
            throw IllegalStateException("fresh_old_item_invalid")
        }
        val server = BrowserDeviceRoster.server(config.serverUrl)
        // Both derivations from the configured URL must equal the parsed server, or the origin is
        // treated as changed.
        if (browserAccountServer(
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
        // This compares by reference, not equality: the database must hold this very app context
        // and still record owner as its identity.
        if (database.applicationContext !== app ||
            database.socialValue("identity") != owner
        ) {
            throw IllegalStateException("fresh_account_changed")
        }
        // The change callback is empty, so a replaced credential is noticed only by the isCurrent
        // poll in checkAccess; use releases the lease when the block exits, after the store is
        // closed.
        credentials.watchCurrent(owner) {
        }.use { access ->
            val credential = credentials.load(owner)
                ?: throw IllegalStateException("account_access_unavailable")
            access.checkAccess(currentJob, this@applyAcceptedRetained)
            val watcherRoster = BrowserDeviceRoster
                .hash(credential.secret.toByteArray())
            AndroidBrowserLinkStore.openRetained(
                app,
                server,
                owner,
                browserOrigin,
                watcherRoster,
            ).use { store ->
                val encryption = DirectEncryption(
                    database,
                    server,
                    owner,
                    request = { _, _, _ ->
                        throw IllegalStateException(
                            "fresh_old_local_authority_required"
                        )
                    },
                )
                val authority = BrowserFreshCurrentAuthority(
                    database,
                    encryption,
                    store.controller(),
                    store,
                    identity,
                    access,
                    server,
                )
                val coordinator =
                    FreshAndroidCoordinator(
                        database,
                        encryption,
                        store,
                        authority,
                    )
                coordinator.requireOldOutcomeNetworkBoundary()
                access.checkAccess(currentJob, this@applyAcceptedRetained)
                coordinator.applyAcceptedRetained(
                    owner = owner,
                    server = server,
                    journal = store.read(),
                    conversation = conversation,
                    itemKey = itemKey,
                    expectedAccessEpoch = access.epoch,
                    job = currentJob,
                ).also {
                    // Access is checked again after the coordinator returns, so a result produced
                    // while access lapsed is thrown away rather than returned.
                    access.checkAccess(currentJob, this@applyAcceptedRetained)
                }
            }
        }
    } finally {
        // Clears the slot only if this job still owns it.
        active.compareAndSet(currentJob, null)
    }
}

/**
 * Throws on cancellation, on a closed client, or when the lease is no longer current; the identity
 * call with an empty block runs before the lease test.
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
