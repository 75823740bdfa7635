/*
 * Builds the Session each preparation step runs in, and supplies the guards that step calls
 * repeatedly. runSession registers the calling job in active, checks that the client is open, and
 * checks that the configured server still yields the same identities and that the database shares
 * the client's app context. It then holds a credential lease for the whole step and builds the
 * transport, store, encryption, authority and coordinator from it, in that order. active is
 * cleared in finally, but only if it still holds this job.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun <T> BrowserFreshPreparationClient.runSession(
    conversationUuid: String,
    block: suspend BrowserFreshPreparationClient.Session.() -> T
): T {
    // The Job comes from the coroutineScope opened in session. If another job is already
    // registered, check throws.
    val job = checkNotNull(currentCoroutineContext()[Job])
    check(active.compareAndSet(null, job))
    try {
        val context = currentCoroutineContext()
        checkOpen(context)
        BrowserDeviceRoster.uuid(conversationUuid)
        val server = BrowserDeviceRoster.server(config.serverUrl)
        // Both server identities derived from the configured URL must equal the roster server for
        // that URL, or the step throws fresh_origin_changed.
        if (browserAccountServer(
                config.serverUrl,
                "com.example.messenger.acceptance"
            ) != server ||
            encryptionServerIdentity(
                config.serverUrl,
                "com.example.messenger.acceptance"
            ) != server
        ) {
            throw IllegalStateException("fresh_origin_changed")
        }
        if (database.applicationContext !== app) {
            throw IllegalStateException("fresh_account_changed")
        }
        // The lease from watchCurrent stays open for the whole step and is closed by use
        // afterwards. A missing stored credential throws account_access_unavailable.
        return credentials.watchCurrent(owner) {}.use { watcher ->
            val credential = credentials.load(owner)
                ?: throw IllegalStateException("account_access_unavailable")
            checkAccess(watcher, context)
            val previousSecret = credential.secret.toByteArray(Charsets.UTF_8)
            val previousHash = BrowserDeviceRoster.hash(previousSecret)
            // Each time the transport asks for an authorization header it first re-runs the access
            // checks and the transaction guard.
            val transport = HttpMessageTransport(config) {
                credentialAuthorization(credential, watcher, context)
            }
            AndroidBrowserLinkStore.openRetained(
                app,
                server,
                owner,
                browserOrigin,
                previousHash
            ).use { store ->
                // The initial session never supplies local authority on its own.
                val currentSecret: (String, String, String?) -> String = { _, _, _ ->
                    throw IllegalStateException("fresh_initial_local_authority_required")
                }
                val encryption = DirectEncryption(
                    database,
                    server,
                    owner,
                    currentSecret
                )
                val controller = store.controller()
                val authority = BrowserFreshCurrentAuthority(
                    database,
                    encryption,
                    controller,
                    store,
                    identity,
                    watcher,
                    server
                )
                val coordinator = FreshAndroidCoordinator(
                    database,
                    encryption,
                    store,
                    authority
                )
                // reloadCredential compares each fresh load with the secret captured at session
                // start. A null load counts as changed.
                val session = Session(
                    conversationUuid,
                    store,
                    authority,
                    coordinator,
                    transport,
                    watcher.epoch,
                    { checkAccess(watcher, context) },
                    {
                        val current = credentials.load(owner)
                        if (current?.secret != credential.secret) {
                            throw IllegalStateException("account_access_changed")
                        }
                    }
                )
                session.block().also { checkAccess(watcher, context) }
            }
        }
    } finally {
        // compareAndSet clears active only if it still holds this job, so the call never clears a
        // different job.
        active.compareAndSet(job, null)
    }
}

private fun BrowserFreshPreparationClient.checkOpen(
    context: CoroutineContext
) {
    // ensureActive throws CancellationException once close has cancelled the job; the closed flag
    // also covers the case where no job was registered yet.
    context.ensureActive()
    if (closed.get()) {
        throw IllegalStateException("fresh_initial_closed")
    }
}

/**
 * The withCurrent call passes an empty block and discards its result, so only an exception from it
 * matters. The lease must still be current, and the stored identity value must still equal owner.
 */
internal fun BrowserFreshPreparationClient.checkAccess(
    watcher: DeviceCredentialStore.AccessLease,
    context: CoroutineContext
) {
    checkOpen(context)
    identity.withCurrent(owner) {}
    if (!watcher.isCurrent()) throw IllegalStateException("account_access_changed")
    if (socialValue(database, "identity") != owner) {
        throw IllegalStateException("fresh_account_changed")
    }
}

private fun BrowserFreshPreparationClient.credentialAuthorization(
    credential: DeviceCredential,
    watcher: DeviceCredentialStore.AccessLease,
    context: CoroutineContext
): String {
    checkAccess(watcher, context)
    // The same transaction guard as Session.request, here applied per header request, before the
    // stored authorization header is returned.
    if (database.writableDatabase.inTransaction()) {
        throw IllegalStateException("fresh_network_inside_transaction")
    }
    return credential.authorizationHeader
}
