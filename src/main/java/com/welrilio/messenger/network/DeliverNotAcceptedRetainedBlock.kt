/*
 * Runs one not-accepted outcome for a retained item from start to finish, on a coroutine Job that
 * the client records as its only active delivery. After checking the inputs, the server origin and
 * the account owner, it holds a credential access lease and an opened retained link store. Around
 * them it builds an encryption service, a coordinator and a journal transport. Coordinator
 * snapshots choose the path: with no target it drains events and prepares one, and with pending
 * requests it may upload media and append, then settles. A final drain must leave the settlement
 * value unchanged, and checkAccess runs between steps so a closed client, a cancelled job or a
 * stale lease stops the flow.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.FreshAndroidCoordinator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

import org.json.JSONObject

/**
 * Delivers a not-accepted outcome for a retained old item while the account
 * owner stays current: local preparation, a bounded drain, an optional media
 * upload and append, then settlement of the target.
 * 在帳號 owner 維持不變期間，為保留的舊項目傳送未接受結果：
 * 本地準備、有上限的排空、選擇性的媒體上傳與附加，最後結算目標。
 */
internal class DeliverNotAcceptedRetainedBlock(
    private val client: BrowserFreshOldOutcomeClient,
    private val conversation: String,
    private val itemKey: String,
) {
    /**
     * Returns the target's settlement string; any failed check surfaces as an exception instead of
     * a value.
     */
    suspend operator fun invoke(scope: CoroutineScope): String {
        val job = requireNotNull(scope.coroutineContext[Job])
        // The scope must carry a Job, and compareAndSet from null lets one delivery claim the
        // client at a time, so a concurrent second call fails here instead of waiting.
        check(client.active.compareAndSet(null, job))
        return try {
            deliver(job)
        } finally {
            // Clears the slot only while it still holds this job, so it never releases a slot
            // claimed by another job.
            client.active.compareAndSet(job, null)
        }
    }

    private fun deliver(job: Job): String {
        checkOpen(job, client)
        BrowserDeviceRoster.uuid(conversation)
        // The item key must be exactly 64 lowercase hex characters; uppercase input or any other
        // length is rejected.
        check(Regex("[a-f0-9]{64}").matches(itemKey)) { "fresh_old_item_invalid" }
        val origin = BrowserDeviceRoster.server(client.config.serverUrl)
        // Both server resolutions for the acceptance identifier must equal the roster's origin,
        // otherwise delivery stops before any credential is read.
        check(
            browserAccountServer(client.config.serverUrl, "com.welrilio.messenger.acceptance") == origin &&
                encryptionServerIdentity(client.config.serverUrl, "com.welrilio.messenger.acceptance") == origin,
        ) { "fresh_origin_changed" }
        // The database must share the client's application context by identity and must record
        // this client's owner as its identity.
        check(client.database.applicationContext === client.app &&
            socialValue(client.database, "identity") == client.owner) { "fresh_account_changed" }
        // The callback cancels the job, so a change reported for the watched credential halts
        // delivery at the next ensureActive check.
        val lease = client.credentials.watchCurrent(client.owner) { job.cancel() }
        return lease.use {
            val credential = checkNotNull(client.credentials.load(client.owner)) { "account_access_unavailable" }
            checkAccess(client, lease, job)
            // The link store is opened under a hash of the credential secret's UTF-8 bytes, which
            // ties it to this credential.
            val authority = BrowserDeviceRoster.hash(credential.secret.toByteArray(Charsets.UTF_8))
            val store = AndroidBrowserLinkStore.openRetained(
                client.app,
                origin,
                client.owner,
                client.browserOrigin,
                authority,
            )
            // The store is nested inside the lease's use block, so it closes before the lease
            // does.
            store.use { deliverWith(job, lease, credential, store, origin) }
        }
    }

    private fun deliverWith(
        job: Job,
        lease: DeviceCredentialStore.AccessLease,
        credential: DeviceCredential,
        store: AndroidBrowserLinkStore,
        origin: String,
    ): String {
        // Any call that DirectEncryption makes through this authority throws, so this path cannot
        // rely on it.
        val currentAuthority = { _: String, _: String, _: String? ->
            throw IllegalStateException("fresh_old_local_authority_required")
        }
        val encryptionService = DirectEncryption(client.database, origin, client.owner, currentAuthority)
        val controller = store.controller()
        val authority = BrowserFreshCurrentAuthority(
            client.database,
            encryptionService,
            controller,
            store,
            client.identity,
            lease,
            origin,
        )
        val coordinator = FreshAndroidCoordinator(client.database, encryptionService, store, authority)
        val transport = BrowserEpochJournalTransport(
            client.config,
            client.owner,
            client.identity,
            client.credentials,
            lease,
            credential,
            coordinator,
            job,
        )
        // This first snapshot decides whether a target has to be prepared before anything is sent.
        var delivery = snapshot(coordinator, client, origin, store, conversation, itemKey, lease, job)
        // One counter is shared by both drain calls, so the limit of eight event exchanges covers
        // the whole delivery.
        val drainCount = intArrayOf(0)
        if (delivery.target == null) {
            delivery = drain(delivery, drainCount, transport, origin, coordinator, store, lease, job)
            checkAccess(client, lease, job)
            // Preparation reads the store after the drain so it sees the drained state; the next
            // snapshot then picks up the new target.
            coordinator.prepareNotAcceptedRetained(
                client.owner,
                origin,
                store.read(),
                conversation,
                itemKey,
                lease.epoch,
                job,
            )
            delivery = snapshot(coordinator, client, origin, store, conversation, itemKey, lease, job)
        }

        // Null requests mean the target is already settled, so upload, append and settle are all
        // skipped.
        val target = delivery.target?.requests()
        if (target != null) {
            val media = BrowserEpochMediaTransport(
                client.config,
                client.owner,
                client.identity,
                client.credentials,
                lease,
                credential,
                coordinator,
                job,
            )
            // The append runs only when the upload reports READY; any other result goes straight
            // to settlement with accepted left null.
            val uploaded = BrowserEpochPhotoSender(
                client.app,
                client.owner,
                origin,
                store,
                coordinator,
                media,
                lease.epoch,
                job,
            ).upload(conversation, itemKey, delivery) == BrowserEpochPhotoSender.Completion.READY
            var accepted: JSONObject? = null
            if (uploaded) {
                coordinator.requireNegativeAppend(
                    client.owner,
                    origin,
                    store.read(),
                    conversation,
                    itemKey,
                    lease.epoch,
                    job,
                    delivery,
                )
                checkAccess(client, lease, job)
                val request = EpochJournalRequest.append(origin, target)
                val response = transport.exchange(request)
                accepted = EpochJournalRequest.receipt(target, response.body(request, client.owner, lease.epoch, job))
                checkAccess(client, lease, job)
                // The status must be exactly "accepted", otherwise delivery stops before
                // settlement.
                check(accepted.get("status") == "accepted") { "epoch_append_not_accepted" }
            }
            checkAccess(client, lease, job)
            val settlement = EpochJournalRequest.settle(origin, target)
            val response = transport.exchange(settlement)
            checkAccess(client, lease, job)
            val receipt = EpochJournalRequest.receipt(
                target,
                response.body(settlement, client.owner, lease.epoch, job),
            )
            if (accepted != null) {
                // Each key in the settlement receipt must match the append receipt; org.json get
                // throws when accepted lacks a key, so settlement cannot add fields.
                for (key in receipt.keys()) check(receipt.get(key) == accepted.get(key)) { "epoch_settlement_changed" }
            }
            // The coordinator applies the settlement response and returns the delivery state used
            // below.
            delivery = coordinator.settleNegativeDelivery(
                client.owner,
                origin,
                store.read(),
                conversation,
                itemKey,
                lease.epoch,
                job,
                delivery,
                response,
            )
        }

        // Whichever path ran, the target must now carry a settlement.
        val settlement = delivery.target?.settlement()
            ?: throw IllegalStateException("fresh_target_reconciliation_required")
        // A final drain picks up events that arrived in the meantime, using whatever is left of
        // the shared budget.
        delivery = drain(delivery, drainCount, transport, origin, coordinator, store, lease, job)
        checkAccess(client, lease, job)
        // The drain must not change the settlement captured before it.
        check(delivery.target?.settlement() == settlement) { "fresh_target_settlement_changed" }
        return settlement
    }

    /**
     * ensureActive throws CancellationException once the job is cancelled, including cancellation
     * by the lease callback.
     */
    private fun checkOpen(job: Job, client: BrowserFreshOldOutcomeClient) {
        job.ensureActive()
        check(!client.closed.get()) { "fresh_old_client_closed" }
    }

    /**
     * Called around each exchange and coordinator step: the client must be open, the job alive,
     * the owner's identity current and the lease still current.
     */
    private fun checkAccess(
        client: BrowserFreshOldOutcomeClient,
        lease: DeviceCredentialStore.AccessLease,
        job: Job,
    ) {
        checkOpen(job, client)
        // The block is empty; making the call for the owner is itself the check.
        client.identity.withCurrent(client.owner) { }
        check(lease.isCurrent()) { "account_access_changed" }
    }

    /**
     * Reads the store again on each call, so the snapshot reflects the latest local state.
     */
    private fun snapshot(
        coordinator: FreshAndroidCoordinator,
        client: BrowserFreshOldOutcomeClient,
        origin: String,
        store: AndroidBrowserLinkStore,
        conversation: String,
        itemKey: String,
        lease: DeviceCredentialStore.AccessLease,
        job: Job,
    ): FreshAndroidCoordinator.NegativeDelivery {
        return coordinator.negativeDelivery(
            client.owner,
            origin,
            store.read(),
            conversation,
            itemKey,
            lease.epoch,
            job,
        )
    }

    /**
     * Loops while the delivery reports needsDrain, passing each events response back to the
     * coordinator for the next state.
     */
    private fun drain(
        initial: FreshAndroidCoordinator.NegativeDelivery,
        drainCount: IntArray,
        transport: BrowserEpochJournalTransport,
        origin: String,
        coordinator: FreshAndroidCoordinator,
        store: AndroidBrowserLinkStore,
        lease: DeviceCredentialStore.AccessLease,
        job: Job,
    ): FreshAndroidCoordinator.NegativeDelivery {
        var delivery = initial
        while (delivery.needsDrain) {
            checkAccess(client, lease, job)
            // Draining is refused while the target still has pending requests, which have to
            // settle first.
            check(delivery.target?.requests() == null) { "fresh_target_pending_must_settle" }
            // The post-increment compares the old count, so counts 0 through 7 pass and a ninth
            // exchange fails.
            check(drainCount[0]++ < 8) { "fresh_target_drain_more" }
            // Fetches events on the delivery's channel after its last seen event.
            val response = transport.exchange(
                EpochJournalRequest.events(origin, delivery.channel, delivery.lastEvent),
            )
            checkAccess(client, lease, job)
            delivery = coordinator.drainNegativeDelivery(
                client.owner,
                origin,
                store.read(),
                conversation,
                itemKey,
                lease.epoch,
                job,
                delivery,
                response,
            )
        }
        return delivery
    }
}
