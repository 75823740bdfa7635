/*
 * Runs the phone side of browser linking for one account: pairing review and approval, revocation,
 * listing linked browsers, history transfer, contact and group device sync, and key-package
 * upload. Every server operation goes through `account`, which serializes work per account store
 * with a shared Mutex and loads the device credential under a lease. It then opens the link store
 * and hands the action a controller, an access-checked transport and the access check itself. Most
 * actions first flush the controller's pending roster command, and the access check runs again
 * around transport calls and after the action, so losing the identity or lease aborts the work.
 * The last pairing and history reviews are kept in fields, so approve and sendHistory accept only
 * a review this same instance produced.
 */
package com.welrilio.messenger.network

import android.content.Context
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.ReadReceipt
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.media.PhotoFiles
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class BrowserLinkClient(
    context: android.content.Context,
    private val config: NetworkConfig,
    internal val owner: String,
    override val origin: String,
    private val identity: DeviceIdentity,
    private val credentials: DeviceCredentialStore,
    private val fixtureBinary: ((String, String, ByteArray?, Int) -> ByteArray?)? = null,
    private val fixtureRequest: ((String, String, String?) -> String?)? = null
) : BrowserLinkActions, BrowserHistoryActions {
    /**
     * Account key derived from the configured server URL and a fixed name; it keys the writer lock
     * and is the server checked in history requests, self-chat pins and contact bridges.
     */
    internal val accountServer = browserAccountServer(
        config.serverUrl,
        "com.welrilio.messenger.acceptance"
    )
    private val app = context.applicationContext
    /**
     * The map is shared by all instances, so access is synchronized; clients built for the same
     * no-backup directory, account server and owner get the same Mutex, and their `account` blocks
     * run one at a time. The Mutex is not reentrant, so calling `account` from inside an action on
     * the same key would suspend forever.
     */
    private val lock = synchronized(accountWriters) {
        accountWriters.getOrPut(listOf(app.noBackupFilesDir.absolutePath, accountServer, owner)) { Mutex() }
    }
    internal val timing = BrowserTiming()
    /**
     * Reads and writes the observer on `timing`, so setting it here directly changes whether spans
     * are reported.
     */
    internal var onTiming: ((BrowserTiming.Event) -> Unit)?
        get() = timing.observer
        set(value) { timing.observer = value }
    /**
     * Set by `review`, compared by identity in `approve`, and cleared after approval or
     * cancellation, so a review object from another client instance is rejected.
     */
    private var reviewedHere: BrowserLinkQr.Review? = null
    /**
     * Volatile because `discardHistoryReview` may clear it outside the account lock, while the
     * history actions read and write it inside it.
     */
    @Volatile private var historyReviewedHere: BrowserHistoryReview? = null

    /**
     * Runs the roster's server and uuid checks on the account server, origin and owner at
     * construction, before any action can use them.
     */
    init {
        BrowserDeviceRoster.server(accountServer)
        BrowserDeviceRoster.server(origin)
        BrowserDeviceRoster.uuid(owner)
    }

    private companion object {
        // One writer lock per account store, shared by every client of that account.
        private val accountWriters = mutableMapOf<List<String>, Mutex>()
    }

    override val historyActions: BrowserHistoryActions
        get() = this

    /**
     * Returns null, and starts no span, when nobody observes timing or the message is not a read
     * receipt.
     */
    internal fun beginReceiptSendTiming(message: Message): BrowserTiming.Span? {
        if (timing.observer == null || ReadReceipt.from(message) == null) return null
        return timing.begin(BrowserTiming.Phase.LINKED_RECEIPT_SEND)
    }

    internal fun endReceiptSendTiming(span: BrowserTiming.Span?) {
        timing.end(span)
    }

    override fun discardHistoryReview() { historyReviewedHere = null }

    // Runs block inside a timing span of the given phase.
    private inline fun <T> BrowserTiming.measure(phase: BrowserTiming.Phase, block: () -> T): T {
        val span = begin(phase)
        try {
            return block()
        } finally {
            end(span)
        }
    }

    /**
     * Wraps every account action: on the IO dispatcher it takes the per-account lock, checks that
     * the identity still belongs to `owner`, opens a credential lease, then builds the transport
     * and store and runs `action`. The action receives the controller, a transport that checks
     * access before each request, the access check itself, and the open store. Both the lease and
     * the store are closed when the action finishes or fails.
     */
    private suspend fun <T> account(
        action: (
            BrowserLinkController,
            (String, String, String?) -> String,
            () -> Unit,
            AndroidBrowserLinkStore
        ) -> T
    ): T {
        val total = timing.begin(BrowserTiming.Phase.ACCOUNT_TOTAL)
        try {
        return withContext(Dispatchers.IO) {
            // The wait span starts before the lock is requested and is also ended in `finally`, so
            // it is closed even if the wait is cancelled.
            val wait = timing.begin(BrowserTiming.Phase.ACCOUNT_WAIT)
            try {
            lock.withLock {
                timing.end(wait)
                // Fails fast with "account_changed" when the device identity switched accounts
                // after this client was built.
                check(identity.id == owner) { "account_changed" }
                val lease = timing.measure(BrowserTiming.Phase.ACCESS_LEASE) {
                    // The lease's `isCurrent` is what `checkAccess` uses to detect that the stored
                    // credential changed while the action runs.
                    credentials.watchCurrent(owner) {}
                }
                lease.use {
                    val credential = timing.measure(BrowserTiming.Phase.CREDENTIAL_LOAD) {
                        credentials.load(owner) ?: error("account_access_unavailable")
                    }
                    // The hash of the credential secret is handed to the store, so the store is
                    // opened with a value tied to this specific credential.
                    val access = BrowserDeviceRoster.hash(
                        credential.secret.toByteArray(Charsets.UTF_8)
                    )
                    // Shared by the transport, the HTTP header supplier and the action; it throws
                    // "account_access_changed" once the identity moves away from `owner` or the
                    // lease is no longer current.
                    fun checkAccess() {
                        check(identity.id == owner && lease.isCurrent()) {
                            "account_access_changed"
                        }
                    }
                    checkAccess()
                    // The header is produced per request after a fresh access check, so a request
                    // never goes out with a credential whose lease has lapsed.
                    val http = HttpMessageTransport(config) {
                        checkAccess()
                        credential.authorizationHeader
                    }
                    // When a fixture is supplied and returns a non-null answer, that answer
                    // replaces the HTTP call; a null answer falls back to the real request.
                    val transport = { method: String, path: String, body: String? ->
                        checkAccess()
                        fixtureRequest?.invoke(method, path, body)
                            ?: http.browserLinkRequest(method, path, body)
                    }
                    val store = timing.measure(BrowserTiming.Phase.ACCOUNT_OPEN) {
                        AndroidBrowserLinkStore(app, accountServer, owner, origin, access)
                    }
                    store.use {
                        val controller = store.controller()
                        checkAccess()
                        timing.measure(BrowserTiming.Phase.ACCOUNT_ACTION) {
                            // Access is checked once more on the result, so an action that
                            // finishes after the lease lapsed still fails instead of returning.
                            action(controller, transport, ::checkAccess, store).also { checkAccess() }
                        }
                    }
                }
            }
            } finally {
                timing.end(wait)
            }
        }
        } finally {
            timing.end(total)
        }
    }

    /**
     * Sends the controller's single pending roster command, if any, and acknowledges it only after
     * the POST succeeded and access still holds. When the POST fails with a transport error that
     * is not an authentication demand, the outcome is unknown, so the server's roster list is
     * queried and the first roster returned is given to `reconcile`.
     */
    private fun flush(
        controller: BrowserLinkController,
        transport: (String, String, String?) -> String,
        checkAccess: () -> Unit
    ) {
        val command = controller.pending() ?: return
        try {
            transport("POST", command.path, command.body)
            checkAccess()
            controller.acknowledge(command)
        } catch (ambiguous: TransportException) {
            if (ambiguous.authenticationRequired) throw ambiguous
            // The command may still have reached the server; recover from the roster it holds.
            val after = command.roster.body.generation - 1
            val response = try {
                JSONObject(transport("GET", "/v3/link/rosters?after=$after", null))
            } catch (e: TransportException) {
                // If the recovery query itself fails, the original ambiguous error is reported,
                // not the second one.
                throw flushUnresolved(command, ambiguous)
            }
            checkAccess()
            val rosters = response.getJSONArray("rosters")
            // An empty list gives nothing to reconcile with, so the command stays unresolved.
            if (rosters.length() == 0) throw flushUnresolved(command, ambiguous)
            controller.reconcile(
                BrowserDeviceRoster.Signed.parse(rosters.getJSONObject(0))
            )
        }
    }

    /**
     * Commands of kind "approve" or "cancel-approval" become a pending-approval exception carrying
     * the device id; every other kind rethrows the original transport error.
     */
    private fun flushUnresolved(
        command: BrowserLinkController.Command,
        cause: TransportException
    ): Exception =
        if (command.kind == "approve" || command.kind == "cancel-approval") {
            BrowserLinkPendingApprovalException(command.deviceId, cause)
        } else cause

    internal suspend fun contactBridge(
        encryption: DirectEncryption,
        conversationId: String
    ): Pair<BrowserAccountBridge.Signed, BrowserDeviceRoster.Signed> =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            // The first flush clears any earlier command, and the second one sends whatever
            // `prepareInitialization` left pending, so the roster is settled before the bridge is
            // built.
            controller.prepareInitialization()
            flush(controller, transport, checkAccess)
            checkAccess()
            val bridge = encryption.browserAccountBridge(conversationId, accountServer, controller)
            val roster = checkNotNull(controller.current())
            // The bridge must describe exactly the current roster (same generation and digest),
            // with no command still pending; otherwise "account_roster_changed".
            check(controller.pending() == null &&
                bridge.body.generation == roster.body.generation &&
                bridge.body.rosterDigest == roster.body.digest) { "account_roster_changed" }
            bridge to roster
        }

    internal suspend fun syncContactDevices(
        encryption: DirectEncryption,
        conversationId: String
    ): Boolean =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            // Same flush, initialize, flush order as `contactBridge`, but the bridge is passed
            // straight to the device sync without the roster match check.
            controller.prepareInitialization()
            flush(controller, transport, checkAccess)
            val bridge = encryption.browserAccountBridge(conversationId, accountServer, controller)
            syncBrowserContactDevices(
                encryption, conversationId, accountServer, bridge, transport, checkAccess
            )
        }

    internal suspend fun contactGrant(
        encryption: DirectEncryption,
        conversationId: String,
        deviceId: String,
        challenge: String
    ): BrowserContactGrant.Signed =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            // Access is checked before signing, and the grant is stamped with the current
            // wall-clock time.
            checkAccess()
            encryption.browserContactGrant(
                conversationId, accountServer, controller, deviceId, challenge,
                System.currentTimeMillis()
            )
        }

    internal suspend fun syncContactRequests(
        encryption: DirectEncryption
    ): BrowserContactTransferResult =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            answerBrowserContactRequests(encryption, controller, transport, checkAccess)
        }

    internal suspend fun syncGroupDevices(
        encryption: GroupEncryption,
        conversationId: String
    ): Boolean =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            // Initializes the roster before the group device sync so the sync sees a current
            // roster.
            controller.prepareInitialization()
            flush(controller, transport, checkAccess)
            syncBrowserGroupDevices(
                encryption.browserAuthority,
                conversationId,
                controller,
                transport,
                checkAccess
            )
        }

    internal suspend fun syncGroupRequests(
        encryption: GroupEncryption
    ): BrowserContactTransferResult =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            answerBrowserGroupRequests(
                encryption.browserAuthority, controller, transport, checkAccess
            )
        }

    /**
     * Returns null when the server has no notes record (HTTP 404); any other transport failure is
     * rethrown.
     */
    internal suspend fun prepareNotes(encryption: DirectEncryption): String? =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            controller.prepareInitialization()
            flush(controller, transport, checkAccess)
            val roster = checkNotNull(controller.current()).body
            // The expected self-chat fields are computed locally from the account server, the
            // owner and the roster's root key.
            val pinned = BrowserSelfChat.pin(accountServer, owner, roster.rootKey)
            val remote = try {
                JSONObject(transport("GET", "/v3/link/notes", null))
            } catch (missing: TransportException) {
                if (missing.httpStatus == 404) return@account null
                throw missing
            }
            BrowserDeviceRoster.exact(
                remote, "server", "accountId", "rootKey", "conversationId",
                "contextId", "contactRevision"
            )
            // Every pinned key must equal the server's value; a mismatch gives
            // "invalid_self_chat".
            check(pinned.keys().asSequence().all { remote.get(it) == pinned.get(it) }) {
                "invalid_self_chat"
            }
            checkAccess()
            encryption.prepareSelfChat(roster)
        }

    /**
     * Uploads up to `count` prekey packages tied to the current roster's generation and digest,
     * and returns how many were sent.
     */
    internal suspend fun prepareDeviceKeys(count: Int = 8): Int =
        account { controller, transport, checkAccess, store ->
            flush(controller, transport, checkAccess)
            controller.prepareInitialization()
            flush(controller, transport, checkAccess)
            // The raw store generation is captured before the upload and compared afterwards, so a
            // roster change during the POST fails with "account_roster_changed".
            val generation = store.read()
            val roster = checkNotNull(controller.current()).body
            val messages = store.messages(generation, checkAccess)
            val packages = messages.prekeys(owner, count)
            val uploads = JSONArray()
            packages.forEach { key ->
                uploads.put(
                    JSONObject()
                        .put("id", key.id)
                        .put("expiresAt", key.expiresAt)
                        .put("keyPackage", Base64.getEncoder().encodeToString(key.keyPackage))
                )
            }
            val response = JSONObject(
                transport(
                    "POST",
                    "/v3/link/key-packages",
                    JSONObject()
                        .put("generation", roster.generation)
                        .put("digest", roster.digest)
                        .put("packages", uploads)
                        .toString()
                )
            )
            checkAccess()
            check(generation.contentEquals(store.read())) { "account_roster_changed" }
            BrowserDeviceRoster.exact(response, "accepted")
            val accepted = response.getJSONArray("accepted")
            // The server must accept exactly the uploaded ids: with 8 packages, 8 accepted ids
            // that contain one duplicate form a set of 7, and the check fails.
            check(
                accepted.length() == packages.size &&
                    (0 until accepted.length()).map { accepted.getString(it) }.toSet() ==
                    packages.map { it.id }.toSet()
            )
            packages.size
        }

    internal suspend fun <T> withDeviceMessages(
        encryption: DirectEncryption,
        action: (BrowserDeviceTransport) -> T
    ): T =
        account { controller, transport, checkAccess, store ->
            flush(controller, transport, checkAccess)
            // Message work needs a settled roster; a flush that reconciled without clearing the
            // pending command fails here.
            check(controller.pending() == null) { "account_roster_update_pending" }
            val worker = BrowserPrimaryWorker(
                encryption,
                store,
                checkAccess,
                controller
            )
            // A new HTTP transport is built for each media call, and it loads the credential again
            // for every header; access is checked before and after the call.
            val media = { method: String, path: String, body: ByteArray?, bytes: Int ->
                checkAccess()
                (fixtureBinary?.invoke(method, path, body, bytes)
                    ?: HttpMessageTransport(config) {
                        checkAccess()
                        checkNotNull(credentials.load(owner)).authorizationHeader
                    }.browserMediaRequest(method, path, body, bytes)).also { checkAccess() }
            }
            // The trailing lambda is the same media path, plus a timing argument that is forwarded
            // to the upload.
            val photos = BrowserDevicePhotos(
                owner, accountServer, PhotoFiles(app, owner, config.encryptionServerId),
                transport, media, config.encryptionServerId
            ) { method, path, body, bytes, timing ->
                checkAccess()
                (fixtureBinary?.invoke(method, path, body, bytes)
                    ?: HttpMessageTransport(config) {
                        checkAccess()
                        checkNotNull(credentials.load(owner)).authorizationHeader
                    }.browserMediaRequest(method, path, body, bytes, timing)).also { checkAccess() }
            }
            action(
                BrowserDeviceTransport(
                    owner,
                    transport,
                    worker,
                    checkAccess,
                    photos,
                    timing
                )
            )
        }

    /**
     * Polls device messages from the optional `after` cursor inside the same account session.
     */
    internal suspend fun syncDeviceMessages(
        encryption: DirectEncryption,
        after: String? = null
    ): BrowserDeviceDeliveryResult = withDeviceMessages(encryption) { it.poll(after) }

    override suspend fun reviewHistory(code: String): BrowserHistoryReview =
        historyPhase(BrowserHistoryPhase.REVIEW) {
        account { controller, transport, checkAccess, _ ->
        historyReviewedHere = null
        val qr = BrowserHistoryArchive.scan(code, origin, false)
        flush(controller, transport, checkAccess)
        val response = JSONObject(
            transport("GET", "/v3/link/history/${qr.id}", null)
        )
        BrowserDeviceRoster.exact(response, "request")
        val request = BrowserHistoryArchive.Request(response.getJSONObject("request"))
        // The request fetched for the scanned code must name this account server and owner.
        check(request.server == accountServer && request.ownerId == owner) {
            "history_authorization_changed"
        }
        MessageDatabase(app, owner).use { database ->
            DirectEncryption(
                database,
                encryptionServerIdentity(config.serverUrl, "com.welrilio.messenger.acceptance"),
                owner,
                transport
            ).withBrowserHistoryPin(request) { pin ->
                checkAccess()
                BrowserHistoryArchive.authorize(
                    request, qr, checkNotNull(controller.current()).body, pin, System.currentTimeMillis()
                )
            }
            val devices = JSONObject(transport("GET", "/v3/link/devices", null))
                .getJSONArray("devices").let { array ->
                    List(array.length()) { array.getJSONObject(it) }
                }
            // A label is taken only from a listed device whose id, owner and identity key all
            // match the request; it is kept only if non-blank, at most 64 characters and free of
            // control characters, and is otherwise empty.
            val authorized = devices.firstOrNull {
                it.optString("deviceId") == request.deviceId &&
                    it.optString("ownerId") == owner &&
                    it.optString("identityKey") == request.deviceKey
            }
            val label = authorized?.optString("label")
                ?.takeIf {
                    it.isNotBlank() && it.length <= 64 && it.none(Char::isISOControl)
                }
                .orEmpty()
            // The peer name comes from the conversation named by the request's pin, and is empty
            // when there is no snapshot or no such conversation.
            val peer = database.socialSnapshot()
                ?.conversations
                ?.firstOrNull { it.conversationId == request.pin.conversationId }
                ?.peer
                ?.displayName
                .orEmpty()
            BrowserHistoryReview(request, qr, peer, label).also {
                historyReviewedHere = it
            }
        }
        }
        }

    override suspend fun sendHistory(review: BrowserHistoryReview): BrowserHistorySent =
        historyPhase(BrowserHistoryPhase.PREPARE) {
        account { controller, transport, checkAccess, store ->
        check(review === historyReviewedHere) { "review_belongs_to_another_session" }
        flush(controller, transport, checkAccess)
        val response = JSONObject(transport("GET", "/v3/link/history/${review.request.id}", null))
        BrowserDeviceRoster.exact(response, "request")
        val current = BrowserHistoryArchive.Request(response.getJSONObject("request"))
        // The server's copy of the request must still have the same digest as the reviewed one.
        check(current.digest() == review.request.digest()) { "history_request_changed" }
        // Generation snapshot that every later `authorizeHistory` call compares against.
        val generation = store.read()
        MessageDatabase(app, owner).use { database ->
            val encryption = DirectEncryption(
                database,
                encryptionServerIdentity(config.serverUrl, "com.welrilio.messenger.acceptance"),
                owner,
                transport
            )
            val credential = checkNotNull(credentials.load(owner))
            val deviceAccess = BrowserDeviceRoster.hash(
                credential.secret.toByteArray(Charsets.UTF_8)
            )
            // `prepare` receives an authorization callback and a builder; the builder reads the
            // phone history (authorizing again during the read), seals it for the scanned code,
            // and records the message count and the `omitted` count.
            val save = BrowserHistoryPacketStore(
                app, accountServer, owner, deviceAccess
            ).prepare(
                review.request,
                {
                    authorizeHistory(
                        checkAccess, generation, store, encryption,
                        review.request, review, controller
                    )
                },
                {
                    val packet = database.readPhoneHistory(
                        review.request,
                        {
                            authorizeHistory(
                                checkAccess, generation, store, encryption,
                                review.request, review, controller
                            )
                        }
                    )
                    BrowserHistoryPacketStore.Saved(
                        BrowserHistoryArchive.seal(
                            review.request, review.qr, packet,
                            System.currentTimeMillis()
                        ),
                        packet.getJSONArray("messages").length(),
                        packet.getInt("omitted")
                    )
                }
            )
            try {
                // Authorization is repeated before and after the upload, so a roster, pin or
                // access change during the transfer fails the send.
                authorizeHistory(
                    checkAccess, generation, store, encryption,
                    review.request, review, controller
                )
                val response = fixtureBinary?.invoke(
                    "PUT",
                    "/v3/link/history/${review.request.id}/payload",
                    save.bytes,
                    8192
                ) ?: HttpMessageTransport(
                    config
                ) {
                    checkAccess()
                    credential.authorizationHeader
                }.browserHistoryUpload(review.request.id, save.bytes)
                authorizeHistory(
                    checkAccess, generation, store, encryption,
                    review.request, review, controller
                )
                val receipt = JSONObject(String(response, Charsets.UTF_8))
                BrowserDeviceRoster.exact(receipt, "sha256", "size")
                // The receipt must report the SHA-256 hash and byte length of exactly the bytes
                // that were sent.
                check(
                    receipt.getString("sha256") == BrowserDeviceRoster.hash(save.bytes) &&
                        receipt.getInt("size") == save.bytes.size
                ) { "history_receipt_mismatch" }
                // The review is cleared only on success, so a failed upload can be retried with
                // the same review.
                historyReviewedHere = null
                BrowserHistorySent(save.messages, save.omitted)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                throw BrowserHistoryFailure(BrowserHistoryPhase.UPLOAD, error)
            }
        }
        }
        }

    /**
     * Checks access, checks that the stored roster generation is unchanged since `generation` was
     * read, then repeats the archive authorization with the request's pin against the current
     * roster.
     */
    private fun authorizeHistory(
        checkAccess: () -> Unit,
        generation: ByteArray,
        store: AndroidBrowserLinkStore,
        encryption: DirectEncryption,
        request: BrowserHistoryArchive.Request,
        review: BrowserHistoryReview,
        controller: BrowserLinkController
    ) {
        checkAccess()
        check(generation.contentEquals(store.read())) { "account_roster_changed" }
        encryption.withBrowserHistoryPin(request) { pin ->
            BrowserHistoryArchive.authorize(
                request, review.qr, checkNotNull(controller.current()).body, pin,
                System.currentTimeMillis()
            )
        }
    }

    override suspend fun review(code: String): BrowserLinkQr.Review =
        account { _, transport, checkAccess, _ ->
            reviewedHere = null
            val parsed = BrowserLinkQr.parse(code, origin, false)
            val fetched = JSONObject(
                transport(
                    "POST",
                    "/v3/link/pairings/${parsed.requestId}/review",
                    JSONObject()
                        .put("commitment", parsed.commitment)
                        .toString()
                )
            )
            checkAccess()
            // The server must echo the code's origin, request id and commitment, otherwise the
            // review is rejected.
            check(
                fetched.getString("origin") == origin &&
                    fetched.getString("id") == parsed.requestId &&
                    fetched.getString("commitment") == parsed.commitment
            )
            parsed.review(
                fetched.getString("deviceId"),
                fetched.getString("identityKey"),
                fetched.getString("credentialHash"),
                fetched.getString("label"),
                fetched.getLong("expiresAt")
            ).also { reviewedHere = it }
        }

    override suspend fun approve(review: BrowserLinkQr.Review) {
        account { controller, transport, checkAccess, _ ->
            check(review === reviewedHere) { "review_belongs_to_another_session" }
            flush(controller, transport, checkAccess)
            controller.prepareInitialization()
            flush(controller, transport, checkAccess)
            // Approval is skipped when the roster already holds this device with the same key and
            // an unexpired time; a null expiry counts as 0, that is, expired.
            if (controller.current()?.body?.devices?.any {
                    it.id == review.deviceId &&
                        it.key == review.identityKey &&
                        (it.expiresAt ?: 0L) > System.currentTimeMillis()
                } != true
            ) {
                checkAccess()
                // Queues the approval command, which the following flush sends.
                controller.prepareApproval(review, System.currentTimeMillis())
                flush(controller, transport, checkAccess)
            }
            reviewedHere = null
        }
    }

    internal suspend fun activeMembershipBrowsers(): Set<String> =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            check(controller.pending() == null) { "account_roster_update_pending" }
            val now = System.currentTimeMillis()
            // Browser devices whose expiry lies in the future; a null expiry counts as expired.
            checkNotNull(controller.current()).body.devices
                .filter { it.kind == "browser" && (it.expiresAt ?: 0L) > now }
                .mapTo(mutableSetOf()) { it.id }
        }

    internal suspend fun <T> withMembershipAuthority(
        device: String,
        action: ((String, String, String?) -> String, () -> Unit) -> T
    ): T =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            check(controller.pending() == null) { "account_roster_update_pending" }
            // Rechecks access and that `device` is still an unexpired browser in the roster;
            // `action` gets this check and can call it before each step that depends on that
            // authority.
            fun current() {
                checkAccess()
                val active = checkNotNull(controller.current()).body.devices.any {
                    it.id == device && it.kind == "browser" &&
                        (it.expiresAt ?: 0L) > System.currentTimeMillis()
                }
                if (!active) {
                    throw TransportException(
                        "Linked request is no longer authorized",
                        false,
                        false,
                        "group_membership_request_unavailable"
                    )
                }
            }
            current()
            action(transport, ::current)
        }

    override suspend fun load(): List<BrowserLinkedDevice> =
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            val linked = JSONObject(transport("GET", "/v3/link/devices", null))
                .getJSONArray("devices")
            // Responses listing more than 1000 devices are rejected.
            check(linked.length() <= 1000)
            // Labels keyed by the (deviceId, identityKey) pair; only this owner's entries with a 1
            // to 64 character, control-free label are kept. `createdAt` is kept only when it lies
            // between 1 and now, so a missing value (optLong gives 0) or a future one becomes
            // null.
            val labels = buildMap {
                for (index in 0 until linked.length()) {
                    val item = linked.getJSONObject(index)
                    val controlledLabel = item.getString("label")
                    if (item.getString("ownerId") == owner &&
                        controlledLabel.length in 1..64 &&
                        controlledLabel.none(Char::isISOControl)) {
                        put(
                            item.getString("deviceId") to item.getString("identityKey"),
                            controlledLabel to
                                item.optLong("createdAt").takeIf { it in 1..System.currentTimeMillis() }
                        )
                    }
                }
            }
            checkAccess()
            // The roster, not the server list, decides which browsers are shown; a browser without
            // a server label gets an empty label, and a roster browser without an expiry throws.
            controller.current()?.body?.devices.orEmpty()
                .filter { it.kind == "browser" }
                .map {
                    val receivedLabel = labels[it.id to it.key]
                    BrowserLinkedDevice(
                        it.id,
                        receivedLabel?.first.orEmpty(),
                        it.expiresAt ?: error("Required value was null."),
                        receivedLabel?.second
                    )
                }
        }

    override suspend fun revoke(device: BrowserLinkedDevice) {
        account { controller, transport, checkAccess, _ ->
            flush(controller, transport, checkAccess)
            // Nothing is queued when the device is no longer in the roster.
            if (controller.current()?.body?.devices?.any { it.id == device.id } == true) {
                checkAccess()
                controller.prepareRevocation(device.id, System.currentTimeMillis())
                flush(controller, transport, checkAccess)
            }
        }
    }

    override suspend fun cancelPendingApproval(deviceId: String) {
        account { controller, transport, checkAccess, _ ->
            checkAccess()
            val pending = controller.pending()
            if (pending != null) {
                check(pending.deviceId == deviceId) { "pending_link_changed" }
                if (pending.kind != "revoke") controller.prepareApprovalCancellation(deviceId)
            } else if (controller.current()?.body?.devices?.any { it.id == deviceId } == true) {
                controller.prepareRevocation(deviceId, System.currentTimeMillis())
            }
            // Sends whatever was queued above, then forgets the pairing review.
            flush(controller, transport, checkAccess)
            reviewedHere = null
        }
    }
}
