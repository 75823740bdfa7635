/*
 * Keeps sealed per-message receipts for own outgoing messages in social_metadata and checks them
 * against FreshOrdinaryWriter's action log while a conversation has a cutover proposal. recordOwn
 * seals a receipt under PREFIX + conversation + ":" + clientId. When a proposal is open, it also
 * enqueues a writer action carrying the receipt hash. defer and retryUnfrozen send later changes
 * through the writer or FreshQueueRetry. capture reopens every receipt of the conversation, parks
 * those sealed before the proposal and matches the rest to the writer snapshot, while applyAbort
 * derives an abort plan, releases each enqueued message and records a hash of the per-action
 * outcomes. recordOwn, retryUnfrozen, applyAbort and capture fail unless the caller already holds
 * a write transaction.
 */
package com.welrilio.messenger.mlslab

import android.content.ContentValues
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.media.ProtectedAttachment
import com.welrilio.messenger.network.StructuredContent
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object FreshOrdinaryQueueReader {
    /**
     * The full key PREFIX + conversationId + ":" + clientId is both the social_metadata key and
     * the label given to localSeal and localOpen, so recordOwn, abortPlan and capture must build
     * it identically.
     */
    private const val PREFIX = "fresh-queue-v1:"

    /**
     * Hash input for a parked message's content: body, reply target, edit target and delete target
     * in that order, with JSON null for absent references, leaving out account, ids and revision.
     */
    private fun semantic(message: Message): ByteArray =
        JSONArray()
            .put(message.body)
            .put(message.replyToClientMessageId ?: JSONObject.NULL)
            .put(message.editOf ?: JSONObject.NULL)
            .put(message.deleteOf ?: JSONObject.NULL)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)

    /**
     * Rebuilds the receipt array that recordOwn seals. abortPlan and capture recompute it from the
     * stored row and require byte equality with the decrypted receipt, so any change in the
     * message, scope, send revision or proposal id fails verification. capture accepts such an
     * array only with eight fields, 2 first and the proposal id or null at index 7.
     */
    private fun frame(
        account: String,
        message: Message,
        scope: String,
        proposal: String?
    ) = JSONArray(
        FreshQueueRetry.receipt(
            account,
            message.conversationId,
            message.clientId,
            scope,
            message.sendRevision,
            message.body,
            message.replyToClientMessageId,
            message.editOf,
            message.deleteOf,
            proposal
        )
    )

    /**
     * JSON text of the message that the writer stores in each action; abortPlan compares it with
     * action.frame and capture compares its hash with enqueued.frameHash. sendRevision is written
     * as a string, so revision 7 appears as "7", and a null revision as JSON null.
     */
    private fun fullFrame(account: String, message: Message) = JSONArray()
        .put(account)
        .put(message.conversationId)
        .put(message.clientId)
        .put(message.body)
        .put(message.replyToClientMessageId ?: JSONObject.NULL)
        .put(message.editOf ?: JSONObject.NULL)
        .put(message.deleteOf ?: JSONObject.NULL)
        .put(message.createdAtMillis)
        .put(message.sendRevision?.toString() ?: JSONObject.NULL)
        .toString()

    /**
     * Returns false without writing when there is no identity or the conversation has no open
     * proposal; otherwise returns the writer's own result for the deferred action.
     */
    fun defer(
        database: MessageDatabase,
        message: Message,
        kind: String,
        revision: Long? = null
    ): Boolean {
        val account = database.socialValue("identity") ?: return false
        if (FreshOrdinaryWriter.proposal(
                database.writableDatabase,
                account,
                message.conversationId
            ) == null
        ) {
            return false
        }
        // Only reached once an identity and a proposal exist, so failed local protection is
        // rejected only in that case.
        check(!message.localProtectionFailed) { "fresh_queue_local_body_unavailable" }
        val scope = database.readableDatabase.rawQuery(
            "SELECT body_protection FROM messages WHERE client_id=? AND conversation_id=?",
            arrayOf(message.clientId, message.conversationId)
        ).use { cursor ->
            check(cursor.moveToFirst()) { "fresh_queue_projection_missing" }
            if (cursor.isNull(0)) null else cursor.getString(0)
        } ?: run {
            // A null body_protection means the message has no scope. Because a proposal was found
            // above, this check throws unless the proposal has disappeared since, and only then
            // does defer return false.
            check(FreshOrdinaryWriter.proposal(
                database.writableDatabase,
                account,
                message.conversationId
            ) == null) { "fresh_queue_scope_missing" }
            return false
        }
        return FreshOrdinaryWriter.defer(
            database.writableDatabase,
            account,
            message.conversationId,
            kind,
            message.clientId,
            scope,
            fullFrame(account, message),
            revision?.toString()
        )
    }

    /**
     * The receipt embeds the current proposal id or null; that field later decides whether capture
     * parks the message or matches it to a writer enqueue.
     */
    fun recordOwn(database: MessageDatabase, message: Message, scope: String) {
        check(database.writableDatabase.inTransaction()) { "fresh_ordinary_writer_required" }
        // Without an identity no receipt is written and the call returns silently.
        val account = database.socialValue("identity") ?: return
        check(message.isOwn &&
            message.status == MessageStatus.PENDING &&
            message.serverSequence == null
        )
        val proposal = FreshOrdinaryWriter.proposal(
            database.writableDatabase,
            account,
            message.conversationId
        )
        val bytes = frame(account, message, scope, proposal).toString()
            .toByteArray(StandardCharsets.UTF_8)
        try {
            val encrypted = CryptoStore(database.applicationContext, scope).use { crypto ->
                crypto.localSeal(
                    PREFIX + message.conversationId + ":" + message.clientId,
                    bytes
                )
            }
            // insertOrThrow raises on a failed insert instead of returning -1, so the failure
            // reaches the caller before any enqueue is made.
            database.writableDatabase.insertOrThrow(
                "social_metadata",
                null,
                ContentValues().apply {
                    put("key", PREFIX + message.conversationId + ":" + message.clientId)
                    put("value", Base64.getEncoder().encodeToString(encrypted))
                }
            )
            // Only messages recorded while a proposal is open get a writer enqueue; its digest is
            // the hash of the same plaintext that was sealed, which abortPlan and capture later
            // compare with receiptDigest.
            if (proposal != null) {
                FreshOrdinaryWriter.enqueue(
                    database.writableDatabase,
                    account,
                    message.conversationId,
                    proposal,
                    message.clientId,
                    scope,
                    fullFrame(account, message),
                    FreshCutoverStore.hash(bytes)
                )
            }
        } finally {
            // Clears the plaintext receipt whether sealing, inserting or enqueuing succeeded or
            // threw.
            bytes.fill(0)
        }
    }

    /**
     * Messages without an identity or without a scope get LEGACY_WITHOUT_RECEIPT; all others are
     * retried through FreshQueueRetry inside the caller's transaction.
     */
    fun retryUnfrozen(
        database: MessageDatabase,
        message: Message,
        revision: Long?
    ): FreshQueueRetry.Result {
        check(database.writableDatabase.inTransaction())
        val account = database.socialValue("identity") ?: return FreshQueueRetry.Result.LEGACY_WITHOUT_RECEIPT
        val scope = database.readableDatabase.rawQuery(
            "SELECT body_protection FROM messages WHERE client_id=? AND conversation_id=?",
            arrayOf(message.clientId, message.conversationId)
        ).use { cursor ->
            check(cursor.moveToFirst())
            if (cursor.isNull(0)) null else cursor.getString(0)
        } ?: run {
            // A message with no scope must not own a receipt; if one exists under its key the call
            // throws instead of returning the legacy result.
            check(database.socialValue(PREFIX + message.conversationId + ":" + message.clientId) == null) {
                "fresh_queue_scope_missing"
            }
            return FreshQueueRetry.Result.LEGACY_WITHOUT_RECEIPT
        }
        // Unlike defer, a message without a scope returns before its local protection state is
        // checked.
        check(!message.localProtectionFailed) { "fresh_queue_local_body_unavailable" }
        return FreshQueueRetry.retry(
            database.applicationContext,
            database.writableDatabase,
            account,
            message.conversationId,
            message.clientId,
            scope,
            message.sendRevision,
            revision,
            message.body,
            message.replyToClientMessageId,
            message.editOf,
            message.deleteOf
        )
    }

    /**
     * Does nothing once the ordinary store reports ABORTED; otherwise rebuilds the abort plan only
     * for its checks and discards it, so the call throws when the snapshot, rows or receipts no
     * longer support replaying the abort.
     */
    fun requireAbortReplayable(
        database: MessageDatabase,
        ordinary: FreshOrdinaryStore,
        proposal: FreshCutoverStore.Proposal
    ) {
        if (ordinary.require(proposal).phase == "ABORTED") return
        abortPlan(database, proposal)
    }

    /**
     * permit.recheck runs before any work and again after completion, so the permit is revalidated
     * at both ends of the release steps.
     */
    fun applyAbort(
        database: MessageDatabase,
        ordinary: FreshOrdinaryStore,
        permit: FreshCutoverStore.AbortComplete
    ): String {
        check(database.writableDatabase.inTransaction()) { "fresh_ordinary_writer_required" }
        permit.recheck()
        // A non-null result means this abort was already completed; returning it keeps a repeated
        // call from releasing the posts again.
        ordinary.completedAbort(permit)?.let { return it }
        val proposal = permit.proposal
        val plan = abortPlan(database, proposal)
        // Targets without an enqueue action were never queued through the writer and need no
        // release.
        plan.targets.forEach { target ->
            val enqueued = target.enqueued ?: return@forEach
            // A hide supersedes any pending retry.
            val retry = if (target.hidden) null else target.retry
            // The released revision is the surviving retry's desired revision, else the message's
            // current sendRevision; e.g. a retry with desiredRevision "9" releases 9 even if the
            // row still holds 8.
            FreshQueueRetry.releasePost(
                database.applicationContext,
                database.writableDatabase,
                permit,
                enqueued,
                target.storedBody,
                if (retry == null) {
                    target.message.sendRevision
                } else {
                    retry.desiredRevision?.toLong()
                },
                retry != null,
                target.hidden
            )
        }
        return ordinary.completeAbort(
            permit,
            plan.snapshot,
            plan.outcomes
        ).also { permit.recheck() }
    }

    /**
     * Derives, without writing, the per-message abort targets and a hash of every action's
     * outcome, throwing if the identity, phase, stored rows, source database or receipts differ
     * from what the actions recorded.
     */
    private fun abortPlan(database: MessageDatabase, p: FreshCutoverStore.Proposal): AbortPlan {
        check(database.writableDatabase.inTransaction() &&
            database.socialValue("identity") == p.account
        ) { "fresh_ordinary_owner_changed" }
        val snapshot = FreshOrdinaryWriter.abortSnapshot(
            database.writableDatabase,
            p.account,
            p
        )
        // Only a proposal still in PREPARING can be aborted; any other phase counts as terminal.
        check(snapshot.phase == "PREPARING") { "fresh_ordinary_terminal" }
        val actions = snapshot.intents
        // groupBy keeps the intents' order inside each group, so group.first() is the earliest
        // action on a message and lastOrNull below picks its latest retry.
        val groups = actions
            .groupBy { it.target }
            .values
        val targets = groups.map { group ->
            val action = group.first()
            // All actions on one message must share its frame and scope.
            check(group.all { it.frame == action.frame && it.scope == action.scope }) {
                "fresh_abort_action_changed"
            }
            val target = action.target
            val stored = database.storedMessage(target, p.conversation) ?: error("fresh_queue_projection_missing")
            check(!stored.localProtectionFailed) { "fresh_abort_action_changed" }
            check(fullFrame(p.account, stored) == action.frame) { "fresh_abort_action_changed" }
            // At most one enqueue per message, and if present it must be the group's first action,
            // so retries and hides on that message come after it.
            val enqueue = group.singleOrNull { it.kind == "enqueue" }
            check(group.count { it.kind == "enqueue" } <= 1 && (enqueue == null || enqueue === action)) {
                "fresh_abort_action_changed"
            }
            val retry = group.filter {
                it.kind == "retry"
            }.lastOrNull()
            val hidden = group.any { it.kind == "hide" }
            // The raw row must carry the actions' scope, have locally_visible 0 exactly when a
            // hide exists and, for an enqueued message, still lack a server sequence and device
            // context.
            val storedBody = database.writableDatabase.rawQuery(
                "SELECT body,body_protection,locally_visible,server_sequence,device_context FROM messages WHERE client_id=? AND conversation_id=?",
                arrayOf(action.target, p.conversation)
            ).use { cursor ->
                check(cursor.moveToFirst() &&
                    cursor.getString(1) == action.scope &&
                    cursor.getInt(2) == if (hidden) 0 else 1
                ) { "fresh_queue_projection_changed" }
                check(enqueue == null ||
                    (cursor.isNull(3) && cursor.isNull(4))
                ) { "fresh_abort_prepared_retry_requires_recovery" }
                // The raw body column is kept apart from stored.body and is what releasePost
                // receives.
                cursor.getString(0)
            }
            // A surviving retry must rest on an enqueue, and only plain text qualifies: structured
            // content, photo bodies and protected attachments need recovery instead.
            if (retry != null && !hidden) {
                check(enqueue != null) { "fresh_abort_retry_requires_recovery" }
                check(!StructuredContent.isStructured(stored.body) &&
                    !stored.body.startsWith("shumim-photo-v1:") &&
                    ProtectedAttachment.parse(stored.body) == null) {
                    "fresh_abort_retry_media_requires_recovery"
                }
            }
            enqueue?.let { enqueued ->
                check(stored.isOwn &&
                    stored.status in setOf(MessageStatus.PENDING, MessageStatus.FAILED)
                ) { "fresh_queue_projection_changed" }
                // The source path is the scope's hash under mls-lab-v1 in no-backup storage;
                // capture uses the same hash to find the legacy catalog entry.
                val sourcePath = File(
                    database.applicationContext.noBackupFilesDir,
                    "mls-lab-v1/" + FreshCutoverStore.hash(
                        action.scope.toByteArray(StandardCharsets.UTF_8)
                    ) + ".db"
                )
                check(sourcePath.isFile) { "fresh_queue_source_missing" }
                val encoded = database.socialValue(
                    PREFIX + p.conversation + ":" + action.target
                ) ?: error("fresh_queue_receipt_changed")
                // The length bound and the re-encoding round trip reject oversized or
                // non-canonical Base64 before decryption.
                check(encoded.length in 40..4096) { "fresh_queue_receipt_changed" }
                val receipt = Base64.getDecoder().decode(encoded)
                check(Base64.getEncoder().encodeToString(receipt) == encoded) { "fresh_queue_receipt_changed" }
                // Any sent record stored for the target stops the abort with a recovery error; its
                // bytes are cleared before throwing.
                CryptoStore(database.applicationContext, action.scope).use { crypto ->
                    crypto.sent(action.target, null)?.let { sent ->
                        sent.fill(0)
                        error("fresh_abort_prepared_retry_requires_recovery")
                    }
                    val plain = crypto.localOpen(
                        PREFIX + p.conversation + ":" + action.target,
                        receipt
                    )
                    try {
                        // The decrypted receipt must equal a frame rebuilt with this proposal's id
                        // and must hash to the digest the enqueue recorded.
                        val current = frame(
                            p.account,
                            stored,
                            action.scope,
                            p.id
                        ).toString().toByteArray(StandardCharsets.UTF_8)
                        check(plain.contentEquals(current) &&
                            FreshCutoverStore.hash(plain) ==
                            enqueued.receiptDigest
                        ) { "fresh_queue_receipt_changed" }
                    } finally {
                        plain.fill(0)
                    }
                }
            }
            // Each action becomes [ordinal, digest, outcome]. E.g. enqueue, retry 1, retry 2
            // without a hide give receipt_rebound, superseded_by_retry, queued_plain; with a hide
            // both retries become superseded_by_hide and the hide hidden_retained.
            group.map {
                val outcome = when (it.kind) {
                    "enqueue" -> "receipt_rebound"
                    "retry" -> when {
                        hidden -> "superseded_by_hide"
                        it === retry -> "queued_plain"
                        else -> "superseded_by_retry"
                    }
                    "hide" -> "hidden_retained"
                    else -> error("fresh_writer_action_kind")
                }
                JSONArray().put(it.ordinal).put(it.digest).put(outcome)
            } to AbortTarget(stored, storedBody, action.scope, enqueue, retry, hidden)
        }
        // Rows from all targets are re-sorted by ordinal, so the replay document and its hash do
        // not depend on grouping order.
        val actionRows = targets.flatMap { it.first }.sortedBy { it.getInt(0) }
        val replay = JSONArray()
            .put("shumim-fresh-abort-replay-v1").put(p.binding()).put(snapshot.revision)
            .put(snapshot.actions).put(snapshot.tail)
            .put(JSONArray(actionRows)).toString().toByteArray(Charsets.UTF_8)
        return AbortPlan(
            snapshot,
            targets.map { it.second },
            FreshCutoverStore.hash(replay)
        )
    }

    /**
     * Verifies every receipt of the proposal's conversation and returns the pre-proposal receipts
     * to park plus all verified ids; ids in preparedIds are skipped.
     */
    fun capture(
        database: MessageDatabase,
        proposal: FreshCutoverStore.Proposal,
        catalog: FreshLegacyCatalog.Snapshot,
        preparedIds: Set<String>
    ): Captured {
        check(database.writableDatabase.inTransaction() &&
            database.socialValue("identity") == proposal.account
        ) { "fresh_ordinary_owner_changed" }
        check(preparedIds.size <= 4096)
        val bySource = catalog.entries.associateBy { it.locator }
        val snapshot = FreshOrdinaryWriter.snapshot(
            database.writableDatabase,
            proposal.account,
            proposal.conversation,
            proposal.id
        )
        // A message enqueued through the writer must not also appear among the prepared ids.
        check(snapshot.enqueued.keys.none { it in preparedIds }) {
            "fresh_post_freeze_message_prepared_on_old_route"
        }
        val receiptIds = mutableSetOf<String>()
        val afterIds = mutableSetOf<String>()
        val parked = mutableListOf<FreshOrdinaryStore.Parked>()
        // Keys are visited in sorted order and capped at 16,384 rows; each key's suffix is taken
        // as the message client id.
        database.readableDatabase.rawQuery(
            "SELECT key,value FROM social_metadata WHERE key LIKE ? ORDER BY key",
            arrayOf("$PREFIX${proposal.conversation}:%")
        ).use { cursor ->
            var visited = 0
            while (cursor.moveToNext()) {
                check(++visited <= 16_384) { "fresh_queue_limit" }
                val key = cursor.getString(0)
                val id = key.removePrefix(PREFIX + proposal.conversation + ":")
                FreshCutoverStore.messageId(id)
                if (id in preparedIds) continue
                // The row is looked up by client id alone, so a receipt filed under this
                // conversation for a message now in another conversation throws.
                val conversation = database.readableDatabase.rawQuery(
                    "SELECT conversation_id FROM messages WHERE client_id=?",
                    arrayOf(id)
                ).use { projection ->
                    check(projection.moveToFirst()) { "fresh_queue_projection_missing" }
                    projection.getString(0)
                }
                check(conversation == proposal.conversation) { "fresh_queue_conversation_changed" }
                val message = database.storedMessage(id, conversation)
                    ?: error("fresh_queue_projection_missing")
                check(message.isOwn && !message.localProtectionFailed) {
                    "fresh_queue_ownership_changed"
                }
                val scope = database.readableDatabase.rawQuery(
                    "SELECT body_protection FROM messages WHERE client_id=?",
                    arrayOf(id)
                ).use { projection ->
                    check(projection.moveToFirst() && !projection.isNull(0)) { "fresh_queue_scope_missing" }
                    projection.getString(0)
                }
                // The catalog is keyed by the scope's hash, so every receipt must point at a
                // legacy source with the same owner and conversation.
                val entry = bySource[FreshCutoverStore.hash(
                    scope.toByteArray(StandardCharsets.UTF_8)
                )] ?: error("fresh_queue_source_missing")
                check(entry.owner == proposal.account && entry.conversation == proposal.conversation) {
                    "fresh_queue_source_changed"
                }
                val encoded = cursor.getString(1)
                check(encoded.length in 40..4096) { "fresh_queue_receipt_size" }
                val receipt = Base64.getDecoder().decode(encoded)
                check(Base64.getEncoder().encodeToString(receipt) == encoded)
                val plain = CryptoStore(database.applicationContext, scope).use { crypto ->
                    crypto.localOpen(PREFIX + conversation + ":" + id, receipt)
                }
                try {
                    check(plain.size <= 2_048) { "fresh_queue_receipt_changed" }
                    val fields = JSONArray(String(plain, StandardCharsets.UTF_8))
                    // Index 7 holds the proposal id the receipt was sealed with, null when
                    // recordOwn ran with no open proposal.
                    check(fields.length() == 8 && fields.getInt(0) == 2) { "fresh_queue_receipt_changed" }
                    val proposalId = if (fields.isNull(7)) null else fields.getString(7)
                    val current = frame(proposal.account, message, scope, proposalId).toString()
                        .toByteArray(StandardCharsets.UTF_8)
                    check(plain.contentEquals(current)) { "fresh_queue_receipt_changed" }
                    receiptIds += id
                    // Receipts without a proposal id are parked with the content hash, receipt
                    // hash and send revision, and must belong to a PENDING or FAILED message that
                    // has a revision.
                    if (proposalId == null) {
                        if (id !in preparedIds) {
                            check(message.status == MessageStatus.PENDING || message.status == MessageStatus.FAILED) {
                                "fresh_queue_terminal_evidence_missing"
                            }
                            val revision = checkNotNull(message.sendRevision) { "fresh_queue_revision_missing" }
                            parked += FreshOrdinaryStore.Parked(
                                id,
                                scope,
                                FreshCutoverStore.hash(semantic(message)),
                                FreshCutoverStore.hash(plain),
                                revision
                            )
                        }
                    } else {
                        // Receipts sealed under a proposal must name this proposal and match the
                        // writer's enqueue entry in scope, receipt digest and frame hash.
                        check(proposalId == proposal.id) { "fresh_queue_proposal_changed" }
                        val enqueued = checkNotNull(snapshot.enqueued[id]) {
                            "fresh_post_freeze_message_missing"
                        }
                        check(enqueued.scope == scope &&
                            enqueued.receiptDigest == FreshCutoverStore.hash(plain) &&
                            enqueued.frameHash == FreshCutoverStore.hash(
                                fullFrame(proposal.account, message).toByteArray(StandardCharsets.UTF_8)
                            )) { "fresh_post_freeze_message_changed" }
                        afterIds += id
                    }
                } finally {
                    plain.fill(0)
                }
            }
        }
        // Every queued own message must be prepared or carry a verified receipt.
        database.readableDatabase.rawQuery(
            "SELECT client_id FROM messages WHERE conversation_id=? AND is_own=1 AND status IN ('PENDING','FAILED') ORDER BY client_id",
            arrayOf(proposal.conversation)
        ).use { pending ->
            var count = 0
            // More than 4,096 such messages throws instead of being partly checked.
            while (pending.moveToNext()) {
                check(++count <= 4096) { "fresh_queue_limit" }
                val id = pending.getString(0)
                check(id in preparedIds || id in receiptIds) {
                    "fresh_old_unprepared_queue_requires_recovery"
                }
            }
        }
        // The converse check: each writer enqueue must have had a matching receipt above, e.g. an
        // enqueue for m1 with no receipt row fails here.
        check(afterIds == snapshot.enqueued.keys) { "fresh_post_freeze_receipt_missing" }
        return Captured(parked.sortedBy { it.id }, receiptIds)
    }

    /**
     * Result of capture: the receipts to park, and every id whose receipt was verified, whether
     * parked or matched to an enqueue.
     */
    data class Captured(
        val parked: List<FreshOrdinaryStore.Parked>,
        val receiptIds: Set<String>
    )

    /**
     * One message's abort state: the stored message and raw body, its scope, its enqueue and
     * latest retry actions if any, and whether a hide exists.
     */
    private data class AbortTarget(
        val message: Message,
        val storedBody: String,
        val scope: String,
        val enqueued: FreshOrdinaryWriter.Action?,
        val retry: FreshOrdinaryWriter.Action?,
        val hidden: Boolean
    )

    /**
     * outcomes holds the hash of the replay document, not the outcome rows themselves.
     */
    private data class AbortPlan(
        val snapshot: FreshOrdinaryWriter.Snapshot,
        val targets: List<AbortTarget>,
        val outcomes: String
    )
}
