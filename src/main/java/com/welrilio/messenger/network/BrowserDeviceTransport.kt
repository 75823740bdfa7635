/*
 * Synchronizes this device with server-hosted message contexts: it fetches and checks context
 * descriptors, key packages and welcomes, has the worker's engine create, join or validate the
 * group, then reads inbox pages, applies and acknowledges incoming wires and posts pending
 * outgoing ones. Server replies pass BrowserDeviceRoster.exact and typed checks before they reach
 * the engine, and all engine access goes through worker.use with the state that adopt returned.
 * sync or syncBacklog must yield a ready state before receiveBatch or flush use it. pollBounded
 * walks merged pages of assignments and parks per-context failures, while deliver, receiveKnown
 * and receivePhoto handle single contexts, rerunning projections after commits and failures.
 */
package com.welrilio.messenger.network

import com.welrilio.messenger.data.BrowserProjectionResult
import com.welrilio.messenger.data.BrowserTimelineProjection
import com.welrilio.messenger.data.ReadReceipt
import com.welrilio.messenger.mlslab.DeviceClientCapabilities
import com.welrilio.messenger.mlslab.DeviceInboxWalk
import com.welrilio.messenger.mlslab.DevicePhotoBody
import com.welrilio.messenger.mlslab.DeviceProtectedMediaBody
import com.welrilio.messenger.mlslab.GroupMembershipAction
import com.welrilio.messenger.mlslab.PersonalContactNote
import com.welrilio.messenger.mlslab.PersonalContactNoteAction
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import java.util.Base64
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * self is this device's id, compared against package owners, leaders and senders. request takes a
 * method, a path and an optional body and returns the response text. get and post call checkAccess
 * before and after each request, so a failing check aborts before the call or discards the
 * response after it. photos is needed only when a photo or protected-media body is sent or
 * received, where checkNotNull makes its absence fail. timing may be null, which skips every span.
 */
