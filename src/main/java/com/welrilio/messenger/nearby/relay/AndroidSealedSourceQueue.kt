/*
 * Connects the message database and the nearby exchange to SealedSourceQueue, checking before most
 * steps of a relay handoff that the message is still pending. A message moves from preparePending
 * through claim, handoffRoute or offer, and stored, to receipt and acknowledge. When the database
 * says the message is no longer pending, most guarded steps cancel that source's queue entry and
 * return null. The check and the queue call run together inside access.current(null). recover
 * drives SealedSourceRecovery with this class's disposition and acknowledge. radioPending lists
 * restorable READY entries, and radioSource exposes offer, stored and returned to the radio layer.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.nearby.NearbyExchange
import com.welrilio.messenger.network.DirectEncryption
import java.util.concurrent.CancellationException

internal class AndroidSealedSourceQueue(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val access: AndroidSealedAccess,
    private val exchange: NearbyExchange,
    private val queue: SealedSourceQueue,
    private val cancelNetwork: () -> Unit = {}
) {
    // Returns null when the exchange has no pending payload or the message stopped being pending;
    // otherwise the queue prepares it with prepareAvailable and no ticket.
    fun preparePending(
        chat: String,
        message: String
    ): SealedSourceQueue.Prepared? {
        // Preparation must run outside a writable transaction; check throws IllegalStateException
        // otherwise.
        check(!database.writableDatabase.inTransaction())
        val pending = exchange.preparePending(chat, message)
            ?: return null
        return access.current(null) {
            // Pending state is checked again inside access.current because exchange.preparePending
            // ran outside it.
            if (!database.nearbyStillPending(
                    message,
                    chat
                )
            ) return@current null
            // Context and revision are stored in the Source, and disposition later compares them
            // with the chat's current route.
            val route = access.route(chat)
            queue.prepareAvailable(
                SealedRelaySpool.Source(
                    chat = chat,
                    context = route.context,
                    revision = route.revision,
                    message = message
                ),
                pending,
                encryption.nearbyParcelCrypto(chat)
            )
        }
    }

    // Same flow as the overload above, but queue.prepare binds the entry to the given ticket.
    fun preparePending(
        chat: String,
        message: String,
        ticket: SealedCredentialVault.Ticket
    ): SealedSourceQueue.Prepared? {
        check(
            !database.writableDatabase.inTransaction()
        ) { "Commit history before sealed queue preparation" }
        val pending = exchange.preparePending(chat, message)
            ?: return null
        return access.current(null) {
            if (!database.nearbyStillPending(
                    message,
                    chat
                )
            ) return@current null
            val route = access.route(chat)
            queue.prepare(
                ticket,
                SealedRelaySpool.Source(
                    chat = chat,
                    context = route.context,
                    revision = route.revision,
                    message = message
                ),
                pending,
                encryption.nearbyParcelCrypto(chat)
            )
        }
    }

    // If the message stopped being pending, its queue entry is cancelled and null returned before
    // queue.claim runs.
    fun claim(
        p: SealedSourceQueue.Prepared
    ): SealedSourceQueue.Prepared? {
        return access.current(null) {
            if (
                !database.nearbyStillPending(
                    p.source.message,
                    p.source.chat
                )
            ) {
                queue.cancel(p.source)
                return@current null
            }
            queue.claim(p)
        }
    }

    fun handoffRoute(
        p: SealedSourceQueue.Prepared,
        freshIdentity: SealedCredentialVault.Ticket
    ): SealedPeerRoute? = access.current(null) {
        if (
            !database.nearbyStillPending(
                p.source.message,
                p.source.chat
            )
        ) {
            queue.cancel(p.source)
            return@current null
        }
        queue.handoffRoute(p, freshIdentity)
    }

    fun offer(
        p: SealedSourceQueue.Prepared,
        identity: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection
    ): SealedSourceQueue.Offered? {
        return access.current(null) {
            if (
                !database.nearbyStillPending(
                    p.source.message,
                    p.source.chat
                )
            ) {
                queue.cancel(p.source)
                return@current null
            }
            queue.offer(p, identity, connection)
        }
    }

    fun stored(
        o: SealedSourceQueue.Offered,
        connection: SealedDiscoveryHandshake.Connection,
        receipt: SealedHandoff.Stored
    ): SealedSourceQueue.Prepared? = access.current(null) {
        if (
            !database.nearbyStillPending(
                o.prepared.source.message,
                o.prepared.source.chat
            )
        ) {
            queue.cancel(o.prepared.source)
            return@current null
        }
        queue.stored(o, connection, receipt)
    }

    // Receipts are passed straight to the queue with no pending check.
    fun receipt(
        p: SealedSourceQueue.Prepared,
        receipt: SealedRelayReceipt
    ) = queue.receipt(p, receipt)

    // This overload has no prepared entry to check, so the request goes straight to the queue.
    fun acceptReturn(
        identity: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
        request: SealedControl.Request
    ) = queue.acceptReturn(identity, connection, request)

    // Unlike the other guarded steps, a no-longer-pending source is cancelled and the queue still
    // receives the return request afterwards.
    fun acceptReturn(
        p: SealedSourceQueue.Prepared,
        identity: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
        request: SealedControl.Request
    ): SealedSourceQueue.Returned? = access.current(null) {
        if (
            !database.nearbyStillPending(
                p.source.message,
                p.source.chat
            )
        ) {
            queue.cancel(p.source)
        }
        queue.acceptReturn(
            p,
            identity,
            connection,
            request
        )
    }

    // Must run after native delivery is committed. The queue calls the lambda with the original
    // entry and receipt, and the exchange gets the encoded receipt; the queue's Boolean is
    // returned.
    fun acknowledge(
        p: SealedSourceQueue.Prepared
    ): Boolean {
        check(
            !database.writableDatabase.inTransaction()
        ) { "Commit native delivery before retiring sealed queue" }
        return queue.acknowledge(
            p,
            encryption.nearbyParcelCrypto(
                p.source.chat
            )
        ) { original, receipt ->
            exchange.acknowledge(
                original,
                receipt.encode()
            )
        }
    }

    // Recovery classifies a source here. Example: source.revision 3 against a stored sendRevision
    // 4 gives WITHDRAWN, as does a missing message or conversation, a hidden, unsendable or group
    // conversation, a withdrawn outgoing message, or a relay-cancelled value equal to the chat.
    private fun disposition(
        source: SealedRelaySpool.Source
    ): SealedSourceRecovery.Disposition = access.current(null) {
        val message = database.storedMessage(
            source.message,
            source.chat
        )
        val conversation = socialConversation(
            database,
            source.chat
        )
        if (
            message == null ||
            message.localProtectionFailed ||
            message.sendRevision != source.revision ||
            conversation == null ||
            conversation.hidden ||
            !conversation.canSend ||
            conversation.isGroup ||
            database.nearbyOutgoingWithdrawn(
                source.message,
                source.chat
            ) ||
            socialValue(
                database,
                "relay-cancelled:${source.message}"
            ) == source.chat
        ) {
            SealedSourceRecovery.Disposition.WITHDRAWN
        } else if (
            access.route(source.chat) !=
            SealedCredentialVault.Route(
                source.chat,
                source.context,
                source.revision
            )
        ) {
            SealedSourceRecovery.Disposition.WITHDRAWN
        } else if (
            database.nearbyStillPending(
                source.message,
                source.chat
            )
        ) {
            SealedSourceRecovery.Disposition.PENDING
        } else {
            SealedSourceRecovery.Disposition.NO_LONGER_PENDING
        }
    }

    // A new SealedSourceRecovery is built on every call; passing ::acknowledge means its
    // transaction check also guards recovery's acknowledgements.
    fun recover(
        limit: Int = 8,
        current: () -> Unit
    ): SealedSourceRecovery.Pass {
        check(
            !database.writableDatabase.inTransaction()
        ) { "Recovery must commit native history independently" }
        return SealedSourceRecovery(
            queue = queue,
            disposition = ::disposition,
            acknowledge = ::acknowledge
        ).runOnce(limit, current)
    }

    fun cancel(source: SealedRelaySpool.Source) =
        queue.cancel(source)

    fun status() = queue.status()

    internal fun localView() = queue.localView()

    // Restores up to limit pending sources and keeps only those in READY; a null from restore is
    // skipped.
    internal fun radioPending(
        limit: Int = 8
    ): List<SealedSourceQueue.Prepared> = buildList {
        for (source in queue.pending(limit)) {
            try {
                queue.restore(source)
                    ?.takeIf {
                        it.entry.state ==
                            SealedRelaySpool.State.READY
                    }
                    ?.let { add(it) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it.
                throw e
            } catch (e: Exception) {
                // Entries that cannot be restored are deferred for a later pass.
                access.current(null) {}
                // The failing source is deferred and the loop moves on to the next one.
                queue.defer(source)
            }
        }
    }

    // Adapter for the radio layer; returned maps to the acceptReturn overload that has no pending
    // check.
    fun radioSource(): SealedRadio.Source = object :
        SealedRadio.Source {
        override fun offer(
            p: SealedSourceQueue.Prepared,
            ticket: SealedCredentialVault.Ticket,
            c: SealedDiscoveryHandshake.Connection
        ) = this@AndroidSealedSourceQueue.offer(
            p,
            ticket,
            c
        )

        override fun stored(
            o: SealedSourceQueue.Offered,
            c: SealedDiscoveryHandshake.Connection,
            ack: SealedHandoff.Stored
        ) = this@AndroidSealedSourceQueue.stored(
            o,
            c,
            ack
        )

        override fun returned(
            ticket: SealedCredentialVault.Ticket,
            c: SealedDiscoveryHandshake.Connection,
            request: SealedControl.Request
        ) = this@AndroidSealedSourceQueue.acceptReturn(
            ticket,
            c,
            request
        )
    }

    fun disable() {
        // The queue is disabled before the network callback runs, and cancelNetwork defaults to a
        // no-op.
        queue.disable()
        cancelNetwork()
    }
}
