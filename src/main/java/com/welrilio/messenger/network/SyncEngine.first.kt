/*
 * Runs one sync pass for a device: it reports the connecting phase, configures the sequencer,
 * drains the outbox, then pulls pages of 25 from the connection cursor until one comes back empty,
 * and drains again before reporting the completion phase. Unless coordinate is false, each pass
 * runs under SyncRunPermit. Local functions inside runUncoordinated share mutable state: blocked
 * receipt outboxes, unconfirmed sends, the last handled wake revisions and the counters that feed
 * the result. Receives and sends interleave, because each send checks for new wakes and each
 * receive is handed a checkpoint that can drain the outbox.
 */
package com.welrilio.messenger.network

class SyncEngine(
    private val api: ServerApi,
    private val identityKey: ByteArray,
    incomingWake: IncomingSyncWake,
    outgoingWake: OutgoingSyncWake,
    private val handleClaimed: suspend (
        outboxRowId: String,
        messageResultId: String,
    ) -> Boolean,
    private val handleDeleteMessages: suspend (
        outboxRowId: String,
        messageIds: List<String>,
        forEveryone: Boolean,
        reason: String?,
    ) -> Int = { _, _, _, _ -> 0 },
    private val loadPendingOutbox: suspend () -> List<OutboundMessage>,
    private val receiveBatch: suspend (List<RemoteMessage>) -> Unit,
    private val sequencer: DeliverySequencer = DeliverySequencer(identityKey),
    private val preferredConversation: () -> ConversationKey? = { null },
    private val reportSyncPhase: (SyncPhase) -> Unit = {},
    private val validRecordSearchKey: (String) -> String? = { null },
    private val recordKeys: RecordKeyMaterial? = null,
    private val encryptOutboundRecord: (OutboundMessage) -> OutboundRecordEnvelope =
        { error("record-capable sync requires verified outbound record metadata") },
    private val decryptRemoteRecord: suspend (RemoteMessage, String?) -> ReceivedRecord =
        { _, _ -> error("record-capable sync requires an open private cache") },
    private val recordCapabilities: RecordCapabilities? =
        recordKeys?.let { RecordCapabilities.current(authenticated = true, qrReviewed = false) },
    private val handleClaimedRecord: (suspend (
        outboxRowId: String,
        envelope: OutboundRecordEnvelope,
    ) -> Boolean)? = null,
    private val outboundDeliveryContext: (suspend (OutboundMessage) -> OutboundDeliveryContext?)? = null,
    private val handleConfirmedDelivery: (suspend (
        outboxRowId: String,
        requestedAt: Long,
        serverAcceptedAt: Long,
        serverReceivedAt: Long,
    ) -> Boolean)? = null,
    private val coordinate: Boolean = true,
) {
    // Only the wakes' revision functions are kept; a wake is noticed by comparing a fresh revision
    // with the one last handled.
    private val incomingRevision: () -> Long
    private val outgoingRevision: () -> Long

    init {
        incomingRevision = incomingWake::revision
        outgoingRevision = outgoingWake::revision
    }

    // With coordinate false the pass runs directly, without taking SyncRunPermit.
    suspend fun runOnce(): SyncRunResult = if (!coordinate) {
        runUncoordinated()
    } else {
        SyncRunPermit.withPermit(::runUncoordinated)
    }

    private suspend fun runUncoordinated(): SyncRunResult {
        reportSyncPhase(SyncPhase.CONNECTING)
        api.reportSyncStatus(null)
        // The configured capabilities are reported to the record key material only when
        // capabilities are present.
        recordCapabilities?.let(recordKeys!!::noteServerCapability)
        val recallCapable = recallServerCapability()
        val deleteCapable = deleteServerCapability()
        // The sequencer keeps one per-device setupCapable value shared by sends, batch-bound
        // acknowledgement, and cursor movement. Its visibility belongs to this configured engine.
        sequencer.configureSetupPhaseGate(recallCapable)
        // Per-pass state, rebuilt on every run, so blocks and unconfirmed sends do not carry over
        // to the next pass.
        val blockedOutboxes = mutableSetOf<String>()
        val unconfirmedSends = mutableMapOf<String, UnconfirmedSend>()
        var sendTurnDue = true
        var pendingBatchCount = 0
        var pendingAttempts = 0
        // During the first sweep only firstPhoneSendAllowance sends are attempted. With three
        // pending outboxes, the first is sent; at the second the allowance is 0, so sendTurnDue
        // becomes true and the loop breaks. The remaining two wait for a later checkpoint or the
        // final drain.
        var firstPhoneSweepPending = true
        var firstPhoneSendAllowance = 1
        var handledWake = outgoingRevision()
        var handledIncomingWake = incomingRevision()
        // Starts as a no-op because drainOutbox needs it before receiveWake exists; it is replaced
        // with receiveWake just before the pass begins.
        var receivePendingWake: suspend () -> Boolean = { false }
        var recallTurns = 0
        var sentMessages = 0
        var retryableFailures = 0
        var permanentFailures = 0
        var urgentPasses = 0
        var connectionFailures = 0
        var handled = 0
        var currentAck: String? = null
        // Acts only on rows still waiting for confirmation. An empty page of matching messages
        // blocks that outbox's later receipts and counts as both a retryable failure and a
        // connection failure.
        fun confirmCommittedSend(outboxRowId: String, messages: List<RemoteMessage>) {
            if (unconfirmedSends.remove(outboxRowId) == null) return
            if (messages.isEmpty()) {
                // The committed copy was not visible on the server; hold later receipts back.
                blockedOutboxes += outboxRowId
                retryableFailures += 1
                connectionFailures += 1
                reportSyncPhase(SyncPhase.RECEIVING)
            }
        }
        suspend fun drainOutbox(urgentOnly: Boolean = false, afterWake: Boolean = false) {
            // A drain runs only when a send turn is due or the caller asks for an urgent drain; it
            // then clears the turn so repeated checkpoints do not reload the outbox.
            if (!sendTurnDue && !urgentOnly) return
            sendTurnDue = false
            val pendingOutbox = loadPendingOutbox()
            // This is the size of the last loaded outbox, overwritten by each drain.
            pendingBatchCount = pendingOutbox.size
            for (outbox in pendingOutbox) {
                // Local RECEIPTS is a conversation-level per-outbox fence. It must suppress only
                // later receipts on this connected engine; sends, deletes, recalls, media, and every
                // other conversation remain free to advance.
                if (outbox.receiptOutboxId in blockedOutboxes &&
                    (outbox.messageId != null || outbox.mediaMessageId != null)
                ) {
                    continue
                }
                if (firstPhoneSweepPending) {
                    if (firstPhoneSendAllowance <= 0) {
                        sendTurnDue = true
                        break
                    }
                    firstPhoneSendAllowance -= 1
                }
                pendingAttempts += 1
                // Each outcome updates exactly one counter or map. Unconfirmed sends are kept by
                // row id until confirmCommittedSend sees their committed copy.
                when (val outcome = runUncoordinatedSendOutbox(
                    api = api,
                    sequencer = sequencer,
                    outbox = outbox,
                    preferredConversation = preferredConversation(),
                    recordKeys = recordKeys,
                    encryptOutboundRecord = encryptOutboundRecord,
                    outboundDeliveryContext = outboundDeliveryContext,
                    handleClaimed = handleClaimed,
                    handleClaimedRecord = handleClaimedRecord,
                    handleConfirmedDelivery = handleConfirmedDelivery,
                )) {
                    is OutboxSendOutcome.Sent -> sentMessages += 1
                    is OutboxSendOutcome.Recalled -> recallTurns += 1
                    is OutboxSendOutcome.Unconfirmed -> unconfirmedSends[outbox.rowId] = outcome.send
                    is OutboxSendOutcome.Retryable -> {
                        retryableFailures += 1
                        if (outcome.connectionLost) connectionFailures += 1
                    }
                    is OutboxSendOutcome.Permanent -> permanentFailures += 1
                }
                val incomingNow = incomingRevision()
                val outgoingNow = outgoingRevision()
                // Drains started from checkpoint pass afterWake and skip this step. Otherwise a
                // new incoming wake triggers one receive before the next send, and a new outgoing
                // wake marks another send turn due.
                if (!afterWake && (incomingNow != handledIncomingWake || outgoingNow != handledWake)) {
                    // A newer wake arrived while sending; let pending receives run first.
                    val outgoingWoke = outgoingNow != handledWake
                    handledIncomingWake = incomingNow
                    handledWake = outgoingNow
                    if (receivePendingWake()) urgentPasses += 1
                    if (outgoingWoke) sendTurnDue = true
                }
            }
            // This is cleared even after an early break, so the allowance limits only the first
            // drain of the pass.
            firstPhoneSweepPending = false
        }
        // A changed outgoing revision makes the send turn due, and the drain then runs as urgent.
        // With no new wake and no deferred turn, drainOutbox returns at once.
        suspend fun checkpoint() {
            val wake = outgoingRevision()
            if (wake != handledWake) {
                handledWake = wake
                sendTurnDue = true
            }
            drainOutbox(urgentOnly = sendTurnDue, afterWake = true)
        }
        // Stores the batch first, then fetches its media, passing drainOutbox so sends can run
        // while media is fetched.
        suspend fun receiveMedia(messages: List<RemoteMessage>) {
            receiveBatch(messages)
            runUncoordinatedFetchMedia(api, messages) { drainOutbox() }
        }
        suspend fun receiveWake(): Boolean {
            // Reads up to 25 messages after the last acknowledged cursor, which is null on the
            // first page of a pass. An empty page returns false and ends the receive loop.
            val page = api.receive(fromCursor = currentAck, limit = 25, includeQueued = true)
            page.accept(expectedConnectionCursor = currentAck)
            if (page.messages.isEmpty()) return false
            reportSyncPhase(SyncPhase.RECEIVING)
            // The cursor returned by the receive step becomes the starting point for the next
            // page.
            currentAck = runUncoordinatedReceivePending(
                page = page,
                recallServerCapable = recallCapable,
                deleteServerCapable = deleteCapable,
                blockedOutboxes = blockedOutboxes,
                receiveBatch = ::receiveMedia,
                handleDeleteMessages = handleDeleteMessages,
                decryptRemoteRecord = decryptRemoteRecord,
                validRecordSearchKey = validRecordSearchKey,
                recordKeys = recordKeys,
                confirmCommittedSend = ::confirmCommittedSend,
                checkpoint = ::checkpoint,
            )
            handled += page.messages.size
            return true
        }
        receivePendingWake = ::receiveWake
        // The order is: drain, receive pages with a checkpoint after each, then a final drain for
        // anything queued during receiving.
        try {
            drainOutbox()
            while (receivePendingWake()) {
                checkpoint()
            }
            drainOutbox()
            // The completion phase depends on whether any receipt outbox was blocked or any send
            // is still unconfirmed.
            reportSyncPhase(
                runUncoordinatedCompletionPhase(blockedOutboxes.isNotEmpty(), unconfirmedSends.isNotEmpty()),
            )
            return runUncoordinatedRunResult(
                handled,
                retryableFailures,
                urgentPasses,
                permanentFailures,
                sentMessages,
                recordEnforced = recordCapabilities?.enforceRecordWrites == true,
                unconfirmedSends = unconfirmedSends.values,
                connectionFailures = connectionFailures,
            )
        } catch (error: Exception) {
            // Any exception ends the pass with the counts gathered so far. Only the ERROR phase
            // also reports the failure class and then resets the sync status.
            val phase = runUncoordinatedFailurePhase(error)
            reportSyncPhase(phase)
            if (phase == SyncPhase.ERROR) {
                runUncoordinatedReportFailureClass(api, error)
                api.reportSyncStatus(null)
            }
            return runUncoordinatedFailureResult(
                handled,
                retryableFailures,
                urgentPasses,
                permanentFailures,
                sentMessages,
                recordEnforced = recordCapabilities?.enforceRecordWrites == true,
                unconfirmedSends = unconfirmedSends.values,
                connectionFailures = connectionFailures,
                error = error,
            )
        }
    }
    companion object {
        /**
         * Holds SyncRunPermit across opening the resource, creating the engine and running it, and
         * use closes the resource even when the run throws. runUncoordinated is called instead of
         * runOnce, so the permit is not requested a second time.
         */
        suspend fun runFreshWithResource(
            open: () -> AutoCloseable,
            createEngine: (AutoCloseable) -> SyncEngine,
        ): SyncRunResult = SyncRunPermit.withPermit {
            open().use { resource ->
                createEngine(resource).runUncoordinated()
            }
        }
    }
}
