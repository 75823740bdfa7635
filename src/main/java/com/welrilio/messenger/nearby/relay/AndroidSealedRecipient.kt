/*
 * Connects the recipient worker to the message database, encryption and helper queue, so carried
 * sealed parcels can be matched against this device's conversations. The worker's Port passes
 * cursor and progress calls to the helper and computes a revision digest of the state that decides
 * matching. Scan builds a SealedRecipientSearch whose lookup and delivery callbacks recheck,
 * through helper.currentCarried, that the parcel is still carried. Delivery hands a matched parcel
 * to AndroidSealedInbox and replaces the tracked entry with the helper's receipt result.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialOperations
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.RelayEnvelope
import org.json.JSONArray

internal class AndroidSealedRecipient(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val owner: String,
    private val account: NearbyAccountGuard,
    private val access: AndroidSealedAccess,
    private val helper: SealedHelperQueue,
    private val trust: SealedRelayTrust,
    private val now: () -> Long
) {
    /**
     * elapsed goes straight to the worker, and every Port method except revision and scan
     * delegates to the helper.
     */
    fun worker(elapsed: () -> Long): SealedRecipientWorker = SealedRecipientWorker(
        object : SealedRecipientWorker.Port {
            override fun current() {
                helper.checkRecipientWork()
            }

            // Digest over everything that decides which parcels this device can open.
            override fun revision(): String = access.current(null) {
                // Conversations are sorted by id and operations by command, so the same state
                // always gives the same digest. Group conversations and operations with an error
                // are left out.
                val conversations = database.socialSnapshot()?.conversations.orEmpty()
                    .filterNot { it.isGroup }
                    .sortedBy { it.conversationId }
                        .map { JSONArray(listOf(
                            it.conversationId,
                            it.peer?.deviceId,
                            it.sendRevision,
                            it.canSend,
                            it.hidden,
                            database.socialValue("e2ee:${it.conversationId}"),
                            database.socialValue("e2ee-error:${it.conversationId}")
                        )) }
                RelayEnvelope.digest(JSONArray().apply {
                    // The credential epoch is the first element, so a credential change alone
                    // changes the digest.
                    put(access.credentialEpoch)
                    conversations.forEach { put(it) }
                    put(database.socialValue("nearby-verification-change"))
                    put(JSONArray(database.socialOperations()
                        .filter { it.error == null }
                        .map { it.command }
                        .sorted()))
                }.toString().toByteArray())
            }

            override fun page(after: String, limit: Int): List<SealedRelaySpool.Entry> =
                helper.recipientPage(after, limit)

            override fun cursor(): String = helper.recipientCursor()
            override fun saveCursor(after: String) { helper.saveRecipientCursor(after) }

            override fun progress(entry: SealedRelaySpool.Entry, revision: String): Int =
                helper.recipientProgress(entry, revision)

            override fun saveProgress(
                entry: SealedRelaySpool.Entry,
                revision: String,
                position: Int
            ) { helper.saveRecipientProgress(entry, revision, position) }

            // The search is wrapped so the worker reaches it only through runOnce and checkpoint.
            override fun scan(entry: SealedRelaySpool.Entry, startAt: Int): SealedRecipientWorker.Scan =
                this@AndroidSealedRecipient.scan(entry, startAt).let { search ->
                    object : SealedRecipientWorker.Scan {
                        override fun runOnce(limit: Int) = search.runOnce(limit)
                        override fun checkpoint(): Int = search.checkpoint()
                    }
                }
        },
        elapsed
    )

    fun scan(entry: SealedRelaySpool.Entry, startAt: Int = 0): SealedRecipientSearch {
        // Only READY entries with no source are accepted; anything else throws
        // IllegalArgumentException.
        require(entry.source == null && entry.state == SealedRelaySpool.State.READY)
        // current holds the entry as updated by each receipt, so later checks test the latest
        // helper state rather than the entry passed in.
        var current = entry
        // Throws IllegalStateException once the helper no longer reports the tracked entry as
        // carried, which stops lookups and delivery.
        val currentCarried = {
            check(helper.currentCarried(current) != null) { "Carried parcel is no longer current" }
        }
        // The contact list is fixed when scan is called. It holds only one-to-one conversations
        // that are visible and can send, read after confirming the parcel is still carried.
        val contacts = access.current(null) {
            currentCarried()
            database.socialSnapshot()?.conversations.orEmpty()
                .filter { !it.isGroup && !it.hidden && it.canSend }
                .map { it.conversationId }
        }
        // The inbox gets the same currentCarried check that the search uses.
        val postalClerk = AndroidSealedInbox(
            database,
            encryption,
            owner,
            account,
            access,
            trust,
            currentCarried
        )
        return SealedRecipientSearch(
            entry.parcel,
            trust,
            owner,
            contacts,
            currentCarried,
            now,
            { peerId -> access.current(null) {
                currentCarried()
                encryption.nearbyCandidate(peerId)?.let {
                    SealedRecipientSearch.Candidate(
                        access.route(peerId),
                        it.recipient,
                        encryption.nearbyParcelCrypto(peerId)
                    )
                }
            } },
            { route ->
                val receipt = postalClerk.receive(
                    SealedMailbox.Item(entry.permitId, route, entry.parcel),
                    now()
                )
                // The check runs again after receive and before the receipt replaces current.
                // requireNotNull throws if the helper returns no updated entry.
                currentCarried()
                current = requireNotNull(helper.receipt(current, receipt))
            },
            startAt
        )
    }
}