internal class BrowserDeviceTransport(
    private val self: String,
    private val request: (String, String, String?) -> String,
    private val worker: BrowserPrimaryWorker,
    private val checkAccess: () -> Unit,
    private val photos: BrowserDevicePhotos? = null,
    private val timing: BrowserTiming? = null,
) {
    /**
     * Root of every context path; requests append the context id and subpaths such as /backlog,
     * /messages, /welcome, /settlement and /acknowledgements.
     */
    private val base = "/v3/link/contexts"

    /**
     * One validated key package from a context response: id equals BrowserDeviceRoster.hash of
     * bytes, and expires is at least the context's setup deadline.
     */
    private data class Package(
        val device: String,
        val id: String,
        val bytes: ByteArray,
        val expires: Long,
    )

    /**
     * Parsed context before adoption. setup and packages sit beside state so adopt can compare
     * them with the response to the welcome PUT; welcome is null exactly when the status is
     * reserved.
     */
    private data class Context(
        val state: BrowserDeviceContextState,
        val setup: Long,
        val packages: List<Package>,
        val welcome: ByteArray?,
    )

    /**
     * Shared between receiveBatch and its caller for timeline projections. required is set true
     * whenever entries are applied and set to the pending flag after a visible message is
     * projected, so the caller reruns the projection only when the last applied batch left work
     * unprojected.
     */
    private class ProjectionProgress {
        var required = true
    }

    /**
     * Result of one inbox page: messages applied and acknowledged, the count of entries left
     * deferred or failed, and whether another page or pending projection work remains.
     */
    private data class Received(
        val messages: List<PrimaryDeviceMessages.Message>,
        val deferred: Int,
        val more: Boolean,
    )

    private fun get(path: String): JSONObject {
        checkAccess()
        /**
         * The JSONObject constructor throws JSONException when the response is not a JSON object;
         * pollBounded parks such failures per context.
         */
        return JSONObject(request("GET", path, null)).also { checkAccess() }
    }

    /**
     * method defaults to POST; adopt passes PUT when committing the welcome.
     */
    private fun post(path: String, body: JSONObject, method: String = "POST"): JSONObject {
        checkAccess()
        return JSONObject(request(method, path, body.toString())).also { checkAccess() }
    }

    /**
     * Decodes strict base64. The length bound is the encoded size of max bytes: max 16384 gives
     * (16386 / 3) * 4 = 21848 characters, so oversized text is rejected before decoding. The
     * re-encode comparison rejects any text that is not the canonical padded form of its bytes,
     * and an empty result fails too.
     */
    private fun bytes(value: Any?, max: Int): ByteArray {
        check(
            value is String && value.length <= (max + 2) / 3 * 4,
        ) { "invalid_wire" }
        // Base64.getDecoder throws IllegalArgumentException for characters outside the basic
        // alphabet, which pollBounded parks like a failed check.
        val decoded = Base64.getDecoder().decode(value)
        check(
            decoded.isNotEmpty() && decoded.size <= max &&
                Base64.getEncoder().encodeToString(decoded) == value,
        ) { "invalid_wire" }
        return decoded
    }

    /**
     * Accepts integers from 1 up to, but excluding, 9,007,199,254,740,991; used here for deadlines
     * and expiry times compared with System.currentTimeMillis.
     */
    private fun number(value: Any?): Long {
        val result = BrowserDeviceRoster.integer(value)
        check(result in 1..<9_007_199_254_740_991L) { "Check failed." }
        return result
    }

    /**
     * Sequences stay decimal strings. The pattern allows 1 to 19 digits with no leading zero, and
     * toLongOrNull turns values beyond Long.MAX_VALUE, such as 9999999999999999999, into null and
     * then 0, so they fail the positivity test.
     */
    private fun sequence(value: Any?): String {
        check(
            value is String && value.matches(Regex("[1-9][0-9]{0,18}")) &&
                (value.toLongOrNull() ?: 0L) > 0,
        ) {
            "invalid_sequence"
        }
        return value
    }

    /**
     * Validates one context object and builds its state. With backlog set, a proof field is also
     * required, the status must be sealed, exactly one package must be present and it must belong
     * to this device, and the leader package check is skipped.
     */
    private fun context(value: JSONObject, backlog: Boolean = false): Context {
        BrowserDeviceRoster.exact(
            value,
            "descriptor",
            "status",
            "setupUntil",
            "retainUntil",
            "packages",
            "welcome",
            *if (backlog) arrayOf("proof") else emptyArray(),
        )
        val descriptor = BrowserDeviceContext(value.getJSONObject("descriptor"))
        val status = value.get("status")
        check(
            status == "ready" ||
                status == "sealed" ||
                status == "reserved",
        ) { "invalid_context_status" }
        // ready means a welcome exists (ready or sealed). writable is false only when the context
        // is sealed, so a sealed context can still be received from, but flush posts nothing to
        // it.
        val ready = status == "ready" || status == "sealed"
        val writable = status != "sealed"
        check(!backlog || (ready && !writable)) { "invalid_backlog_context" }
        val setup = number(value.get("setupUntil"))
        val retain = number(value.get("retainUntil"))
        // A ready context must still be inside its retention, a reserved one inside its setup
        // window. For example, a reserved context whose setupUntil has passed fails as
        // context_expired even when retainUntil still lies ahead.
        check(
            retain >= setup &&
                (if (ready) retain else setup) > System.currentTimeMillis(),
        ) { "context_expired" }
        val encodedPackages = value.getJSONArray("packages")
        // The allowed package count depends on the descriptor version: version 1 needs 2 to 12,
        // version 3 allows 1 to 100, and any other version allows 1 to 12. Backlog responses carry
        // exactly one.
        check(
            if (backlog) {
                encodedPackages.length() == 1
            } else {
                encodedPackages.length() in
                    (if (descriptor.version == 1) 2 else 1)..(if (descriptor.version == 3) 100 else 12)
            },
        ) { "Check failed." }
        val packages = List(encodedPackages.length()) { index ->
            val item = encodedPackages.getJSONObject(index)
            BrowserDeviceRoster.exact(item, "deviceId", "id", "expiresAt", "keyPackage")
            val device = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(item, "deviceId"))
            val bytes = bytes(item.get("keyPackage"), 16384)
            val id = BrowserDeviceRoster.string(item, "id")
            val expires = number(item.get("expiresAt"))
            // A key package may lapse at most one week before the context's retention ends.
            check(
                id == BrowserDeviceRoster.hash(bytes) &&
                    expires >= setup &&
                    retain <= expires + 604_800_000L,
            ) { "invalid_context_package" }
            Package(device, id, bytes, expires)
        }
        // Each device may hold at most one package, this device must hold one, and outside backlog
        // the leader must too, because adopt looks these up with single and with leader
        // comparisons.
        check(packages.map { it.device }.distinct().size == packages.size) { "Check failed." }
        check(packages.any { it.device == self }) { "Check failed." }
        check(backlog || packages.any { it.device == descriptor.leader }) { "Check failed." }
        // The welcome is present exactly when the status is ready or sealed, and it must then
        // decode to at most 262144 bytes.
        val welcome = if (ready) {
            bytes(value.get("welcome"), 262144)
        } else {
            check(value.isNull("welcome")) { "Check failed." }
            null
        }
        // The proof is kept as compact JSON text of at most 262144 UTF-8 bytes. Its presence marks
        // a state as backlog for receiveBatch and pollBounded.
        val proof = if (backlog) {
            value.getJSONObject("proof").toString().also {
                check(it.toByteArray(Charsets.UTF_8).size <= 262144) {
                    "Check failed."
                }
            }
        } else {
            null
        }
        return Context(BrowserDeviceContextState(descriptor, ready, retain, writable, proof), setup, packages, welcome)
    }

    /**
     * Validates a fetched context and brings the local engine in line with it, returning the state
     * that later calls pass to worker.use. Inside worker.use the package owners must equal the
     * policy's member ids, or be only this device for backlog, and then this device's package is
     * prepared. The leader creates the group and gets welcome bytes, and other devices join once a
     * welcome exists. A backlog leader only validates the welcome, and a non-leader of a reserved
     * context leaves the engine untouched.
     */
    private fun adopt(
        raw: JSONObject,
        expected: String,
        backlog: Boolean = false,
    ): BrowserDeviceContextState {
        val setup = timing?.begin(BrowserTiming.Phase.CONTEXT_ADOPT)
        try {
            var existing = context(raw, backlog)
            // Rejects a response that describes a different context from the one requested.
            check(existing.state.descriptor.contextId == expected) { "context_id_changed" }
            val generated = worker.use(existing.state) { engine, policy ->
                check(
                    if (backlog) {
                        existing.packages.single().device == self
                    } else {
                        existing.packages.map { it.device }.toSet() ==
                            policy.members.map { it.id }.toSet()
                    },
                ) { "context_members_changed" }
                val mine = existing.packages.single { it.device == self }
                engine.prepare(policy, mine.id)
                when {
                    backlog && existing.state.descriptor.leader == self -> null.also {
                        engine.validateWelcome(policy, checkNotNull(existing.welcome))
                    }
                    backlog -> null.also { engine.join(policy, checkNotNull(existing.welcome)) }
                    existing.state.descriptor.leader == self -> engine.create(
                        policy,
                        existing.packages.filter { it.device != self }.associate { it.device to it.bytes },
                    )
                    existing.state.ready -> null.also { engine.join(policy, checkNotNull(existing.welcome)) }
                    else -> null
                }
            }
            // Backlog adoption uploads nothing, so the sealed state is returned as parsed.
            if (backlog) return existing.state
            if (existing.state.descriptor.leader == self) {
                val welcome = checkNotNull(generated)
                // On the leader's first adoption of a reserved context, the welcome is PUT. The
                // echoed context must keep the digest, the setup and retention deadlines, the
                // device-to-package mapping and the exact welcome bytes, so any change to members
                // or keys during the commit fails as context_commit_changed.
                if (!existing.state.ready) {
                    val committed = context(
                        post(
                            "$base/$expected/welcome",
                            JSONObject().put(
                                "welcome",
                                Base64.getEncoder().encodeToString(welcome),
                            ),
                            method = "PUT",
                        ),
                    )
                    check(
                        committed.state.ready &&
                            committed.state.descriptor.digest == existing.state.descriptor.digest &&
                            committed.setup == existing.setup &&
                            committed.state.retainUntil == existing.state.retainUntil &&
                            committed.packages.associate { it.device to it.id } ==
                            existing.packages.associate { it.device to it.id } &&
                            committed.welcome.contentEquals(welcome),
                    ) { "context_commit_changed" }
                    existing = committed
                } else {
                    // When the context is already ready, the stored welcome must equal what create
                    // just produced on this device; a mismatch fails as context_welcome_changed.
                    check(existing.welcome.contentEquals(welcome)) { "context_welcome_changed" }
                }
            }
            return existing.state
        } finally {
            timing?.end(setup)
        }
    }

    /**
     * Fetches one context by id and adopts it. The span here covers only the network fetch, while
     * adopt records its own CONTEXT_ADOPT span.
     */
    fun sync(id: String): BrowserDeviceContextState {
        BrowserDeviceRoster.uuid(id)
        val fetched = timing?.begin(BrowserTiming.Phase.CONTEXT_GET)
        val raw = try {
            get("$base/$id")
        } finally {
            timing?.end(fetched)
        }
        return adopt(raw, id)
    }

    /**
     * Same as sync, but it reads the /backlog subpath with backlog validation, so the result is a
     * sealed state carrying a proof. receivePhoto also uses it as a fallback.
     */
    fun syncBacklog(id: String): BrowserDeviceContextState {
        BrowserDeviceRoster.uuid(id)
        val fetched = timing?.begin(BrowserTiming.Phase.CONTEXT_GET)
        val raw = try {
            get("$base/$id/backlog")
        } finally {
            timing?.end(fetched)
        }
        return adopt(raw, id, backlog = true)
    }

    /**
     * Posts the worker's proposed descriptor and checks that the server kept it. The proposal's
     * contextId and leaderDeviceId are written over the server's descriptor before the digests are
     * compared, so only those two fields may differ. Adoption then continues under the server's
     * contextId, and adopt creates the group if the server's leader is this device.
     */
    fun reserve(conversation: String): BrowserDeviceContextState {
        val proposal = worker.proposal(conversation)
        val raw = post("$base", JSONObject().put("descriptor", proposal.json()))
        val committed = BrowserDeviceContext(raw.getJSONObject("descriptor"))
        val descriptor = BrowserDeviceContext(
            committed.json().put("contextId", proposal.contextId).put("leaderDeviceId", proposal.leader),
        )
        check(descriptor.digest == proposal.digest) { "reserved_context_changed" }
        return adopt(raw, committed.contextId)
    }

    /**
     * Asks the server whether messageId was accepted in the context. evidence from the worker
     * supplies the local wire digest, and when present its body must match, so two bodies under
     * one id fail. The reply must echo messageId and the same digest, or null without evidence.
     * accepted also requires local evidence and a valid sequence, not_accepted requires a null
     * sequence, and any other status fails.
     */
    fun settle(
        c: BrowserDeviceContextState,
        messageId: String,
        body: String,
    ): Boolean {
        val evidence = worker.evidence(c, messageId)
        check(evidence == null || evidence.body == body) { "device_message_collision" }
        val raw = post(
            "$base/${c.descriptor.contextId}/settlement",
            JSONObject()
                .put("messageId", messageId)
                .put("wireDigest", evidence?.wireDigest ?: JSONObject.NULL),
        )
        BrowserDeviceRoster.exact(
            raw,
            "messageId",
            "status",
            "sequence",
            "wireDigest",
        )
        check(
            raw.get("messageId") == messageId &&
                if (evidence == null) {
                    raw.isNull("wireDigest")
                } else {
                    raw.get("wireDigest") == evidence.wireDigest
                },
        ) { "invalid_message_ack" }
        return when (raw.get("status")) {
            "accepted" -> true.also {
                check(evidence != null) { "Check failed." }
                sequence(raw.get("sequence"))
            }

            "not_accepted" -> false.also { check(raw.isNull("sequence")) { "Check failed." } }
            else -> error("invalid_message_ack")
        }
    }

    /**
     * Wraps pageUnmeasured in a CONTEXT_PAGE span.
     */
    private fun page(after: String?): Pair<List<JSONObject>, String?> {
        val span = timing?.begin(BrowserTiming.Phase.CONTEXT_PAGE)
        try {
            return pageUnmeasured(after)
        } finally {
            timing?.end(span)
        }
    }

    /**
     * Builds one merged page of assignments from two server lists read from the same after cursor.
     * Visible contexts, up to 32, are fully validated through context, and backlog entries, up to
     * 16, give only ids. Rows are returned as raw JSON, with backlog rows synthesized as a
     * contextId plus backlog true.
     */
    private fun pageUnmeasured(after: String?): Pair<List<JSONObject>, String?> {
        if (after != null) BrowserDeviceRoster.uuid(after)
        // cursor holds the last accepted backlog id, starting from after or from the empty string,
        // so backlog ids must rise strictly in string order.
        var cursor = after ?: ""
        val raw = get(
            "$base${
                if (after == null) {
                    ""
                } else {
                    "?after=$after"
                }
            }",
        )
        BrowserDeviceRoster.exact(raw, "contexts", "nextAfter")
        val encoded = raw.getJSONArray("contexts")
        check(encoded.length() <= 32) { "Check failed." }
        val nextAfter =
            if (raw.isNull("nextAfter")) {
                null
            } else {
                BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(raw, "nextAfter"))
            }
        val visible = List(encoded.length()) { index -> context(encoded.getJSONObject(index)) }
        check(visible.map { it.state.descriptor.contextId }.distinct().size == visible.size) {
            "Check failed."
        }
        // A non-null cursor equal to the requested one would make callers fetch the same page
        // again without end.
        check(nextAfter == null || nextAfter != after) { "context_cursor_stalled" }
        val pendingRaw = get(
            "$base/backlog${
                if (after == null) {
                    ""
                } else {
                    "?after=$after"
                }
            }",
        )
        BrowserDeviceRoster.exact(pendingRaw, "contexts", "nextAfter")
        val pendingEncoded = pendingRaw.getJSONArray("contexts")
        check(pendingEncoded.length() <= 16) { "Check failed." }
        val pendingNext =
            if (pendingRaw.isNull("nextAfter")) {
                null
            } else {
                BrowserDeviceRoster.uuid(pendingRaw.getString("nextAfter"))
            }
        check(pendingNext == null || pendingNext > cursor) { "context_cursor_stalled" }
        val pending =
            List(pendingEncoded.length()) { index ->
                val item = pendingEncoded.getJSONObject(index)
                BrowserDeviceRoster.exact(item, "contextId", "conversationId")
                val id = BrowserDeviceRoster.uuid(item.getString("contextId"))
                BrowserDeviceRoster.uuid(item.getString("conversationId"))
                // Each backlog id must exceed the previous one and must not pass the backlog
                // list's own nextAfter.
                check(id > cursor && (pendingNext == null || id <= pendingNext)) {
                    "Check failed."
                }
                cursor = id
                JSONObject().put("contextId", id).put("backlog", true)
            }
        // The merged page reaches only to the smaller of the two continuation cursors, and is
        // unlimited when both lists are finished. For example, a visible nextAfter c and a backlog
        // nextAfter b give limit b, so a visible row c is dropped here and left for the call that
        // starts after b.
        val limit = listOfNotNull(nextAfter, pendingNext).minOrNull()
        // distinctBy keeps the first occurrence, so a context found in both lists stays as its
        // visible row rather than as a backlog marker. Rows are then cut at limit and sorted by
        // context id as strings.
        val rows =
            encoded.let { pageRows ->
                List(visible.size) { index -> pageRows.getJSONObject(index) }
            }.plus(pending)
                .distinctBy { row ->
                    if (row.optBoolean("backlog")) {
                        row.getString("contextId")
                    } else {
                        row.getJSONObject("descriptor").getString("contextId")
                    }
                }
                .filter { row ->
                    val id =
                        if (row.optBoolean("backlog")) {
                            row.getString("contextId")
                        } else {
                            row.getJSONObject("descriptor").getString("contextId")
                        }
                    limit == null || id <= limit
                }
                .sortedBy { row ->
                    if (row.optBoolean("backlog")) {
                        row.getString("contextId")
                    } else {
                        row.getJSONObject("descriptor").getString("contextId")
                    }
                }
        return rows to limit
    }

    /**
     * Receives one context that must belong to conversation; the first context parse only checks
     * the conversation before adopt parses the same response again. For a
     * BrowserTimelineProjection, a ProjectionProgress lets the final projection be skipped when
     * receiveBatch already projected the last visible message with nothing pending. Otherwise, and
     * on any failure, committed messages are projected before returning or rethrowing.
     */
    fun receiveKnown(
        id: String,
        conversation: String,
        projection: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean,
    ): BrowserDeviceDeliveryResult {
        BrowserDeviceRoster.uuid(id)
        BrowserDeviceRoster.uuid(conversation)
        checkAccess()
        val fetched = timing?.begin(BrowserTiming.Phase.CONTEXT_GET)
        val raw = try {
            get("$base/$id")
        } finally {
            timing?.end(fetched)
        }
        check(context(raw).state.descriptor.conversationId == conversation) { "device_conversation_changed" }
        val state = adopt(raw, id)
        check(state.ready) { "context_not_ready" }
        val progress = if (projection is BrowserTimelineProjection) ProjectionProgress() else null
        val batch = try {
            receiveBatch(state, projection, progress)
        } catch (error: Throwable) {
            if (progress == null || progress.required) {
                projectCommitted(state, projection)
            }
            throw error
        }
        val pending = if (progress != null && !progress.required) false else projectCommitted(state, projection)
        checkAccess()
        // Reports one processed context and nothing sent; the last flag is set for another inbox
        // page or for pending projection work.
        return BrowserDeviceDeliveryResult(
            1,
            batch.deferred,
            0,
            batch.messages.size,
            null,
            batch.more || pending,
        )
    }

    /**
     * Adopts every row of one page, backlog rows through syncBacklog, and returns the states with
     * the page cursor. Unlike pollBounded, one bad context fails the whole call.
     */
    fun assignments(after: String? = null): Pair<List<BrowserDeviceContextState>, String?> {
        val (rows, next) = page(after)
        return rows.map { row ->
            if (row.optBoolean("backlog")) {
                syncBacklog(row.getString("contextId"))
            } else {
                adopt(row, row.getJSONObject("descriptor").getString("contextId"))
            }
        } to next
    }

    /**
     * Delegates to pollBounded with its default limit of 48 contexts and a deferral callback that
     * does nothing.
     */
    fun poll(
        after: String? = null,
        projection: ((BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean)? = null,
        receiveOnly: Boolean = false,
        mayDeferEmpty: (BrowserDeviceContextState) -> Boolean = { false },
    ): BrowserDeviceDeliveryResult =
        pollBounded(
            after = after,
            projection = projection,
            receiveOnly = receiveOnly,
            mayDeferEmpty = mayDeferEmpty,
        )

    /**
     * Handles up to maxContexts assignments from one page: each is adopted, received, projected
     * and flushed, and the outcomes are counted into a BrowserDeviceDeliveryResult. Failed checks,
     * JSON errors and other transport errors are parked as deferred so the remaining contexts
     * continue. Cancellation, authentication and device_revoked errors end the whole poll.
     */
    fun pollBounded(
        after: String? = null,
        projection: ((BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean)? = null,
        receiveOnly: Boolean = false,
        mayDeferEmpty: (BrowserDeviceContextState) -> Boolean = { false },
        maxContexts: Int = 48,
        onDeferred: (Exception) -> Unit = {},
    ): BrowserDeviceDeliveryResult {
        require(maxContexts in 1..48)
        var deferred = 0
        var processed = 0
        var sent = 0
        var received = 0
        val (rows, next) = page(after)
        val visible = rows.take(maxContexts)
        // When the page is cut short, the returned cursor is the id of the last row handled, so
        // the next call resumes right after it; otherwise it is the page cursor. For example, 30
        // rows with maxContexts 10 give the tenth row's id.
        val outcomeCursor =
            if (visible.size < rows.size) {
                val row = visible.last()
                if (row.optBoolean("backlog")) {
                    row.getString("contextId")
                } else {
                    row.getJSONObject("descriptor").getString("contextId")
                }
            } else {
                next
            }
        var more = false
        // Counts a deferral and reports it to onDeferred. Failures inside onDeferred are swallowed
        // so reporting cannot stop the poll, except cancellation, which is rethrown.
        fun parked(exception: Exception) {
            deferred++
            try {
                onDeferred(exception)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
        for (row in visible) {
            checkAccess()
            try {
                // Receive-only shortcut for non-backlog rows: when a context is ready and writable
                // and mayDeferEmpty allows it, the first inbox page is read. If that page is
                // empty, the context counts as processed without adopt or engine work; a non-empty
                // inbox falls through to the full path.
                if (receiveOnly && !row.optBoolean("backlog")) {
                    val preview = context(row).state
                    if (preview.ready && preview.writable && mayDeferEmpty(preview)) {
                        val inboxSpan = timing?.begin(BrowserTiming.Phase.INBOX_GET)
                        val inbox = try {
                            get("$base/${preview.descriptor.contextId}/messages")
                        } finally {
                            timing?.end(inboxSpan)
                        }
                        BrowserDeviceRoster.exact(inbox, "messages", "nextAfter")
                        val encoded = inbox.getJSONArray("messages")
                        check(encoded.length() <= 64) { "Check failed." }
                        if (encoded.length() == 0) {
                            // An empty page must carry no continuation cursor.
                            check(inbox.isNull("nextAfter")) { "empty_inbox_cursor" }
                            checkAccess()
                            processed++
                            continue
                        }
                    }
                }
                val current = if (row.optBoolean("backlog")) {
                    syncBacklog(row.getString("contextId"))
                } else {
                    adopt(row, row.getJSONObject("descriptor").getString("contextId"))
                }
                // A context still waiting for its welcome is parked as blocked and is not counted
                // as processed.
                if (!current.ready) {
                    parked(
                        TransportException(
                            "Device context awaits welcome",
                            true,
                            errorCode = "context_not_ready",
                            blocked = true,
                        ),
                    )
                } else {
                    val state = current
                    // Progress tracking applies only to timeline projections of non-backlog
                    // contexts, since backlog contexts are projected after each message inside
                    // receiveBatch.
                    val timelineProjection = projection is BrowserTimelineProjection &&
                        state.backlogProof == null
                    val progress =
                        timelineProjection.takeIf { it }?.let { ProjectionProgress() }
                    val batch = try {
                        receiveBatch(state, projection, progress)
                    } catch (error: Throwable) {
                        // When receiving fails, committed messages are still projected before the
                        // error is rethrown, so what the engine stored is shown.
                        if (projection != null) {
                            if (progress == null || progress.required) {
                                more = projectCommitted(state, projection) || more
                            }
                        }
                        throw error
                    }
                    received += batch.messages.size
                    deferred += batch.deferred
                    more = more || batch.more
                    if (projection != null) {
                        // Skipped when receiveBatch already projected the last applied message and
                        // reported nothing pending.
                        if (progress == null || progress.required) {
                            more = projectCommitted(state, projection) || more
                        }
                    }
                    // Sealed contexts and receive-only polls post nothing. The projection runs
                    // again after flush so that newly sent messages are reflected, and also runs
                    // when flush throws.
                    if (state.writable && !receiveOnly) {
                        val posted = try {
                            flush(state)
                        } catch (error: Throwable) {
                            if (projection != null) {
                                more = projectCommitted(state, projection) || more
                            }
                            throw error
                        }
                        sent += posted
                        if (projection != null) {
                            more = projectCommitted(state, projection) || more
                        }
                    }
                    processed++
                }
            } catch (error: CancellationException) {
                // java.util.concurrent.CancellationException is an IllegalStateException, so it
                // has to be caught ahead of the IllegalStateException clause below; otherwise it
                // would be parked instead of ending the poll.
                throw error
            } catch (error: TransportException) {
                // Authentication and revoked-device errors are not tied to one context, so they
                // end the poll instead of being parked.
                if (error.authenticationRequired || error.errorCode == "device_revoked") {
                    throw error
                }
                parked(error)
            } catch (error: IllegalArgumentException) {
                parked(error)
            } catch (error: IllegalStateException) {
                parked(error)
            } catch (error: JSONException) {
                parked(error)
            }
            checkAccess()
        }
        return BrowserDeviceDeliveryResult(
            processed,
            deferred,
            sent,
            received,
            outcomeCursor,
            more,
        )
    }

    /**
     * Reduces the projection result to its more flag.
     */
    private fun projectCommitted(
        c: BrowserDeviceContextState,
        projection: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean,
    ): Boolean = projectCommittedResult(c, projection).more

    /**
     * Runs a projection inside worker.use. With acceptedTarget set and a
     * BrowserTimelineProjection, its project method receives the message id so the result can
     * report whether that message was accepted. Other projections are plain callbacks whose
     * Boolean is wrapped by continuation. SyncProgress.publish runs only after the projection has
     * returned.
     */
    private fun projectCommittedResult(
        c: BrowserDeviceContextState,
        projection: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean,
        acceptedTarget: String? = null,
    ): BrowserProjectionResult {
        val projectionSpan = timing?.begin(BrowserTiming.Phase.PROJECTION)
        val result = try {
            worker.use(c) { engine, policy ->
                if (acceptedTarget != null && projection is BrowserTimelineProjection) {
                    projection.project(c, engine, policy, acceptedTarget)
                } else {
                    BrowserProjectionResult.continuation(projection(c, engine, policy))
                }
            }
        } finally {
            timing?.end(projectionSpan)
        }
        SyncProgress.publish()
        return result
    }

    /**
     * Syncs the context, requires it to be ready and runs the projection once, returning whether
     * more work is pending.
     */
    fun project(
        id: String,
        projection: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean,
    ): Boolean =
        sync(id).also { check(it.ready) }.let { projectCommitted(it, projection) }

    /**
     * True only when the local store holds messageId as an outgoing message with status accepted;
     * a missing message gives false.
     */
    fun accepted(id: String, messageId: String): Boolean {
        val state = sync(id)
        return worker.use(state) { engine, policy ->
            engine.stored(policy, messageId)
                ?.takeIf { it.direction == "outgoing" && it.status == "accepted" }
                ?.let { true } ?: false
        }
    }

    /**
     * Requires a ready, writable context before handing the message to worker.send; no network
     * post happens in this method.
     */
    fun queue(id: String, messageId: String, body: String) {
        val state = sync(id)
        check(state.ready) { "context_not_ready" }
        check(state.writable) { "context_sealed" }
        worker.send(state, messageId, body)
    }

    /**
     * Sends one message and confirms acceptance locally. A media body first needs either a stored
     * identical outgoing copy or engine.mediaAudienceReady for its kind and ciphertext size;
     * otherwise a blocked device_media_peer_not_ready error is thrown. prepareSend takes the
     * message and, through the callback, picks the pending wires that flush then posts.
     */
    fun deliver(
        id: String,
        messageId: String,
        body: String,
        projection: (BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean,
        meta: JSONObject? = null,
        claim: (BrowserDeviceContextState) -> Boolean,
    ): Boolean {
        val state = sync(id)
        check(state.ready) { "context_not_ready" }
        check(state.writable) { "context_sealed" }
        val mediaKind = DeviceProtectedMediaBody.kind(body)
        if (mediaKind != null) {
            val ready =
                worker.use(state) { engine, policy ->
                    val stored = engine.stored(policy, messageId)
                    stored != null && stored.direction == "outgoing" && stored.body == body ||
                        engine.mediaAudienceReady(
                            policy,
                            mediaKind,
                            DeviceProtectedMediaBody.ciphertextSize(body),
                        )
                }
            if (!ready) {
                throw TransportException(
                    "Device media support is pending",
                    true,
                    errorCode = "device_media_peer_not_ready",
                    blocked = true,
                )
            }
        }
        // claim runs after the media check, so when it declines, nothing has been prepared for
        // sending.
        if (!claim(state)) return false
        val preparationSpan = timing?.begin(BrowserTiming.Phase.OUTGOING_PREPARE)
        val selected = try {
            worker.prepareSend(state, messageId, body, meta) { engine, policy ->
                val guardSpan = timing?.begin(BrowserTiming.Phase.OUTGOING_GUARD)
                try {
                    selectForPost(engine, policy)
                } finally {
                    timing?.end(guardSpan)
                }
            }
        } finally {
            timing?.end(preparationSpan)
        }
        try {
            flush(state, selected)
        } catch (error: Throwable) {
            // On a failed flush the projection still runs with messageId as its target, so the
            // timeline shows whatever committed, and then the error propagates.
            projectCommittedResult(state, projection, messageId)
            throw error
        }
        // Returns early when the timeline projection reports messageId accepted in this context.
        // Otherwise the store is read directly, and a missing accepted outgoing record fails as
        // device_receipt_missing.
        if (projectCommittedResult(state, projection, messageId)?.accepted(state.descriptor.contextId, messageId) == true) {
            return true
        }
        val acceptedSpan = timing?.begin(BrowserTiming.Phase.OUTGOING_ACCEPTED)
        val accepted = try {
            worker.use(state) { engine, policy ->
                engine.stored(policy, messageId)
                    ?.takeIf { it.direction == "outgoing" && it.status == "accepted" }
                    ?.let { true } ?: false
            }
        } finally {
            timing?.end(acceptedSpan)
        }
        if (!accepted) {
            error("device_receipt_missing")
        }
        return true
    }

    /**
     * Pending outgoing messages in engine order, split into first and rest so that a null
     * selection means nothing to send.
     */
    private data class FlushSelection(
        val first: PrimaryDeviceMessages.Message,
        val rest: List<PrimaryDeviceMessages.Message>,
    )

    /**
     * Public flush by context id: syncs the context first, then announces media and posts the
     * pending messages.
     */
    fun flush(id: String): Int = flush(sync(id))

    /**
     * Reads the pending wires inside an open engine session; checkAccess runs first so lost access
     * aborts before anything is selected.
     */
    private fun selectForPost(
        engine: PrimaryDeviceMessages,
        policy: PrimaryDeviceMessages.Policy,
    ): FlushSelection? {
        checkAccess()
        val messages = engine.pending(policy)
        val first = messages.firstOrNull() ?: return null
        return FlushSelection(first, messages.drop(1))
    }

    private fun selectFirstForPost(c: BrowserDeviceContextState): FlushSelection? {
        val guardSpan = timing?.begin(BrowserTiming.Phase.OUTGOING_GUARD)
        return try {
            worker.use(c) { engine, policy -> selectForPost(engine, policy) }
        } finally {
            timing?.end(guardSpan)
        }
    }

    /**
     * announceMedia runs before pending messages are selected. An outbox_full
     * IllegalStateException is tolerated and posting goes on, while any other
     * IllegalStateException propagates.
     */
    private fun flush(c: BrowserDeviceContextState): Int {
        check(c.ready)
        if (!c.writable) return 0
        try {
            worker.announceMedia(c)
        } catch (error: IllegalStateException) {
            if (error.message != "outbox_full") throw error
        }
        return flush(c, selectFirstForPost(c))
    }

    /**
     * Posts the selection in order and returns how many were sent. Before each message after the
     * first, the engine's pending list must still hold the same id and wire, or it fails as
     * pending_message_changed. Photo and protected-media bodies go through photos.upload with the
     * same guard. A retryable TransportException is kept and the loop moves on; the last such
     * error is thrown once the remaining messages were handled.
     */
    private fun flush(c: BrowserDeviceContextState, selected: FlushSelection?): Int {
        check(c.ready) { "context_not_ready" }
        if (!c.writable) return 0
        val selection = selected ?: return 0
        var sent = 0
        var protectedMediaFailure: TransportException? = null
        for ((index, message) in (listOf(selection.first) + selection.rest).withIndex()) {
            if (index != 0) {
                val guardSpan = timing?.begin(BrowserTiming.Phase.OUTGOING_GUARD)
                try {
                    worker.use(c) { engine, policy ->
                        checkAccess()
                        val current = engine.pending(policy)
                        check(
                            current.any {
                                it.id == message.id && it.wire.contentEquals(message.wire)
                            },
                        ) { "pending_message_changed" }
                    }
                } finally {
                    timing?.end(guardSpan)
                }
            }
            // When upload returns false, the message falls through to the ordinary wire post
            // below.
            if (
                DevicePhotoBody.content(message.body) != null ||
                DeviceProtectedMediaBody.content(message.body) != null
            ) {
                val posted = try {
                    checkNotNull(photos).upload(
                        c,
                        message.id,
                        message.senderAccount,
                        message.body,
                    ) {
                        worker.use(c) { engine, policy ->
                            checkAccess()
                            val current = engine.pending(policy)
                            check(
                                current.any {
                                    it.id == message.id &&
                                        it.wire.contentEquals(message.wire)
                                },
                            ) { "pending_message_changed" }
                        }
                    }
                } catch (error: TransportException) {
                    protectedMediaFailure = error
                    if (
                        !error.retryable ||
                        error.authenticationRequired ||
                        error.errorCode == "device_revoked"
                    ) throw error
                    continue
                }
                // A finished upload must be settled as accepted by the server before the wire is
                // acknowledged locally.
                if (posted) {
                    check(settle(c, message.id, message.body)) {
                        "photo_removed_before_acceptance"
                    }
                    worker.use(c) { engine, policy ->
                        engine.acknowledge(policy, message.id, message.wire)
                    }
                    sent++
                    continue
                }
            }
            val postSpan = timing?.begin(BrowserTiming.Phase.OUTGOING_POST)
            val posted = try {
                post(
                    "$base/${c.descriptor.contextId}/messages",
                    JSONObject()
                        .put("messageId", message.id)
                        .put("wire", Base64.getEncoder().encodeToString(message.wire)),
                )
            } finally {
                timing?.end(postSpan)
            }
            // The reply must echo the message id, carry the hash of the exact wire sent and hold a
            // valid sequence before the local acknowledgement marks the message sent.
            BrowserDeviceRoster.exact(posted, "messageId", "sequence", "wireDigest")
            check(
                posted.get("messageId") == message.id &&
                    posted.get("wireDigest") == BrowserDeviceRoster.hash(message.wire),
            ) { "Check failed." }
            sequence(posted.get("sequence"))
            val acknowledgeSpan = timing?.begin(BrowserTiming.Phase.OUTGOING_SETTLE)
            try {
                worker.use(c) { engine, policy ->
                    engine.acknowledge(policy, message.id, message.wire)
                }
            } finally {
                timing?.end(acknowledgeSpan)
            }
            sent++
        }
        protectedMediaFailure?.let { throw it }
        return sent
    }

    /**
     * Downloads an incoming photo for a stored message. If sync fails because the roster or
     * membership changed, the backlog view of the context is used instead. The stored body must
     * equal body, and an outgoing copy must come from this device and needs no download. The guard
     * passed to photos.receive rechecks in the engine that the message is unchanged and still
     * incoming.
     */
    fun receivePhoto(id: String, messageId: String, body: String) {
        val state =
            try {
                sync(id)
            } catch (error: TransportException) {
                if (error.errorCode !in
                    setOf("device_roster_changed", "device_membership_changed")
                ) {
                    throw error
                }
                syncBacklog(id)
            }
        check(state.ready)
        val saved = worker.use(state) { engine, policy ->
            engine.stored(policy, messageId) ?: error("Required value was null.")
        }
        check(saved.body == body) { "device_message_collision" }
        if (saved.direction == "outgoing") {
            check(saved.senderDevice == self)
            return
        }
        checkNotNull(photos).receive(
            state,
            messageId,
            saved.senderAccount,
            body,
        ) {
            worker.use(state) { engine, policy ->
                checkAccess()
                val current = engine.stored(policy, messageId)
                    ?: error("Required value was null.")
                check(
                    current.body == body &&
                        current.senderDevice == saved.senderDevice &&
                        current.direction == "incoming",
                )
            }
        }
    }

    /**
     * False for a null message and for control bodies: read receipts, contact notes and their
     * actions, group membership actions, and bodies with a nonzero capabilities version.
     * Everything else counts as visible content.
     */
    private fun visibleContent(message: PrimaryDeviceMessages.Message?): Boolean {
        val body = message?.body
        return body != null &&
            ReadReceipt.parse(body) == null &&
            PersonalContactNote.parse(body) == null &&
            PersonalContactNoteAction.parse(body) == null &&
            GroupMembershipAction.parse(body) == null &&
            DeviceClientCapabilities.version(body) == 0
    }

    /**
     * Applies one inbox page with no projection and returns the messages that were accepted.
     */
    fun receive(id: String): List<PrimaryDeviceMessages.Message> {
        val state = sync(id)
        return receiveBatch(state, null, null).messages
    }

    /**
     * Reads one inbox page past the walk checkpoint, applies entries in order, acknowledges each
     * applied one to the server and records every outcome. Each entry gets a receipt: deferred
     * when the walk holds it back, failed for a DEFERRED outcome, saved once acknowledged. The
     * walk is advanced with all receipts only after the whole page.
     */
    private fun receiveBatch(
        c: BrowserDeviceContextState,
        projection: ((BrowserDeviceContextState, PrimaryDeviceMessages, PrimaryDeviceMessages.Policy) -> Boolean)?,
        progress: ProjectionProgress?,
    ): Received {
        class Incoming(
            val seq: String,
            val id: String,
            val sender: String,
            val digest: String,
            val wire: ByteArray,
        )

        val contextId = c.descriptor.contextId
        // Backlog states read and acknowledge through the backlog subpath.
        val inboxBase =
            "$base/$contextId${
                c.backlogProof?.let { "/backlog" } ?: ""
            }"
        if (!c.ready) {
            return Received(emptyList(), 0, false)
        }
        // The checkpoint supplies the after sequence and a generation number that is handed back
        // to advanceInboxWalk. after 0 means the start of the inbox, so no query parameter is
        // sent.
        val checkpoint = worker.use(c) { engine, policy -> engine.inboxWalk(policy) }
        val after = checkpoint.getString("after")
        val inboxSpan = timing?.begin(BrowserTiming.Phase.INBOX_GET)
        val raw = try {
            get("$inboxBase/messages${if (after == "0") "" else "?after=$after"}")
        } finally {
            timing?.end(inboxSpan)
        }
        BrowserDeviceRoster.exact(raw, "messages", "nextAfter")
        val encoded = raw.getJSONArray("messages")
        check(encoded.length() <= 64) { "Check failed." }
        // Sequences must rise strictly from the checkpoint: after 40, the entries 41 then 45 pass,
        // but a following 45 or 39 fails.
        var previous = after.toLong()
        val incoming = List(encoded.length()) { index ->
            val item = encoded.getJSONObject(index)
            BrowserDeviceRoster.exact(
                item,
                "sequence",
                "messageId",
                "senderDevice",
                "wire",
                "wireDigest",
            )
            val sequence = sequence(item.get("sequence"))
            check(sequence.toLong() > previous) { "Check failed." }
            previous = sequence.toLong()
            val messageId = BrowserDeviceRoster.messageId(BrowserDeviceRoster.string(item, "messageId"))
            val sender = BrowserDeviceRoster.uuid(BrowserDeviceRoster.string(item, "senderDevice"))
            val wire = bytes(item.get("wire"), 262144)
            val wireDigest = BrowserDeviceRoster.string(item, "wireDigest")
            check(wireDigest == BrowserDeviceRoster.hash(wire)) { "Check failed." }
            Incoming(sequence, messageId, sender, wireDigest, wire)
        }
        // A continuation is allowed only on a full page of 64 entries and must equal the last
        // sequence read.
        if (!raw.isNull("nextAfter")) {
            check(
                incoming.size == 64 &&
                    sequence(raw.get("nextAfter")) == incoming.last().seq,
            ) { "Check failed." }
        }
        val result = JSONArray()
        val messages = mutableListOf<PrimaryDeviceMessages.Message>()
        // Bounded timeline mode groups consecutive control messages, so the projection runs once
        // per visible message instead of after every entry.
        val boundedTimeline = projection is BrowserTimelineProjection && c.backlogProof == null
        var deferred = 0
        var more = false
        var index = 0
        while (index < incoming.size) {
            val item = incoming[index]
            // Entries the walk still defers are recorded without being applied.
            if (DeviceInboxWalk.deferred(
                    checkpoint,
                    item.seq,
                    item.id,
                    item.digest,
                    System.currentTimeMillis(),
                )
            ) {
                result.put(
                    JSONObject()
                        .put("sequence", item.seq)
                        .put("messageId", item.id)
                        .put("wireDigest", item.digest)
                        .put("result", "deferred"),
                )
                deferred++
                index++
                continue
            }
            // Set before applying, so an engine failure makes callers project what has committed.
            progress?.required = true
            val batch = worker.use(c) { engine, policy ->
                buildList {
                    // Applies entries inside one engine session. Without bounded timeline the loop
                    // runs once. With it, the loop goes on while the last applied message is not
                    // visible content, up to 8 entries and the page end, and it stops before an
                    // entry the walk defers. Example: receipt, note, text, text gives a batch of
                    // three ending on the first text.
                    do {
                        val current = incoming[index + size]
                        if (
                            isNotEmpty() &&
                            DeviceInboxWalk.deferred(
                                checkpoint,
                                current.seq,
                                current.id,
                                current.digest,
                                System.currentTimeMillis(),
                            )
                        ) {
                            break
                        }
                        val applySpan = timing?.begin(BrowserTiming.Phase.INCOMING_APPLY)
                        val outcome = try {
                            engine.receiveOutcome(
                                policy,
                                current.id,
                                current.sender,
                                current.wire,
                            )
                        } finally {
                            timing?.end(applySpan)
                        }
                        add(current to outcome)
                    } while (boundedTimeline && !visibleContent(last().second.message) &&
                        size < 8 && index + size < incoming.size
                    )
                }
            }
            index += batch.size
            for ((current, outcome) in batch) {
                val receipt = JSONObject()
                    .put("sequence", current.seq)
                    .put("messageId", current.id)
                    .put("wireDigest", current.digest)
                    .put("result", "deferred")
                result.put(receipt)
                // A DEFERRED outcome is recorded as failed and is not acknowledged to the server.
                if (outcome.kind == PrimaryDeviceMessages.ReceiveOutcome.Kind.DEFERRED) {
                    receipt.put("result", "failed")
                    deferred++
                    continue
                }
                val message = outcome.message
                if (
                    c.backlogProof != null &&
                    outcome.kind == PrimaryDeviceMessages.ReceiveOutcome.Kind.MESSAGE
                ) {
                    checkNotNull(projection) { "backlog_projection_required" }
                    // For backlog contexts, each applied message is projected until the projection
                    // reports no further work; the sixteenth consecutive true result fails as
                    // backlog_projection_pending.
                    var attempts = 0
                    while (projectCommitted(c, projection)) {
                        attempts++
                        if (attempts >= 16) error("backlog_projection_pending")
                    }
                } else if (projection != null && visibleContent(message)) {
                    // A visible message is projected right away, and the pending result feeds both
                    // progress and more.
                    val pending = projectCommitted(c, projection)
                    progress?.required = pending
                    more = more || pending
                }
                val acknowledgeSpan = timing?.begin(BrowserTiming.Phase.INCOMING_ACK)
                val acknowledgement = try {
                    // The server must confirm the acknowledgement before the receipt turns saved
                    // and the message is returned.
                    post(
                        "$inboxBase/acknowledgements",
                        JSONObject()
                            .put("messageId", current.id)
                            .put("sequence", current.seq)
                            .put("wireDigest", current.digest),
                    )
                } finally {
                    timing?.end(acknowledgeSpan)
                }
                BrowserDeviceRoster.exact(acknowledgement, "acknowledged")
                check(acknowledgement.get("acknowledged") == true) { "Check failed." }
                receipt.put("result", "saved")
                message?.let(messages::add)
            }
        }
        // A missing continuation is passed to the walk as 0, and the returned flag is false only
        // when the page had no continuation and no projection left work pending.
        val nextAfter = if (raw.isNull("nextAfter")) "0" else raw.getString("nextAfter")
        val advanceSpan = timing?.begin(BrowserTiming.Phase.INBOX_ADVANCE)
        try {
            worker.use(c) { engine, policy ->
                engine.advanceInboxWalk(policy, checkpoint.getLong("generation"), nextAfter, result)
            }
        } finally {
            timing?.end(advanceSpan)
        }
        return Received(messages, deferred, nextAfter != "0" || more)
    }

    /**
     * Syncs the context, then reads up to 50 stored messages before the given position, with no
     * bound by default.
     */
    fun history(id: String, before: Long = Long.MAX_VALUE): List<PrimaryDeviceMessages.Message> {
        val state = sync(id)
        return worker.use(state) { engine, policy ->
            engine.history(policy, before, 50)
        }
    }
}
