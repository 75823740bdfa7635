/*
 * Delivers the photo for one event in a conversation under a single exclusive client slot, and
 * returns its result as a String. Before opening anything it checks that the server derived from
 * the config URL matches two other derivations of it, and that the database context and stored
 * "identity" match the client's app and owner. A lease from watchCurrent cancels the job if
 * account access stops being current. Inside the lease it loads the credential, opens the retained
 * link store with a hash of the secret, and builds one encryption, authority and coordinator that
 * the media transport and photo receiver share. Cancellation and closing are checked again before
 * returning.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal class ReceiveEpochPhotoBlock(
    private val client: BrowserFreshOldOutcomeClient,
    private val conversation: String,
    private val eventId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        val work = checkNotNull(scope.coroutineContext[Job])
        // Claims the client's single active slot atomically, so a second call fails here while
        // another job runs. This sits outside the try so that the finally never clears a slot this
        // call did not take.
        check(client.active.compareAndSet(null, work))
        try {
            checkOpen(work)
            // The results are discarded, so these calls count only for whatever they throw on the
            // given ids and URL.
            BrowserDeviceRoster.uuid(conversation)
            BrowserDeviceRoster.messageId(eventId)
            val server = BrowserDeviceRoster.server(client.config.serverUrl)
            // Both comparisons fail with "fresh_origin_changed" when the acceptance-scoped
            // derivations of the config URL differ from the plain server value.
            check(
                browserAccountServer(
                    client.config.serverUrl,
                    "com.welrilio.messenger.acceptance",
                ) == server
            ) { "fresh_origin_changed" }
            check(
                encryptionServerIdentity(
                    client.config.serverUrl,
                    "com.welrilio.messenger.acceptance",
                ) == server
            ) { "fresh_origin_changed" }
            // Uses reference equality, so an equal but different context object still fails.
            check(client.database.applicationContext === client.app) { "fresh_account_changed" }
            check(socialValue(client.database, "identity") == client.owner) { "fresh_account_changed" }
            // Cancels this work as soon as the account access lease stops being current.
            val lease = client.credentials.watchCurrent(client.owner) { work.cancel() }
            // Closing the lease when this block exits ends the watch, so the cancel callback
            // cannot reach this job after it finishes.
            lease.use {
                val credential = client.credentials.load(client.owner)
                    ?: error("account_access_unavailable")
                checkOpen(work)
                // The block is empty, so only the call itself matters, and the lease is checked
                // again after it.
                client.identity.withCurrent(client.owner) {}
                check(lease.isCurrent()) { "account_access_changed" }
                val proof = BrowserDeviceRoster.hash(credential.secret.toByteArray(Charsets.UTF_8))
                return AndroidBrowserLinkStore.openRetained(
                    client.app, server, client.owner, client.browserOrigin, proof
                ).use { store ->
                    val encryption = DirectEncryption(client.database, server, client.owner) { _, _, _ ->
                        error("fresh_old_local_authority_required")
                    }
                    val authority = BrowserFreshCurrentAuthority(
                        client.database, encryption, store.controller(), store, client.identity, lease, server
                    )
                    val coordinator = FreshAndroidCoordinator(client.database, encryption, store, authority)
                    val transport = BrowserEpochMediaTransport(
                        client.config, client.owner, client.identity, client.credentials,
                        lease, credential, coordinator, work,
                    )
                    BrowserEpochPhotoReceiver(
                        client.app, client.owner, server, store, coordinator, transport, lease.epoch, work,
                    ).deliver(conversation, eventId).also { checkOpen(work) }
                }
            }
        } finally {
            // Frees the slot only if it still holds this job.
            client.active.compareAndSet(work, null)
        }
    }

    /**
     * ensureActive throws CancellationException for a cancelled job, for example one cancelled by
     * the lease callback. A closed client then fails with "fresh_old_client_closed".
     */
    private fun checkOpen(work: Job) {
        work.ensureActive()
        check(!client.closed.get()) { "fresh_old_client_closed" }
    }
}
