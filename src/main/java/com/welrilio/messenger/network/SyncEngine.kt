package com.welrilio.messenger.network

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialEnabled
import com.welrilio.messenger.data.socialSnapshot
import java.util.concurrent.CancellationException

/**
 * One sync pass for one account: queued account operations, the outbox, then each conversation's
 * message pages, its media and metadata, and the supplemental nearby and linked-device work.
 */
class SyncEngine(
    private val store: MessageDatabase,
    private val transport: MessageTransport,
    private val accountId: String,
) {
    /** Conversations a push named; they are received before the others. */
    var pendingConversations: suspend () -> Collection<String> = { emptyList() }

    /** Runs after incoming messages were stored. */
    var onIncomingCommitted: suspend () -> Unit = {}
    private var onPrepared: suspend () -> Unit = {}
    private var preferredConversation: () -> String? = { null }
    private var onFailure: (String, Exception) -> Unit = { _, _ -> }
    private var onConversationFailure: (String, Exception) -> Unit = { _, _ -> }

    /** Runs once the server's capabilities, operations and snapshot are current, before the outbox. */
    fun setOnPrepared(block: suspend () -> Unit) { onPrepared = block }

    fun setPreferredConversation(block: () -> String?) { preferredConversation = block }

    fun setOnFailure(block: (stage: String, error: Exception) -> Unit) { onFailure = block }

    fun setOnConversationFailure(block: (conversationId: String, error: Exception) -> Unit) { onConversationFailure = block }

    // A fresh run starts after the call; otherwise a pass that has not started yet is joined.
    suspend fun runOnce(requireFresh: Boolean = false): SyncRunResult = if (!requireFresh) {
        ProcessSyncCoordinator.run(::runUncoordinated)
    } else {
        ProcessSyncCoordinator.runFresh(::runUncoordinated)
    }

    private suspend fun runUncoordinated(): SyncRunResult {
        val incomingRevision = IncomingSyncWake.revision()
        var sentMessages = 0
        var syncedConversations = 0
        var retryableFailures = 0
        var permanentFailures = 0
        var connectionFailures = 0
        var continuationRequired = transport.prepareSync()
        onPrepared()
        val social = store.socialEnabled()
        if (!social) store.upsertDirectConversations(transport.directConversations())
        // A conversation whose send failed keeps its later messages queued, so order holds.
        val blockedOutboxes = mutableSetOf<String>()
        val attempted = mutableSetOf<String>()
        // Wakes raised before this run count as handled, because the run's own drains cover them.
        var handledWake = OutgoingSyncWake.revision()

        fun failed(stage: String, conversationId: String?, error: Exception) {
            // Cancellation, sign-in and revoked access end the whole pass.
            if (error is CancellationException ||
                error is TransportException && (error.authenticationRequired || error.errorCode == "device_revoked")
            ) throw error
            if (conversationId == null) onFailure(stage, error) else onConversationFailure(conversationId, error)
            if (error is TransportException && error.retryable) {
                retryableFailures += 1
                if (error.isConnectionFailure()) connectionFailures += 1
            } else {
                permanentFailures += 1
            }
        }

        suspend fun drainOutbox() {
            while (true) {
                val pendingOutbox = store.readPending(excludedConversationIds = blockedOutboxes)
                    .filter { attempted.add(it.clientId) }
                if (pendingOutbox.isEmpty()) return
                for (outbox in pendingOutbox) {
                    if (outbox.conversationId in blockedOutboxes) continue
                    try {
                        transport.prepareOutbox(outbox.conversationId)
                        // Null: another route took the message and settles it itself.
                        val receipt = transport.send(outbox, accountId) ?: continue
                        receipt.sequence?.let {
                            store.markSent(outbox.clientId, it)
                            SyncProgress.sent(outbox.clientId, it)
                        }
                        receipt.deviceContext?.let { store.markDeviceSent(outbox.clientId, it) }
                        sentMessages += 1
                    } catch (error: Exception) {
                        blockedOutboxes += outbox.conversationId
                        failed("send", outbox.conversationId, error)
                        // A refusal no retry can change fails the message; blocked ones stay queued.
                        if (error is TransportException && !error.retryable && !error.blocked) store.markFailed(outbox.clientId)
                    }
                }
            }
        }

        suspend fun checkpoint() {
            val wake = OutgoingSyncWake.revision()
            if (wake != handledWake) {
                // A newer wake arrived while receiving; send what it queued first.
                handledWake = wake
                drainOutbox()
            }
        }

        suspend fun receive(conversationId: String?) {
            var after = if (conversationId == null) store.readSyncCursor() else store.readSyncCursor(conversationId)
            // Pages are pulled until one comes back short. Between pages a checkpoint sends
            // whatever a new outgoing wake asked for.
            while (true) {
                val page = if (conversationId == null) transport.sync(after) else transport.sync(conversationId, after)
                if (conversationId == null) store.applyRemotePage(page.messages, page.nextCursor, accountId)
                else store.applyRemotePage(conversationId, page.messages, page.nextCursor, accountId)
                if (page.messages.isNotEmpty()) {
                    onIncomingCommitted()
                    SyncProgress.publish()
                }
                if (page.messages.size < PAGE_SIZE || page.nextCursor <= after) return
                after = page.nextCursor
                checkpoint()
            }
        }

        drainOutbox()
        val known = if (social) {
            store.socialSnapshot()?.conversations.orEmpty().filter { !it.hidden && !it.isSelf }.map { it.conversationId }
        } else {
            store.readConversationIds().toList()
        }
        val first = listOfNotNull(preferredConversation()) + pendingConversations()
        if (!social) {
            try {
                receive(null)
                syncedConversations += 1
            } catch (error: Exception) {
                failed("receive", null, error)
            }
        }
        for (conversationId in (first.filter { it in known } + known).distinct()) {
            try {
                if (transport.prepareConversation(conversationId)) continuationRequired = true
                receive(conversationId)
                // True when more group events remain than one pass takes.
                if ((transport as? CheckpointedConversationTransport)?.syncConversationMetadata(conversationId, ::checkpoint) == true) {
                    continuationRequired = true
                }
                (transport as? CheckpointedMediaTransport)?.receiveMediaWithCheckpoints(conversationId, ::checkpoint)
                    ?: transport.receiveMedia(conversationId)
                syncedConversations += 1
            } catch (error: Exception) {
                failed("receive", conversationId, error)
            }
            checkpoint()
        }
        try {
            if (transport.receiveSupplemental(false)) onIncomingCommitted()
        } catch (error: Exception) {
            failed("receive-supplemental", null, error)
        }
        val supplementalContinuation = try {
            transport.syncSupplemental(::checkpoint)
        } catch (error: Exception) {
            failed("supplemental", null, error)
            false
        }
        // This picks up messages queued while the conversations were received.
        drainOutbox()
        // A server change announced during the pass may not be in what was read.
        if (IncomingSyncWake.revision() != incomingRevision) continuationRequired = true
        return SyncRunResult(
            sentMessages,
            syncedConversations,
            retryableFailures,
            permanentFailures,
            continuationRequired,
            supplementalContinuation,
            connectionFailures,
        )
    }

    companion object {
        private const val PAGE_SIZE = 100

        suspend fun <R : AutoCloseable> runFreshWithResource(
            resource: () -> R,
            createEngine: (R) -> SyncEngine,
        ): SyncRunResult = ProcessSyncCoordinator.runFresh {
            // The coordinator is held across open, engine creation and the run, and use closes the
            // resource even when the run throws. runUncoordinated is called directly so the
            // coordinator is not entered a second time.
            resource().use { createEngine(it).runUncoordinated() }
        }
    }
}
