/*
 * Negotiates and uses end-to-end protection for one-to-one conversations. The server reports a
 * shared context as JSON, each side publishes a key, the initiator sends a welcome and the
 * responder joins. The result is kept in social metadata under keys such as e2ee:<id>, e2ee-scope,
 * e2ee-error and e2ee-history. start, retry and refresh drive that setup, remember validates every
 * context before it is stored, and ready() gates all later use. Messages, call signals, nearby
 * frames and receipts are sealed and opened through a CryptoStore named by the context's scope,
 * and the browser-device methods reuse that ready context to pin contacts, sign bridges and build
 * policies.
 */
package com.welrilio.messenger.network

import android.database.Cursor
import android.util.Base64
import android.util.Log
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.directEncryptionRequired
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.keepFreshMessageOnPhone
import com.welrilio.messenger.data.optionalString
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialOperations
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.nearby.NearbyContent
import com.welrilio.messenger.nearby.NearbyControl
import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.NearbyParcelCrypto
import com.welrilio.messenger.nearby.NearbyRelayCrypto
import com.welrilio.messenger.nearby.NearbySession
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps one device identity (owner) on one server; owner is the device id compared against a
 * context's initiator and responder. request takes an HTTP method, a path and an optional body
 * (null for GET) and returns the response text, which is parsed as JSON here; the catch blocks
 * below expect its failures as TransportException.
 */
class DirectEncryption(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String,
    private val request: (String, String, String?) -> String
) {
    /**
     * Thrown by remember when a stored context would be replaced without a pending restart token
     * or recovery intent; recordError recognises this type and sets the recovery-needed marker for
     * it.
     */
    private class EncryptionRecoveryRequired : IllegalStateException()

    /**
     * Created on first use with the same database, server, owner and request; the group-browser
     * methods only use its browserAuthority.
     */
    internal val browserGroups by lazy { GroupEncryption(database, server, owner, request) }
    /**
     * Last trace logged by diagnose, so the same failure repeated back to back is written to the
     * log only once.
     */
    private var lastDiagnostic: String? = null
    internal val serverIdentity: String get() = server

    /**
     * Runs action inside the owner's social identity scope, and only after
     * FreshOrdinaryFence.requireOldSendAllowed has returned for the context's conversation; an
     * exception from the fence means action never runs.
     */
    internal fun <T> withFreshOldSendAllowed(context: BrowserDeviceContext, action: () -> T): T =
        database.forSocialIdentity(owner) {
            FreshOrdinaryFence.requireOldSendAllowed(database, owner, context.conversationId)
            action()
        }

    /**
     * Unknown ids give false, because a null conversation compared with true is false.
     */
    internal fun isBrowserGroup(id: String): Boolean = database.socialConversation(id)?.isGroup == true

    /**
     * Pins the group's rosters through browserAuthority using the caller's own signed roster,
     * authorizes the context until retainUntil, and hands the resulting policy to action, all
     * inside the owner's identity scope.
     */
    internal fun <T> withBrowserGroupPolicy(
        context: BrowserDeviceContext,
        own: BrowserDeviceRoster.Signed,
        retainUntil: Long,
        action: (PrimaryDeviceMessages.Policy) -> T
    ): T = database.forSocialIdentity(owner) {
        action(
            context.authorizeGroup(
                owner,
                browserGroups.browserAuthority.pin(context.conversationId, context.server, own),
                retainUntil
            )
        )
    }

    /**
     * Builds a version 3 group proposal from the current group pin: legacyContextId and
     * contactRevision come from the pin, each member contributes its roster generation and digest,
     * and the owner is named leader.
     */
    internal fun browserGroupProposal(
        id: String,
        accountServer: String,
        own: BrowserDeviceRoster.Signed
    ): BrowserDeviceContext = database.forSocialIdentity(owner) {
        val pin = browserGroups.browserAuthority.pin(id, accountServer, own)
        val context = BrowserDeviceContext(JSONObject()
            .put("version", 3)
            .put("server", accountServer)
            .put("conversationId", id)
            .put("legacyContextId", pin.contextId)
            // A fresh context id keeps each proposal distinct.
            .put("contextId", UUID.randomUUID().toString())
            .put("contactRevision", pin.generation)
            .put(
                "accounts",
                JSONArray(
                    pin.members.map { member ->
                        JSONObject()
                            .put("id", member.accountId)
                            .put("generation", member.roster.body.generation)
                            .put("digest", member.roster.body.digest)
                    }
                )
            )
            .put("leaderDeviceId", owner))
        // Authorizing once with a horizon of 60 000 ms, one minute from now, makes an inconsistent
        // pin fail here before the proposal is returned; the policy this call produces is
        // discarded.
        context.authorizeGroup(owner, pin, System.currentTimeMillis() + 60_000L)
        context
    }

    /**
     * Builds a trace of the failure and logs it as a warning unless it equals the previous trace;
     * lastDiagnostic is updated either way.
     */
    private fun diagnose(error: Exception) {
        val diagnostic = encryptionFailureTrace(error)
        if (diagnostic != lastDiagnostic) Log.w("ShumimEncryption", diagnostic)
        lastDiagnostic = diagnostic
    }

    private fun bytes(text: String) = text.toByteArray(Charsets.UTF_8)
    private fun b64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)
    /**
     * Decodes and then re-encodes; the check rejects any input whose canonical NO_WRAP encoding
     * differs, so padding variations or embedded whitespace fail with IllegalStateException
     * instead of being accepted.
     */
    private fun un64(text: String) =
        Base64.decode(text, Base64.NO_WRAP).also { check(b64(it) == text) }
    private fun path(id: String) = "/v2/direct/$id/encryption"
    /**
     * Stored context for the conversation, or null when none is saved; an unparsable value throws
     * JSONException, which status catches and reports as damaged protection data.
     */
    private fun local(id: String) = database.socialValue("e2ee:$id")?.let(::JSONObject)
    fun required(id: String) = database.directEncryptionRequired(id)
    /**
     * Writes the value under "key:id", so save(id, "e2ee-error", "") touches e2ee-error:<id>.
     * Markers are cleared by writing an empty string, which is why readers use orEmpty, ifEmpty or
     * takeIf isNotEmpty rather than a plain null test.
     */
    private fun save(id: String, key: String, value: String) =
        database.forSocialIdentity(owner) { database.putSocialValue("$key:$id", value) }

    /**
     * Looks up the direct, non-group conversation in the current snapshot; a missing snapshot or
     * conversation throws the blocking transport error, so every caller stops before touching any
     * key.
     */
    private fun conversation(id: String) =
        database.socialSnapshot()?.conversations?.firstOrNull {
            it.conversationId == id && !it.isGroup
        } ?: throw blocked(uiText(R.string.copy_c1f9e2649deb, "Личный чат недоступен"))

    private fun scope(c: JSONObject) =
        "shumim-direct-v1|${server.trimEnd('/')}|$owner|${c.getString("contextId")}|" +
            "${c.getString("conversationId")}|${c.getLong("contactRevision")}"

    private fun store(c: JSONObject) = CryptoStore(database.applicationContext, scope(c))
    /**
     * The side that is not owner; identityChecked ensures owner is exactly one of initiator and
     * responder, otherwise this would return the initiator.
     */
    private fun peer(c: JSONObject) = if (c.getString("initiator") == owner) c.getString("responder")
    else c.getString("initiator")
    /**
     * Key published for the owner's role, or null while the owner has not offered yet; peerKey
     * below mirrors it for the other role.
     */
    private fun ownKey(c: JSONObject) = if (c.getString("initiator") == owner) c.optionalString("initiatorKey")
    else c.optionalString("responderKey")

    private fun peerKey(c: JSONObject) = if (c.getString("initiator") == owner) c.optionalString("responderKey")
    else c.optionalString("initiatorKey")

    /**
     * Both sides derive the same bytes because fields are listed by role, initiator then
     * responder, not by who computes them. previousContextId is appended only when present, so a
     * first context joins ten lines and a replacement eleven. getString throws if either key is
     * still missing, so callers reach this only after both keys exist.
     */
    private fun agreement(c: JSONObject) = bytes(
        (listOf(
            "shumim-direct-v1", server.trimEnd('/'), c.getString("conversationId"),
            c.getString("contextId"), "${c.getLong("contactRevision")}", "${c.getLong("cutoverSequence")}",
            c.getString("initiator"), c.getString("initiatorKey"), c.getString("responder"), c.getString("responderKey")
        ) + listOfNotNull(c.optionalString("previousContextId"))).joinToString("\n")
    )

    /**
     * Comparison code shown to users: the SHA-256 of agreement as 64 lowercase hex characters,
     * split into sixteen groups of four joined by spaces. The nearby crypto objects capture it to
     * detect later context changes.
     */
    private fun code(c: JSONObject) = MessageDigest.getInstance("SHA-256")
        .digest(agreement(c)).joinToString("") { "%02x".format(it.toInt() and 255) }
        .chunked(4).joinToString(" ")

    /**
     * Non-retryable blocking error with the error code encryption_waiting, used wherever sending
     * must stop until the user acts.
     */
    private fun blocked(message: String) = TransportException(
        message, false, false, "encryption_waiting", blocked = true
    )

    /**
     * Validates only who and where: version 1, the matching conversation id, participants exactly
     * owner plus the conversation peer's device, and a cutover sequence of zero or more. It
     * ignores the revision, so it also accepts older contexts read from history or awaiting
     * restart. A conversation without a peer fails on the non-null assertion.
     */
    private fun identityChecked(id: String, c: JSONObject): JSONObject {
        val conversation = conversation(id)
        check(c.getInt("version") == 1 && c.getString("conversationId") == id)
        check(
            setOf(c.getString("initiator"), c.getString("responder")) ==
                setOf(owner, conversation.peer!!.deviceId)
        )
        check(c.getLong("cutoverSequence") >= 0)
        return c
    }

    /**
     * Stricter than identityChecked: the context must be at the conversation's current send
     * revision and the conversation must allow sending. Against a stored context, identity fields
     * and previousContextId must stay equal, each of the keys, keyPackage and welcome may be
     * filled once but never changed, and ready may not go from true back to false. A context with
     * a new id therefore always fails here.
     */
    private fun checked(id: String, c: JSONObject): JSONObject {
        identityChecked(id, c)
        val conversation = conversation(id)
        check(c.getLong("contactRevision") == conversation.sendRevision && conversation.canSend)
        local(id)?.let { old ->
            listOf("contextId", "contactRevision", "cutoverSequence", "initiator", "responder").forEach {
                check(old.get(it) == c.get(it))
            }
            check(old.optionalString("previousContextId") == c.optionalString("previousContextId"))
            listOf("initiatorKey", "responderKey", "keyPackage", "welcome").forEach { key ->
                val value = old.optionalString(key)
                check(value == null || value == c.optionalString(key))
            }
            if (old.optBoolean("ready")) check(c.getBoolean("ready"))
        }
        return c
    }

    /**
     * Returns a token only when the stored context lags the conversation's send revision while
     * sending and protection support are on; status shows it as the restart code. For context c1
     * stored at revision 3 with send revision 5 the token is c1:5, while equal or newer revisions
     * give null.
     */
    private fun restartToken(id: String, c: JSONObject) = conversation(id).let { conversation ->
        if (
            !conversation.canSend || database.socialValue("e2ee-supported") != "1" ||
            c.getLong("contactRevision") >= conversation.sendRevision
        ) null
        else {
            identityChecked(id, c)
            // Before a token is offered, the old store must still hold the key published for the
            // owner, and the store named by the recorded e2ee-scope must open and yield a key;
            // that second key is discarded, only a failure matters.
            store(c).use { check(b64(it.publicKey()) == ownKey(c)) }
            val scope = requireNotNull(database.socialValue("e2ee-scope:$id"))
            CryptoStore(database.applicationContext, scope).use { it.publicKey() }
            "${c.getString("contextId")}:${conversation.sendRevision}"
        }
    }

    /**
     * Single write path for contexts coming from the server. It either accepts an update of the
     * same context through checked, or a replacement with a new context id, which needs a pending
     * restart token or recovery intent and archives the old context.
     */
    private fun remember(id: String, c: JSONObject) {
        val old = local(id)
        // A first context without an own key may only be adopted when no scope is recorded and no
        // protected messages exist, or when the recorded scope equals this context's scope.
        if (old == null && ownKey(c) == null) {
            val storedScope = database.socialValue("e2ee-scope:$id")
            check(
                storedScope == null && !database.hasProtectedMessages(id) || storedScope == scope(c)
            ) { "Missing metadata cannot authorise a fresh identity" }
        }
        val replaces = old != null && old.getString("contextId") != c.getString("contextId")
        database.forSocialIdentity(owner) {
            // The fence is checked only when a context is first adopted or replaced, not when an
            // existing context is updated.
            if (old == null || replaces) FreshOrdinaryFence.requireOldSendAllowed(database, owner, id)
            if (replaces) {
                requireNotNull(old)
                val token = database.socialValue("e2ee-restart:$id")?.takeIf(String::isNotEmpty)
                val recover = database.socialValue("e2ee-recover:$id")?.takeIf(String::isNotEmpty)
                // A restart token must equal the token recomputed from the old context now; a
                // recovery intent must name the old context and the current send revision. With
                // neither, the replacement is refused with EncryptionRecoveryRequired.
                when {
                    token != null -> check(
                        JSONObject(token).let {
                            restartToken(id, old) == it.getString("token")
                        }
                    )
                    recover != null -> {
                        val recovery = JSONObject(recover)
                        check(recovery.getString("previousContextId") == old.getString("contextId"))
                        check(recovery.getLong("contactRevision") == conversation(id).sendRevision)
                    }
                    else -> throw EncryptionRecoveryRequired()
                }
                identityChecked(id, c)
                check(c.getLong("contactRevision") == conversation(id).sendRevision)
                // Expected previousContextId of the new context: the intent's
                // serverPreviousContextId when recorded, a JSON null meaning none is expected,
                // otherwise the old context id. recoverIfNeeded records the server's previous id
                // when it adopts a context the peer already created.
                val issued = if (recover != null) {
                    val recovery = JSONObject(recover)
                    if (recovery.has("serverPreviousContextId")) {
                        if (recovery.isNull("serverPreviousContextId")) null
                        else recovery.getString("serverPreviousContextId")
                    } else old.getString("contextId")
                } else old.getString("contextId")
                check(c.optionalString("previousContextId") == issued)
                // A replacement keeps the old cutover sequence, arrives not yet ready, and may not
                // reuse a context id that is already archived.
                check(c.getLong("cutoverSequence") == old.getLong("cutoverSequence"))
                check(!c.getBoolean("ready"))
                check(
                    database.socialValue("e2ee-history:$id:${c.getString("contextId")}") == null
                )
                // The old context is archived under e2ee-history:<id>:<contextId>, so messages
                // sealed in it can still be opened by incomingValidated and checked by
                // recoveredReceipt.
                database.putSocialValue(
                    "e2ee-history:$id:${old.getString("contextId")}", old.toString()
                )
                database.pausePreviousQueue(id, c.getLong("contactRevision"))
                // Clearing the one-shot markers means a further replacement needs a new token or
                // intent; the error and recovery-needed markers are reset along with them.
                database.putSocialValue("e2ee-restart:$id", "")
                database.putSocialValue("e2ee-recover:$id", "")
                database.putSocialValue("e2ee-recovery-needed:$id", "")
                database.putSocialValue("e2ee-error:$id", "")
            } else checked(id, c)
            // Both paths end by marking the chat as requiring protection and storing the context,
            // inside the same identity scope as the checks above.
            database.putSocialValue("e2ee-required:$id", "1")
            database.putSocialValue("e2ee:$id", c.toString())
        }
    }

    /**
     * User-confirmed restart: the displayed token must still equal the one computed from the
     * stored context. The intent is saved with the old context id and the current revision, and
     * refresh then sends it to the server.
     */
    fun restart(id: String, displayedToken: String) {
        val old = requireNotNull(local(id))
        check(displayedToken == restartToken(id, old))
        save(
            id, "e2ee-restart", JSONObject()
                .put("token", displayedToken)
                .put("previousContextId", old.getString("contextId"))
                .put("contactRevision", conversation(id).sendRevision)
                .toString()
        )
        refresh(id)
    }


    /**
     * The server answers with an object holding encryption; remember validates and stores it
     * before it is returned, so a rejected response throws and leaves nothing stored.
     */
    private fun post(id: String, body: JSONObject): JSONObject =
        JSONObject(request("POST", path(id), body.toString()))
            .getJSONObject("encryption")
            .also { remember(id, it) }

    /**
     * Requires a sendable chat and the e2ee-supported flag set to 1, clears any stored error,
     * marks protection as required, asks the server to start at the current send revision, and
     * then continues setup through refresh.
     */
    fun start(id: String) {
        val c = conversation(id)
        check(c.canSend && socialValue(database, "e2ee-supported") == "1") { "Check failed." }
        save(id, "e2ee-error", "")
        save(id, "e2ee-required", "1")
        post(id, JSONObject().put("action", "start").put("contactRevision", c.sendRevision))
        refresh(id)
    }

    /** Clears the stored setup error, then starts, recovers or refreshes encryption. */
    fun retry(id: String) {
        val error = socialValue(database, "e2ee-error:$id").orEmpty()
        // Mind the precedence: recovery is requested when the recovery-needed marker is 1, or when
        // a non-empty error is stored other than the exact text recordError writes for retryable
        // transport failures.
        val recovery = socialValue(database, "e2ee-recovery-needed:$id") == "1" || error.isNotEmpty() &&
                error != "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0441\u0432\u044f\u0437\u044c \u0434\u043b\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0430\u0449\u0438\u0442\u044b"
        save(id, "e2ee-error", "")
        save(id, "e2ee-recovery-needed", "")
        // Both markers are cleared before acting; without a stored context the chat starts over,
        // otherwise refresh runs only when recoverIfNeeded reports it did nothing.
        val local = local(id) ?: return start(id)
        if (!recoverIfNeeded(id, local, recovery)) refresh(id)
    }

    /** Encodes the previous context ids and contact revision of a recovery. */
    private fun recoveryIntent(localPrevious: String, revision: Long, serverPrevious: String? = localPrevious): String =
        JSONObject()
            .put("previousContextId", localPrevious)
            .put("contactRevision", revision)
            .put("serverPreviousContextId", serverPrevious ?: JSONObject.NULL)
            .toString()

    /**
     * Makes up to three attempts to bring the server and local context to the current send
     * revision. Returns false when there is nothing to recover or the server is ahead, true after
     * adopting a recovered context, and throws a blocking error when every attempt ends without
     * one.
     */
    private fun recoverIfNeeded(id: String, local: JSONObject, explicitRecovery: Boolean): Boolean {
        val c = conversation(id)
        check(c.canSend && socialValue(database, "e2ee-supported") == "1") { "Check failed." }
        repeat(3) {
            val state = try {
                JSONObject(request("GET", path(id), null)).optJSONObject("encryption") ?: return false
            } catch (error: TransportException) {
                if (error.httpStatus == 409 && error.errorCode == "encryption_contact_changed" &&
                    local.getLong("contactRevision") < c.sendRevision
                ) identityChecked(id, local) else throw error
            }
            identityChecked(id, state)
            val revision = state.getLong("contactRevision")
            // A server revision newer than the conversation's means this device is behind, so no
            // recovery is attempted here.
            if (revision > c.sendRevision) return false
            val sameContext = state.getString("contextId") == local.getString("contextId")
            // A published key that doesn't match the local one, or can't be read, counts as stale.
            val staleKey = ownKey(state)?.let { key ->
                !runCatching { store(state).use { b64(it.publicKey()) == key } }.getOrDefault(false)
            } ?: false
            // Nothing to do when the server already holds this context at the current revision
            // with a matching own key, unless the user explicitly asked for recovery.
            if (revision == c.sendRevision && sameContext && !staleKey && !explicitRecovery) return false
            // The peer has already created a new, not yet ready context at the current revision;
            // it is adopted as is, with its own previousContextId as the expected predecessor,
            // instead of posting another request.
            val connectorPending = revision == c.sendRevision &&
                    !sameContext && !state.optBoolean("ready") && !staleKey
            val recoveryPreviousId = if (connectorPending) {
                state.optionalString("previousContextId")
            } else {
                state.getString("contextId")
            }
            val recovered = if (connectorPending) state else try {
                // A lagging revision asks the server to restart, an equal one to recover; a 409
                // answer moves on to the next attempt instead of failing.
                val action = if (revision < c.sendRevision) "restart" else "recover"
                JSONObject(request("POST", path(id), JSONObject()
                    .put("action", action)
                    .put("previousContextId", state.getString("contextId"))
                    .put("contactRevision", c.sendRevision).toString()))
                    .getJSONObject("encryption")
            } catch (error: TransportException) {
                if (error.httpStatus != 409) throw error
                return@repeat
            }
            identityChecked(id, recovered)
            // The recovered context must be at the current send revision and keep the local
            // cutover sequence.
            check(recovered.getLong("contactRevision") == c.sendRevision) { "Check failed." }
            check(recovered.getLong("cutoverSequence") == local.getLong("cutoverSequence")) { "Check failed." }
            // Adopted only while not ready and chained to the expected predecessor; otherwise the
            // loop makes another attempt. The recovery intent is stored before remember, so
            // remember accepts the replacement and then clears the intent.
            if (!recovered.optBoolean("ready") && recovered.optionalString("previousContextId") == recoveryPreviousId) {
                save(id, "e2ee-restart", "")
                save(id, "e2ee-recover", recoveryIntent(
                    local.getString("contextId"), c.sendRevision, recoveryPreviousId
                ))
                remember(id, recovered)
                // When the recovered context has no published own key, the store recovers an
                // unpublished identity for the owner before refresh offers it.
                if (ownKey(recovered) == null) store(recovered).use {
                    it.recoverUnpublishedIdentity(bytes(owner))
                }
                refresh(id)
                return true
            }
        }
        // Reached after three attempts without an adoptable context.
        throw blocked(uiText(R.string.copy_dbc7dd06c99c,
            "\u0421\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u0442 \u0437\u0430\u0449\u0438\u0442\u0443. \u041f\u043e\u0432\u0442\u043e\u0440\u0438 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0443"))
    }

    /** Applies the next encryption setup step reported by the server. */
    fun refresh(id: String) {
        val c = conversation(id)
        if (!c.canSend) return
        // A pending restart intent is replayed first, after confirming its token still matches the
        // stored context; remember consumes the intent when the server's new context arrives.
        socialValue(database, "e2ee-restart:$id")?.ifEmpty { null }?.let { token ->
            val intent = JSONObject(token)
            val local = requireNotNull(local(id))
            check(intent.getString("token") ==
                restartToken(id, local)) { "Check failed." }
            post(id, JSONObject().put("action", "restart")
                .put("previousContextId", intent.getString("previousContextId"))
                .put("contactRevision", intent.getLong("contactRevision")))
        }
        // With no server state, a chat that requires protection is blocked when any local trace
        // exists (a stored context, a recorded scope or protected messages) and started afresh
        // otherwise; a chat that does not require protection is left alone.
        val state = JSONObject(request("GET", path(id), null))
            .optJSONObject("encryption") ?: return if (required(id)) {
                if (local(id) != null ||
                    socialValue(database, "e2ee-scope:$id") != null ||
                    database.hasProtectedMessages(id)
                ) {
                    throw blocked(uiText(R.string.copy_649bb3d8347c,
                        "\u0421\u0435\u0440\u0432\u0435\u0440 \u043f\u043e\u0442\u0435\u0440\u044f\u043b \u0441\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u0437\u0430\u0449\u0438\u0442\u044b. \u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430"))
                } else {
                    start(id)
                }
            } else Unit
        remember(id, state)
        // A new identity is created only when the server has no key for the owner; otherwise the
        // existing store key must equal the published one.
        store(state).use { store ->
            val public = if (ownKey(state) == null) {
                store.ensureIdentity(bytes(owner))
            } else {
                store.publicKey()
            }
            ownKey(state)?.let { check(b64(public) == it) { "Check failed." } }
            // The scope is recorded only once, from the first context seen; later contexts keep
            // that value, and pending messages are protected under the recorded scope.
            if (socialValue(database, "e2ee-scope:$id") == null) {
                save(id, "e2ee-scope", scope(state))
            }
            database.protectPending(id, requireNotNull(socialValue(database, "e2ee-scope:$id")))
            var current = state
            // Publishes the owner's key for this context; the responder also sends a durable key
            // package, which the initiator later passes to establish. The server's reply replaces
            // current.
            if (ownKey(current) == null) {
                val command = JSONObject()
                    .put("action", "offer")
                    .put("contextId", current.getString("contextId"))
                    .put("publicKey", b64(public))
                if (current.getString("responder") == owner) {
                    command.put("keyPackage", b64(store.durableKeyPackage()))
                }
                current = post(id, command)
            }
            // Once the peer's key is known the agreement is trusted automatically; human
            // verification stays separate and is set only by verify.
            if (peerKey(current) != null) {
                if (!store.trusted(agreement(current))) store.trust(agreement(current))
                val context = bytes(current.getString("contextId"))
                // The initiator derives a welcome from the responder's key package. It is posted
                // when the server has none; otherwise the newly derived welcome must equal the
                // stored one byte for byte, so each later refresh checks it again.
                if (current.getString("initiator") == owner) {
                    val welcome = store.establish(
                        agreement(current),
                        context,
                        un64(current.getString("keyPackage")),
                        bytes(peer(current)),
                        un64(requireNotNull(peerKey(current)))
                    )
                    if (current.optionalString("welcome") == null) {
                        post(id, JSONObject()
                            .put("action", "welcome")
                            .put("contextId", current.getString("contextId"))
                            .put("welcome", b64(welcome)))
                    } else {
                        check(b64(welcome) == current.getString("welcome")) { "Check failed." }
                    }
                } else {
                    // The responder waits for the welcome, accepts it into the store, and reports
                    // joined until the server marks the context ready.
                    current.optionalString("welcome")?.let { encodedWelcome ->
                        store.accept(
                            agreement(current),
                            un64(encodedWelcome),
                            context,
                            bytes(peer(current)),
                            un64(requireNotNull(peerKey(current)))
                        )
                        if (!current.getBoolean("ready")) {
                            post(id, JSONObject()
                                .put("action", "joined")
                                .put("contextId", current.getString("contextId"))
                                .put("welcome", encodedWelcome))
                        }
                    }
                }
            }
        }
        // A completed pass clears the stored error; the recovery-needed marker is cleared only
        // once the stored context is ready.
        save(id, "e2ee-error", "")
        val activeState = local(id)
        if (activeState?.optBoolean("ready") == true) save(id, "e2ee-recovery-needed", "")
    }

    /**
     * True only for a visible, sendable direct chat that requires protection, has no error,
     * recovery, restart or recover marker, and whose stored context is valid for the current
     * revision but not yet ready. checked throws when the stored context is out of date.
     */
    internal fun setupNeedsRetry(id: String): Boolean = forSocialIdentity(database, owner) {
        val c = socialConversation(database, id) ?: return@forSocialIdentity false
        if (c.isSelf || c.isGroup || c.hidden || !c.canSend || !required(id)) return@forSocialIdentity false
        val error = socialValue(database, "e2ee-error:$id").orEmpty()
        if (error.isNotEmpty() || socialValue(database, "e2ee-recovery-needed:$id") == "1" ||
            socialValue(database, "e2ee-restart:$id").orEmpty().isNotEmpty() ||
            socialValue(database, "e2ee-recover:$id").orEmpty().isNotEmpty()
        ) return@forSocialIdentity false
        val state = local(id) ?: return@forSocialIdentity false
        !checked(id, state).getBoolean("ready")
    }

    /** Stores a user-visible setup error. */
    fun recordError(id: String, error: Exception) {
        diagnose(error)
        val transport = error as? TransportException
        // These are the codes ready throws while setup is still in progress; they are not stored,
        // so they never block sending.
        val transient = transport?.errorCode in setOf(
            "encryption_setup_pending",
            "encryption_peer_pending"
        )
        if (transient) return
        val tooLarge = transport?.errorCode == "encrypted_message_too_large"
        // Chooses among the length error from outgoing, the stuck-setup case raised by remember, a
        // waiting text for retryable transport failures, and a general failure text for everything
        // else.
        val message = when {
            tooLarge -> "\u0412 \u043e\u0447\u0435\u0440\u0435\u0434\u0438 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0434\u043b\u0438\u043d\u043d\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435. \u0421\u043a\u043e\u043f\u0438\u0440\u0443\u0439 \u0435\u0433\u043e, \u0443\u0434\u0430\u043b\u0438 \u0438\u0437 \u043e\u0447\u0435\u0440\u0435\u0434\u0438 \u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u044c \u0447\u0430\u0441\u0442\u044f\u043c\u0438 \u0434\u043e 4000 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432."
            error is EncryptionRecoveryRequired -> {
                save(id, "e2ee-recovery-needed", "1")
                "\u0417\u0430\u0449\u0438\u0442\u0430 \u0437\u0430\u0441\u0442\u0440\u044f\u043b\u0430 \u043d\u0430 \u043d\u0435\u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d\u043d\u043e\u0439 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0435. \u041d\u0430\u0436\u043c\u0438 \u00ab\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0437\u0430\u0449\u0438\u0442\u0443\u00bb"
            }
            else -> "\u0417\u0430\u0449\u0438\u0442\u0430 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u043b\u0430\u0441\u044c. \u041e\u0442\u043a\u0440\u043e\u0439 \u0447\u0430\u0442 \u043d\u0430 \u043e\u0431\u043e\u0438\u0445 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430\u0445 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0443".let { base ->
                if (transport?.retryable == true) "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0441\u0432\u044f\u0437\u044c \u0434\u043b\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0430\u0449\u0438\u0442\u044b" else base
            }
        }
        // Every stored error except the waiting text and the length error also sets the
        // recovery-needed marker, which retry and status read.
        if (message != "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0441\u0432\u044f\u0437\u044c \u0434\u043b\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0430\u0449\u0438\u0442\u044b" && !tooLarge) {
            save(id, "e2ee-recovery-needed", "1")
        }
        save(id, "e2ee-error", message)
    }

    /**
     * Chooses the status by precedence: a prepared self chat, an unreadable stored context, a
     * stored error with recovery needed, a pending restart code, any other stored error, no
     * context yet, missing keys, and finally the trust and verification state. Failures inside
     * these steps are logged and mapped to a retry status.
     */
    fun status(id: String): DirectEncryptionStatus {
        if (selfPin(id) != null) {
            return DirectEncryptionStatus(
                uiText(R.string.my_stash_protection, "Только твои устройства · сквозное шифрование"),
                null,
                true,
                false,
                false,
                null,
                false,
                false
            )
        }
        val current = try {
            local(id)
        } catch (error: Exception) {
            diagnose(error)
            return DirectEncryptionStatus(
                uiText(R.string.copy_810ee3a33833, "Данные защиты повреждены. Повтори настройку"),
                null,
                false,
                false,
                false,
                null,
                true,
                false
            )
        }
        val storedError = socialValue(database, "e2ee-error:$id")
            ?.takeIf { it.isNotEmpty() }
        val recoveryNeeded = socialValue(database, "e2ee-recovery-needed:$id") == "1"
        // The seventh argument is false only for errors that begin with the
        // queued-message-too-long prefix, which a retry of setup cannot clear.
        if (storedError != null && recoveryNeeded) {
            return DirectEncryptionStatus(
                EncryptionErrorText.display(storedError),
                null,
                false,
                false,
                false,
                null,
                !storedError.startsWith("В очереди слишком длинное сообщение"),
                true
            )
        }
        if (current != null) {
            try {
                // A restart code is shown before any stored error that does not need recovery; if
                // computing it throws, the stored error or a keys-unavailable text is shown
                // instead.
                val restartCode = restartToken(id, current)
                if (restartCode != null) return DirectEncryptionStatus(
                    uiText(R.string.copy_cd6207de8989, "Контакт добавлен заново. Нужно снова проверить собеседника"),
                    null,
                    false,
                    false,
                    false,
                    restartCode,
                    false,
                    false
                )
            } catch (error: Exception) {
                diagnose(error)
                return if (storedError != null) DirectEncryptionStatus(
                    EncryptionErrorText.display(storedError),
                    null,
                    false,
                    false,
                    false,
                    null,
                    !storedError.startsWith("В очереди слишком длинное сообщение"),
                    recoveryNeeded,
                    needsAttention = true
                ) else DirectEncryptionStatus(
                    uiText(R.string.copy_3e0aaff8ecea, "Прежние ключи недоступны. Повтори настройку"),
                    null,
                    false,
                    false,
                    false,
                    null,
                    true,
                    false
                )
            }
        }
        // waitingForConnection and needsAttention are exact opposites here, decided by whether the
        // stored error is the waiting text.
        if (storedError != null) {
            return DirectEncryptionStatus(
                EncryptionErrorText.display(storedError),
                null,
                false,
                false,
                false,
                null,
                !storedError.startsWith("В очереди слишком длинное сообщение"),
                false,
                waitingForConnection = storedError == "Ожидаем связь для настройки защиты",
                needsAttention = storedError != "Ожидаем связь для настройки защиты"
            )
        }
        // Without a context the chat either waits for setup or, when protection is not required,
        // shows the unprotected state; the fourth argument then reflects the e2ee-supported flag.
        if (current == null) {
            return if (required(id)) {
                DirectEncryptionStatus(
                    uiText(R.string.copy_ca73e53b7e81, "Настраиваем защиту…"),
                    null,
                    false,
                    false,
                    false,
                    null,
                    false,
                    false
                )
            } else {
                DirectEncryptionStatus(
                    uiText(R.string.copy_62358cf2a850, "Личный чат ещё без сквозного шифрования"),
                    null,
                    false,
                    socialValue(database, "e2ee-supported") == "1",
                    false,
                    null,
                    false,
                    false
                )
            }
        }
        return try {
            // Only validates the stored context; the stored object itself is used below.
            checked(id, current)
            if (ownKey(current) == null || peerKey(current) == null) {
                DirectEncryptionStatus(
                    uiText(R.string.copy_0d8f77dd9bec, "Ждём подключения собеседника"),
                    null,
                    false,
                    false,
                    false,
                    null,
                    false,
                    false
                )
            } else store(current).use { crypto ->
                val trusted = crypto.trusted(agreement(current))
                // ready needs both local trust and the server's ready flag; a trusted but unready
                // context waits for the peer, and an untrusted one asks users to compare codes.
                // The code is returned with it, and the fifth argument stays true until a person
                // has verified it.
                val ready = trusted && current.getBoolean("ready")
                val verified = crypto.verifiedByHuman(agreement(current))
                val text = when {
                    ready && verified -> uiText(R.string.copy_3af917e57aac, "Сквозное шифрование · код сверен")
                    ready -> uiText(R.string.copy_ccc0fbf0c1c8, "Сквозное шифрование включено · код не сверен")
                    trusted -> uiText(R.string.copy_0d8f77dd9bec, "Ждём подключения собеседника")
                    else -> uiText(R.string.copy_20c9d5f89c65, "Сравните код защиты")
                }
                DirectEncryptionStatus(
                    text,
                    code(current),
                    ready,
                    false,
                    !verified,
                    null,
                    false,
                    false,
                    waitingForConnection = !ready
                )
            }
        } catch (error: Exception) {
            diagnose(error)
            DirectEncryptionStatus(
                uiText(R.string.copy_59bb05541604, "Защита не настроилась. Повтори настройку"),
                null,
                false,
                false,
                false,
                null,
                true,
                false
            )
        }
    }

    /**
     * The code the user confirmed must match the code computed from the stored context now. Trust
     * and human verification are recorded in that context's store, a fresh random value under
     * nearby-verification-change marks the change, NearbyChanges is queued and setup is refreshed.
     */
    fun verify(id: String, displayedCode: String) {
        val current = requireNotNull(local(id))
        val active = checked(id, current)
        check(displayedCode == code(active)) { "Check failed." }
        store(active).use { crypto ->
            crypto.trust(agreement(active))
            crypto.verifyByHuman(agreement(active))
        }
        forSocialIdentity(database, owner) {
            putSocialValue(database, "nearby-verification-change", UUID.randomUUID().toString())
        }
        NearbyChanges.queued()
        refresh(id)
    }

    /**
     * Gate for every seal and open: any stored error blocks; a missing or not yet ready context
     * throws retryable errors carrying the pending codes recordError ignores; an untrusted
     * agreement blocks. The returned context is valid for the current send revision.
     */
    private fun ready(id: String): JSONObject {
        val blockingError = socialValue(database, "e2ee-error:$id")?.takeIf { it.isNotEmpty() }
        if (blockingError != null) throw blocked(
            uiText(R.string.copy_c99cd935da0d, "Защита приостановлена до успешной проверки")
        )
        val current = local(id) ?: throw TransportException(
            uiText(R.string.copy_d32d4f4b88e0, "Настройка защиты ещё не завершена"),
            retryable = true,
            errorCode = "encryption_setup_pending",
            blocked = true
        )
        val c = checked(id, current)
        if (!c.getBoolean("ready")) throw TransportException(
            uiText(R.string.copy_0d8f77dd9bec, "Ждём подключения собеседника"),
            retryable = true,
            errorCode = "encryption_peer_pending",
            blocked = true
        )
        store(c).use { crypto ->
            if (!crypto.trusted(agreement(c))) {
                throw blocked(uiText(R.string.copy_88f1fd312e96, "Сначала сравните код защиты с собеседником"))
            }
        }
        return c
    }

    /**
     * Returns false without consulting the database helper for missing, self, group, unsendable,
     * hidden or unprotected chats. Otherwise the helper receives a check that the chat is ready
     * and that the message's send revision equals the context revision.
     */
    internal fun keepFreshMessageOnPhone(message: Message): Boolean = forSocialIdentity(database, owner) {
        val conversation = socialConversation(database, message.conversationId)
        if (
            conversation == null ||
            conversation.isSelf ||
            conversation.isGroup ||
            !conversation.canSend ||
            conversation.hidden ||
            !required(message.conversationId)
        ) {
            false
        } else {
            database.keepFreshMessageOnPhone(owner, message, server) {
                val current = ready(message.conversationId)
                check(message.sendRevision == current.getLong("contactRevision"))
            }
        }
    }

    /**
     * The account server must be accepted by BrowserDeviceRoster.server and map through
     * encryptionServerIdentity to this instance's server; the result is the ready direct context.
     */
    private fun browserContext(id: String, accountServer: String): JSONObject {
        BrowserDeviceRoster.server(accountServer)
        check(encryptionServerIdentity(accountServer, "com.welrilio.messenger.acceptance") == server) {
            "account_server_mismatch"
        }
        return ready(id)
    }

    internal fun browserAccountBridge(
        id: String,
        accountServer: String,
        controller: BrowserLinkController
    ): BrowserAccountBridge.Signed = forSocialIdentity(database, owner) {
        // The bridge may only be signed when no roster update is pending and the current roster
        // belongs to this server and owner.
        val c = browserContext(id, accountServer)
        check(controller.pending() == null) { "account_roster_update_pending" }
        val roster = checkNotNull(controller.current())
        check(roster.body.server == accountServer && roster.body.accountId == owner) {
            "account_roster_mismatch"
        }
        // The bridge ties the conversation context and the owner's conversation key, re-encoded
        // with BrowserDeviceRoster.b64, to the roster's root key, generation and digest. The store
        // signs it only after confirming its key still equals the published one.
        val bridge = BrowserAccountBridge(
            accountServer,
            id,
            c.getString("contextId"),
            c.getLong("contactRevision"),
            owner,
            BrowserDeviceRoster.b64(un64(checkNotNull(ownKey(c)))),
            roster.body.rootKey,
            roster.body.generation,
            roster.body.digest
        )
        store(c).use { crypto ->
            check(b64(crypto.publicKey()) == ownKey(c)) { "conversation_identity_changed" }
            BrowserAccountBridge.Signed(
                bridge,
                BrowserDeviceRoster.b64(crypto.signAccountRootBridge(bridge.binding()))
            )
        }
    }

    /**
     * Pins the peer side of the context: its account id and published conversation key, re-encoded
     * with BrowserDeviceRoster.b64; peerKey must be present.
     */
    private fun browserContactPin(
        id: String,
        accountServer: String,
        c: JSONObject
    ): BrowserContactTrust.Pin = BrowserContactTrust.Pin(
        accountServer,
        id,
        c.getString("contextId"),
        c.getLong("contactRevision"),
        peer(c),
        BrowserDeviceRoster.b64(un64(checkNotNull(peerKey(c))))
    )

    /**
     * The request must be for this owner, and the pin is built from the ready context on the
     * request's server before action runs.
     */
    internal fun <T> withBrowserHistoryPin(
        request: BrowserHistoryArchive.Request,
        action: (BrowserContactTrust.Pin) -> T
    ): T = forSocialIdentity(database, owner) {
        check(request.ownerId == owner) { "account_roster_mismatch" }
        val c = browserContext(request.pin.conversationId, request.server)
        action(browserContactPin(request.pin.conversationId, request.server, c))
    }

    // This part of DirectEncryption holds the browser device trust, roster and policy operations,
    // which read and store trust state and apply policies.
    private fun browserLegacyTrustKey(accountServer: String, c: JSONObject) = "browser-contact:${
        BrowserDeviceRoster.hash(bytes(accountServer))
    }:${peer(c)}"
    /**
     * Extends the legacy key with the context id, revision and a hash of the peer's key, so a new
     * context or peer key starts from an empty trust slot.
     */
    private fun browserTrustKey(accountServer: String, c: JSONObject) =
        "${browserLegacyTrustKey(accountServer, c)}:${c.getString("contextId")}:${c.getLong("contactRevision")}:${
            BrowserDeviceRoster.hash(un64(checkNotNull(peerKey(c))))
        }"

    /**
     * Prefers the current key. A legacy record is reused only when its anchor's server,
     * conversation, context, revision, account and key all equal the current pin; otherwise null
     * is returned. Nothing is written here; acceptBrowserDevices saves under the current key.
     */
    private fun browserTrustSaved(id: String, accountServer: String, c: JSONObject): String? {
        socialValue(database, browserTrustKey(accountServer, c))?.let { return it }
        val old = socialValue(database, browserLegacyTrustKey(accountServer, c)) ?: return null
        val anchor = BrowserAccountBridge.Signed.parse(JSONObject(old).getJSONObject("anchor")).body
        val pin = browserContactPin(id, accountServer, c)
        val migratable = anchor.run {
            server == pin.server && conversationId == pin.conversationId &&
                contextId == pin.contextId && contactRevision == pin.contactRevision &&
                accountId == pin.accountId && conversationKey == pin.conversationKey
        }
        return old.takeIf { migratable }
    }

    private fun browserVerifier(crypto: CryptoStore) = CryptoBrowserVerifier(crypto)

    /**
     * Merges any saved trust with the optional bridge and the roster updates, verified through the
     * conversation store, saves the whole result under the current trust key and returns the
     * devices active at now.
     */
    internal fun acceptBrowserDevices(
        id: String,
        accountServer: String,
        bridge: BrowserAccountBridge.Signed?,
        updates: List<BrowserDeviceRoster.Signed>,
        now: Long,
    ): List<BrowserDeviceRoster.Device> = forSocialIdentity(database, owner) {
        val context = browserContext(id, accountServer)
        val storageKey = browserTrustKey(accountServer, context)
        store(context).use { crypto ->
            val saved = browserTrustSaved(id, accountServer, context)?.let(::JSONObject)
            BrowserContactTrust.accept(
                saved,
                browserContactPin(id, accountServer, context),
                bridge,
                updates,
                browserVerifier(crypto),
            ).let { trust -> trust.active(now).also { putSocialValue(database, storageKey, trust.json().toString()) } }
        }
    }

    /**
     * Read-only counterpart of acceptBrowserDevices; missing trust fails with
     * contact_device_trust_missing.
     */
    internal fun browserDevices(id: String, accountServer: String, now: Long): List<BrowserDeviceRoster.Device> = forSocialIdentity(database, owner) {
        val context = browserContext(id, accountServer)
        val saved = JSONObject(checkNotNull(browserTrustSaved(id, accountServer, context)) { "contact_device_trust_missing" })
        store(context).use { crypto ->
            BrowserContactTrust.read(saved, browserContactPin(id, accountServer, context), browserVerifier(crypto)).active(now)
        }
    }

    /**
     * Null when no trust is saved; otherwise the generation of the verified head roster.
     */
    internal fun browserDeviceCheckpoint(id: String, accountServer: String): Long? = forSocialIdentity(database, owner) {
        val context = browserContext(id, accountServer)
        val saved = browserTrustSaved(id, accountServer, context) ?: return@forSocialIdentity null
        store(context).use { crypto ->
            BrowserContactTrust.read(JSONObject(saved), browserContactPin(id, accountServer, context), browserVerifier(crypto)).head.body.generation
        }
    }

    /**
     * Prepares the private self chat, whose id comes from BrowserSelfChat.pin and whose scope,
     * unlike direct scopes, uses server untrimmed. A recorded scope must match; the first call
     * creates the identity, later calls only open it. Scope and pin are saved, pending messages
     * protected, and with a snapshot present the self conversation, which must be in it, is
     * upserted.
     */
    internal fun prepareSelfChat(own: BrowserDeviceRoster): String = forSocialIdentity(database, owner) {
        check(own.accountId == owner && encryptionServerIdentity(own.server, "com.welrilio.messenger.acceptance") == server)
        val pin = BrowserSelfChat.pin(own.server, owner, own.rootKey)
        val id = pin.getString("conversationId")
        val scope = "shumim-notes-v1|$server|$owner|${pin.getString("contextId")}|$id"
        val previous = socialValue(database, "e2ee-scope:$id")
        if (previous != null) check(previous == scope) { "self_chat_protection_changed" }
        CryptoStore(database.applicationContext, scope).use { crypto ->
            if (previous == null) crypto.ensureIdentity(bytes(owner)) else crypto.publicKey()
        }
        putSocialValue(database, "e2ee-scope:$id", scope)
        putSocialValue(database, "device-self-chat", pin.toString())
        database.protectPending(id, scope)
        val old = socialSnapshot(database)
        if (old != null) {
            val next = checkNotNull(old.conversations.firstOrNull { it.isSelf && it.conversationId == id })
            database.upsertDirectConversations(listOf(RemoteDirectConversation(id, checkNotNull(next.peer), 0, null)))
        }
        id
    }

    /**
     * Null when no self chat is saved or it belongs to another conversation. Otherwise the pin is
     * recomputed from the saved server and root key and must equal the saved JSON exactly, with a
     * recorded scope, before it is returned.
     */
    private fun selfPin(id: String): JSONObject? {
        val saved = socialValue(database, "device-self-chat")?.let(::JSONObject) ?: return null
        if (saved.optString("conversationId") != id) return null
        check(encryptionServerIdentity(saved.getString("server"), "com.welrilio.messenger.acceptance") == server && saved.getString("accountId") == owner)
        val pin = BrowserSelfChat.pin(saved.getString("server"), owner, saved.getString("rootKey"))
        check(pin.toString() == saved.toString() && socialValue(database, "e2ee-scope:$id") != null) { "wrong_self_context" }
        return pin
    }

    /**
     * Dispatches on the context version: 2 is the self chat with only the owner's roster, 3 is a
     * group pinned through browserAuthority, and any other value a direct contact whose peer
     * roster is the verified head of saved trust. The owner's roster must belong to owner on the
     * context's server.
     */
    internal fun <T> withFreshCurrentRosters(
        d: BrowserDeviceContext,
        own: BrowserDeviceRoster.Signed,
        until: Long,
        action: (List<BrowserDeviceRoster>, PrimaryDeviceMessages.Policy) -> T,
    ): T = forSocialIdentity(database, owner) {
        check(own.body.accountId == owner && own.body.server == d.server)
        when (d.version) {
            2 -> checkNotNull(selfPin(d.conversationId)) { "self_chat_not_prepared" }.let { pin ->
                check(pin.getString("rootKey") == own.body.rootKey)
                action(listOf(own.body), d.authorizeSelf(owner, own.body, until))
            }
            3 -> browserGroups.browserAuthority.pin(d.conversationId, d.server, own).let { pin ->
                action(pin.members.map { it.roster.body }, d.authorizeGroup(owner, pin, until))
            }
            else -> {
                val context = browserContext(d.conversationId, d.server)
                val trustPin = browserContactPin(d.conversationId, d.server, context)
                val saved = JSONObject(checkNotNull(browserTrustSaved(d.conversationId, d.server, context)))
                store(context).use { crypto ->
                    val current = BrowserContactTrust.read(saved, trustPin, browserVerifier(crypto)).head.body
                    action(listOf(own.body, current), d.authorize(owner, trustPin, own.body, current, until))
                }
            }
        }
    }

    /**
     * Same dispatch as withFreshCurrentRosters without the group case. The timing span around the
     * trust read is ended in finally, so it closes even when the read throws.
     */
    internal fun <T> withBrowserDevicePolicy(
        descriptor: BrowserDeviceContext,
        own: BrowserDeviceRoster,
        retainUntil: Long,
        timing: BrowserTiming? = null,
        action: (PrimaryDeviceMessages.Policy) -> T,
    ): T = forSocialIdentity(database, owner) {
        if (descriptor.version == 2) {
            val pin = checkNotNull(selfPin(descriptor.conversationId)) { "self_chat_not_prepared" }
            check(pin.getString("rootKey") == own.rootKey)
            action(descriptor.authorizeSelf(owner, own, retainUntil))
        } else {
            val context = browserContext(descriptor.conversationId, descriptor.server)
            val trustPin = browserContactPin(descriptor.conversationId, descriptor.server, context)
            val saved = JSONObject(checkNotNull(browserTrustSaved(descriptor.conversationId, descriptor.server, context)) { "contact_device_trust_missing" })
            store(context).use { crypto ->
                val phase = BrowserTiming.Phase.PEER_TRUST_READ
                val span = timing?.begin(phase)
                val trust = try {
                    BrowserContactTrust.read(saved, trustPin, browserVerifier(crypto))
                } finally {
                    timing?.end(span)
                }
                action(descriptor.authorize(owner, trustPin, own, trust.head.body, retainUntil))
            }
        }
    }

    /**
     * Each branch first rebases the context onto a roster map keyed by account id, authorizes it
     * until expiresAt, and wraps it in a read-only backlog policy built from json and the caller's
     * verifier.
     */
    internal fun <T> withBrowserBacklogPolicy(
        context: BrowserDeviceContext,
        signed: BrowserDeviceRoster.Signed,
        expiresAt: Long,
        json: JSONObject,
        verifier: BrowserContactTrust.Verifier,
        function: (PrimaryDeviceMessages.Policy) -> T,
    ): T = forSocialIdentity(database, owner) {
        if (context.version == 3) {
            val authority = browserGroups.browserAuthority
            val pin = authority.pin(context.conversationId, context.server, signed)
            val roster = pin.members.associate { it.accountId to it.roster.body }
            val authorized = context.rebase(roster).authorizeGroup(owner, pin, expiresAt)
            val policy = context.readOnlyBacklog(owner, authorized, roster, json, verifier)
            return@forSocialIdentity function(policy)
        }
        if (context.version == 2) {
            val pin = checkNotNull(selfPin(context.conversationId))
            check(pin.getString("rootKey") == signed.body.rootKey)
            val roster = mapOf(owner to signed.body)
            val authorized = context.rebase(roster).authorizeSelf(owner, signed.body, expiresAt)
            val policy = context.readOnlyBacklog(owner, authorized, roster, json, verifier)
            return@forSocialIdentity function(policy)
        }
        val c = browserContext(context.conversationId, context.server)
        val trust = browserContactPin(context.conversationId, context.server, c)
        val saved = JSONObject(checkNotNull(browserTrustSaved(context.conversationId, context.server, c)))
        store(c).use { store ->
            val head = BrowserContactTrust.read(
                saved,
                trust,
                browserVerifier(store),
            ).head
            val roster = mapOf(owner to signed.body, head.body.accountId to head.body)
            val authorized = context.rebase(roster).authorize(
                owner,
                trust,
                signed.body,
                head.body,
                expiresAt,
            )
            val policy = context.readOnlyBacklog(owner, authorized, roster, json, verifier)
            function(policy)
        }
    }

    /**
     * For the self chat the proposal is version 2 with revision 1 and only the owner's account.
     * For a direct chat it is version 1, with accounts sorted by account id so both participants
     * list them in the same order, and it is authorized once with a one-minute horizon before
     * returning.
     */
    internal fun browserContextProposal(
        id: String,
        accountServer: String,
        own: BrowserDeviceRoster,
    ): BrowserDeviceContext = forSocialIdentity(database, owner) {
        val self = selfPin(id)
        if (self != null) {
            check(
                accountServer == self.getString("server") &&
                    self.getString("rootKey") == own.rootKey &&
                    own.accountId == owner,
            )
            return@forSocialIdentity BrowserDeviceContext(
                JSONObject().put("version", 2)
                    .put("server", accountServer).put("conversationId", id)
                    .put("legacyContextId", self.getString("contextId"))
                    .put("contextId", UUID.randomUUID().toString())
                    .put("contactRevision", 1)
                    .put(
                        "accounts", JSONArray().put(
                            JSONObject().put("id", owner)
                                .put("generation", own.generation).put("digest", own.digest),
                        ),
                    ).put("leaderDeviceId", owner),
            )
        }
        val c = browserContext(id, accountServer)
        val trust = browserContactPin(id, accountServer, c)
        val root = JSONObject(checkNotNull(browserTrustSaved(id, accountServer, c)) { "contact_device_trust_missing" })
        store(c).use {
            val head = BrowserContactTrust.read(root, trust, browserVerifier(it)).head
            val accounts = listOf(own, head.body).sortedBy { it.accountId }
            BrowserDeviceContext(
                JSONObject().put("version", 1)
                    .put("server", accountServer).put("conversationId", id)
                    .put("legacyContextId", trust.contextId)
                    .put("contextId", UUID.randomUUID().toString())
                    .put("contactRevision", trust.contactRevision)
                    .put("accounts", JSONArray(accounts.map { JSONObject().put("id", it.accountId).put("generation", it.generation).put("digest", it.digest) }))
                    .put("leaderDeviceId", owner),
            ).also {
                it.authorize(owner, trust, own, head.body, System.currentTimeMillis() + 60_000)
            }
        }
    }

    /**
     * Confirms the context still matches local state before action: group continuity through
     * browserAuthority, the self pin's server and context with revision 1, or the direct context's
     * id and revision. The direct case also reads trusted devices, discarding the result, so a
     * missing or invalid trust record throws there.
     */
    internal fun <T> withBrowserContextContinuity(
        d: BrowserDeviceContext,
        action: () -> T,
    ): T = forSocialIdentity(database, owner) {
        if (d.version == 3) {
            browserGroups.browserAuthority.continuity(d)
            return@forSocialIdentity action()
        }
        if (d.version == 2) {
            val pin = checkNotNull(selfPin(d.conversationId))
            check(
                d.server == pin.getString("server") && d.legacyContextId == pin.getString("contextId") &&
                    d.contactRevision == 1L,
            )
            return@forSocialIdentity action()
        }
        val c = browserContext(d.conversationId, d.server)
        check(c.getString("contextId") == d.legacyContextId && c.getLong("contactRevision") == d.contactRevision) { "wrong_contact_context" }
        browserDevices(d.conversationId, d.server, System.currentTimeMillis())
        action()
    }

    internal fun browserContactGrant(
        id: String,
        accountServer: String,
        controller: BrowserLinkController,
        deviceId: String,
        challenge: String,
        now: Long,
    ): BrowserContactGrant.Signed = forSocialIdentity(database, owner) {
        // The controller must be this owner's on this server; the grant is issued against the
        // verified head of the contact's saved trust.
        val c = browserContext(id, accountServer)
        check(controller.owner == owner && controller.server == accountServer) {
            "account_roster_mismatch"
        }
        val trust = browserContactPin(id, accountServer, c)
        val saved = JSONObject(checkNotNull(browserTrustSaved(id, accountServer, c)) { "contact_device_trust_missing" })
        store(c).use {
            controller.contactGrant(
                trust,
                BrowserContactTrust.read(saved, trust, browserVerifier(it)).head,
                deviceId,
                challenge,
                now,
            )
        }
    }

    /**
     * Context id under which an upload is made; available only once the chat is ready.
     */
    fun uploadContext(message: Message): String {
        val c = ready(message.conversationId)
        return c.getString("contextId")
    }

    fun delivered(message: Message) {
        val c = ready(message.conversationId)
        store(c).use { it.delivered(message.clientId) }
    }

    /**
     * Steps run in order: the fresh-outgoing record is taken, messages whose local text failed
     * protection or that exceed 4000 UTF-16 characters are refused, the chat must be ready at the
     * message's send revision, and the envelope is sealed under the fence. The length error
     * carries the code recordError treats as not needing recovery.
     */
    fun outgoing(message: Message): JSONObject {
        database.takeFreshOutgoing(
            message.clientId,
            message.conversationId,
        )
        if (message.localProtectionFailed) throw blocked(
            uiText(R.string.copy_f0284b0fc78f, "Локальный текст недоступен"),
        )
        if (message.body.length > 4000) throw TransportException(
            uiText(R.string.copy_8c6ad269d6c3, "Сообщение слишком длинное"),
            false, false, "encrypted_message_too_large", null, null, true,
        )
        val c = ready(message.conversationId)
        check(message.sendRevision == c.getLong("contactRevision"))
        // The plaintext envelope names server, conversation, context, revision, message id, sender
        // and recipient; incomingValidated checks each of these fields in the opened frame.
        val envelope = JSONObject().put("version", 1).put("server", server.trimEnd('/')).put("conversationId", message.conversationId).put("contextId", c.getString("contextId"))
            .put("contactRevision", message.sendRevision!!).put("id", message.clientId).put("sender", owner).put("recipient", peer(c))
        StructuredContent.write(envelope, message.body)
        message.replyToClientMessageId?.let { envelope.put("reply", it) }
        message.editOf?.let { envelope.put("edit", it) }
        message.deleteOf?.let { envelope.put("delete", it) }
        val ciphertext = try {
            forSocialIdentity(database, owner) {
                FreshOrdinaryFence.requireOldSendAllowed(
                    database,
                    owner,
                    message.conversationId,
                )
                store(c).use {
                    it.send(
                        message.clientId,
                        bytes(
                            envelope.toString(),
                        ),
                    )
                }
            }
        } catch (e: CryptoStore.SendWindowFullException) {
            // A full send window stores an error and the recovery-needed marker, so ready blocks
            // every further send until the error is cleared.
            save(message.conversationId, "e2ee-error", "После отменённых отправок нужно восстановить защиту. Переписка сохранена")
            save(message.conversationId, "e2ee-recovery-needed", "1")
            throw blocked(
                uiText(
                    R.string.copy_51aa0d99cf3d,
                    "Восстанови защиту после отменённых отправок",
                ),
            )
        }
        database.markWireVerified(message.clientId, message.conversationId)
        // The returned envelope has exactly three keys, the shape incomingValidated requires.
        return JSONObject().put("version", 1).put("contextId", c.getString("contextId")).put("ciphertext", b64(ciphertext))
    }

    /**
     * UUID.fromString accepts non-canonical text such as upper case, so the round trip demands the
     * canonical lower-case form. The binding lists protocol label, trimmed server, context fields,
     * sender, recipient, ids and kind, tying each signal to its direction.
     */
    private fun callBinding(c: JSONObject, callId: String, signalId: String, kind: String, sender: String, recipient: String): ByteArray {
        check(UUID.fromString(callId).toString() == callId && UUID.fromString(signalId).toString() == signalId)
        require(kind in setOf("offer", "answer", "end", "reject", "restart_offer", "restart_answer", "restart_request"))
        return bytes(JSONArray(listOf("shumim-audio-call-v2", server.trimEnd('/'), c.getString("conversationId"), c.getString("contextId"), c.getLong("contactRevision"), sender, recipient, callId, signalId, kind)).toString())
    }

    /**
     * Any failure, including one thrown by ready, counts as not ready; when a context id is given,
     * the ready context must also carry that id.
     */
    fun callProtectionReady(id: String, contextId: String? = null): Boolean = runCatching {
        val c = ready(id)
        contextId == null || c.getString("contextId") == contextId
    }.getOrDefault(false)

    /**
     * Per-signal slot: the first 56 characters of Photo.digest over callId:signalId.
     */
    private fun callSlot(callId: String, signalId: String): String = "call_v2_" + Photo.digest(bytes("$callId:$signalId")).take(56)

    fun sealCall(conversationId: String, callId: String, signalId: String, kind: String, data: String): JSONObject {
        // Call data is limited to 12 000 UTF-8 bytes, and kind must be one of the kinds
        // callBinding also accepts.
        require(data.toByteArray(StandardCharsets.UTF_8).size <= 12_000 && kind in setOf("offer", "answer", "end", "reject", "restart_offer", "restart_answer", "restart_request"))
        val conversation = ready(conversationId)
        val recipient = peer(conversation)
        val binding = callBinding(conversation, callId, signalId, kind, owner, recipient)
        val slot = callSlot(callId, signalId)
        val frame = JSONObject()
            .put("type", "shumim-audio-call-v2")
            .put("server", server.trimEnd('/'))
            .put("conversationId", conversationId)
            .put("contextId", conversation.getString("contextId"))
            .put("contactRevision", conversation.getLong("contactRevision"))
            .put("sender", owner)
            .put("recipient", peer(conversation))
            .put("callId", callId)
            .put("signalId", signalId)
            .put("kind", kind)
            .put("data", data)
            .put("createdAt", System.currentTimeMillis())
        // The fence check and the sealing happen inside one identity scope, so a refusal from the
        // fence means nothing is sealed.
        val sealed = forSocialIdentity(database, owner) {
            FreshOrdinaryFence.requireOldSendAllowed(database, owner, conversationId)
            store(conversation).use { engine ->
                // A resent signal keeps the creation time of the frame sealed first.
                engine.sent(slot, null)?.toString(StandardCharsets.UTF_8)?.let {
                    frame.put("createdAt", JSONObject(it).getLong("createdAt"))
                }
                engine.sealCall(slot, binding, bytes(frame.toString()))
            }
        }
        // Version 2 envelope with three keys, the shape openCall requires.
        return JSONObject().put("version", 2).put("contextId", conversation.getString("contextId")).put("ciphertext", b64(sealed))
    }

    fun openCall(conversationId: String, callId: String, signalId: String, kind: String, sender: String, envelope: JSONObject): JSONObject {
        val conversation = ready(conversationId)
        // Envelopes of any other version get a non-retryable upgrade-required error.
        if (envelope.optInt("version") != 2) {
            throw TransportException(uiText(R.string.copy_9a87c10627e1, "Для звонка обновите shumIM на обоих телефонах"), false, false, "call_protocol_upgrade_required")
        }
        // The sender must be the peer and the envelope's context the current one; the binding is
        // built with the peer as sender and owner as recipient, mirroring sealCall.
        check(sender == peer(conversation) && envelope.length() == 3 && envelope.getString("contextId") == conversation.getString("contextId"))
        val binding = callBinding(conversation, callId, signalId, kind, sender, owner)
        val plain = store(conversation).use { engine ->
            val slot = callSlot(callId, signalId)
            // The store accepts the plaintext only if the predicate holds: every frame field must
            // match the expected call, direction and context, and data may be up to 40 000
            // characters.
            engine.openCall(slot, binding, un64(envelope.getString("ciphertext"))) { candidate ->
                val frame = JSONObject(candidate.toString(StandardCharsets.UTF_8))
                frame.getString("type") == "shumim-audio-call-v2" &&
                    frame.getString("server") == server.trimEnd('/') &&
                    frame.getString("conversationId") == conversationId &&
                    frame.getString("contextId") == conversation.getString("contextId") &&
                    frame.getLong("contactRevision") == conversation.getLong("contactRevision") &&
                    frame.getString("sender") == sender &&
                    frame.getString("recipient") == owner &&
                    frame.getString("callId") == callId &&
                    frame.getString("signalId") == signalId &&
                    frame.getString("kind") == kind &&
                    frame.getString("data").length <= 40_000
            }
        }
        return JSONObject(String(plain, StandardCharsets.UTF_8))
    }

    /**
     * Rebuilds a send receipt for an own message from the server copy. Unless alwaysReadServer is
     * set, it returns null when the fresh-outgoing record is taken or the store already holds a
     * sent record for the message. The server copy must be this device's message in this
     * conversation, and once opened its body, reply, edit and delete must equal the local message.
     */
    fun recoveredReceipt(message: Message, alwaysReadServer: Boolean = false): SendReceipt? {
        val conversation = ready(message.conversationId)
        if (database.takeFreshOutgoing(message.clientId, message.conversationId) && !alwaysReadServer) return null
        if (!alwaysReadServer && store(conversation).use { it.sent(message.clientId, null) } != null) return null
        val response = request(
            "GET",
            "/v2/direct/${message.conversationId}/outgoing/${message.clientId}",
            null
        )
        val remote = JSONObject(response).optJSONObject("message") ?: return null
        check(remote.getString("clientMessageId") == message.clientId && remote.getString("senderDeviceId") == owner && remote.getString("conversationId") == message.conversationId)
        val verified = remote.getLong("sequence").let {
            RemoteMessage(it, message.clientId, owner, remote.getString("payload"), 0L, replyToClientMessageId = remote.optionalString("replyToClientMessageId"), payloadType = remote.getString("payloadType"), editOf = remote.optionalString("editOf"), deleteOf = remote.optionalString("deleteOf"))
        }.let { current ->
        if (current.payloadType == "prototype-plaintext") {
            // Legacy plaintext must predate the cutover and must not have been sealed in any known context.
            check(current.sequence > 0 && current.sequence <= conversation.getLong("cutoverSequence"))
            // The current context and every archived context of this conversation are loaded; none
            // of their stores may hold a sent record for the message.
            val contexts = mutableListOf(conversation)
            database.readableDatabase.rawQuery(
                "SELECT value FROM social_metadata WHERE key LIKE ?",
                arrayOf("e2ee-history:${message.conversationId}:%")
            ).use { result: Cursor -> while (result.moveToNext()) contexts += JSONObject(result.getString(0)) }
            contexts.forEach { retained ->
                store(retained).use { check(it.sent(message.clientId, null) == null) }
            }
            current
        } else incoming(message.conversationId, current)
        }
        check(verified.payload == message.body && verified.replyToClientMessageId == message.replyToClientMessageId &&
            verified.editOf == message.editOf && verified.deleteOf == message.deleteOf)
        // Only a message opened under a protection scope is marked as verified on the wire; legacy
        // plaintext is not.
        if (verified.protectionScope != null) database.markWireVerified(message.clientId, message.conversationId)
        return SendReceipt(remote.getLong("sequence"))
    }

    /**
     * Opens a server-delivered message with no extra frame condition.
     */
    fun incoming(conversationId: String, remote: RemoteMessage): RemoteMessage {
        return incomingValidated(conversationId, remote) { true }
    }

    /**
     * requireOuterMutations false is the nearby path: the message must then have sequence 0, no
     * outer edit or delete, and come from the peer, and the frame's edit and delete are not
     * compared with outer fields.
     */
    private fun incomingValidated(conversationId: String, remote: RemoteMessage, requireOuterMutations: Boolean = true, acceptFrame: (JSONObject) -> Boolean): RemoteMessage {
        check(requireOuterMutations || remote.sequence == 0L && remote.editOf == null && remote.deleteOf == null && remote.senderDeviceId != owner)
        var active = local(conversationId) ?: throw blocked(uiText(R.string.copy_451a2eadcda1, "Сначала настройте защиту"))
        active = identityChecked(conversationId, active)
        // Legacy plaintext is accepted only up to the cutover sequence, without edit or delete,
        // and, when already stored, only if it matches the stored unverified legacy copy exactly;
        // it carries no protection scope.
        if (remote.payloadType == "prototype-plaintext") {
            check(remote.editOf == null && remote.deleteOf == null && remote.sequence > 0 && remote.sequence <= active.getLong("cutoverSequence"))
            database.storedMessage(remote.clientMessageId, conversationId)?.let { existing ->
                check(existing.serverSequence == remote.sequence && existing.unverifiedLegacy && !existing.localProtectionFailed && existing.body == remote.payload &&
                    existing.replyToClientMessageId == remote.replyToClientMessageId &&
                    existing.isOwn == (remote.senderDeviceId == owner))
            }
            return remote.copy(protectionScope = null)
        }
        // Protected payloads carry reply only inside the frame; the outer envelope must have
        // exactly three keys and version 1.
        check(remote.payloadType == "e2ee-v1" && remote.replyToClientMessageId == null)
        val envelope = JSONObject(remote.payload)
        check(envelope.length() == 3 && envelope.getInt("version") == 1)
        val contextId = envelope.getString("contextId")
        if (active.getString("contextId") != contextId) {
            // Messages sealed in an earlier context are opened with that retained context.
            val history = socialValue(database, "e2ee-history:$conversationId:$contextId")
                ?: throw blocked(uiText(R.string.copy_6bd8f6d2d5be, "Неизвестный прежний контекст"))
            active = identityChecked(conversationId, JSONObject(history))
        }
        check(active.getString("contextId") == contextId)
        // The context used to open, current or archived, must be ready and its agreement trusted.
        store(active).use { check(active.getBoolean("ready") && it.trusted(agreement(active))) }
        val ciphertext = un64(envelope.getString("ciphertext"))
        // An already stored copy constrains the frame: it must not have failed local protection,
        // and its body, reply, edit, delete and ownership must match.
        val stored = database.storedMessage(remote.clientMessageId, conversationId)
        // Besides acceptFrame, the frame must name this server, conversation, context and
        // revision, the message id and sender, and the recipient implied by direction; the sender
        // must be owner or peer and the text non-blank and at most 4000 characters.
        fun accept(candidate: ByteArray): Boolean {
            val frame = JSONObject(String(candidate, StandardCharsets.UTF_8))
            return acceptFrame(frame) && frame.getInt("version") == 1 && frame.getString("server") == server.trimEnd('/') && frame.getString("conversationId") == conversationId && frame.getString("contextId") == active.getString("contextId") &&
                frame.getLong("contactRevision") == active.getLong("contactRevision") &&
                (!requireOuterMutations || frame.optionalString("edit") == remote.editOf && frame.optionalString("delete") == remote.deleteOf) &&
                frame.getString("id") == remote.clientMessageId && frame.getString("sender") == remote.senderDeviceId &&
                frame.getString("recipient") == (if (remote.senderDeviceId == owner) peer(active) else owner) &&
                remote.senderDeviceId in setOf(owner, peer(active)) && StructuredContent.read(frame).isNotBlank() && StructuredContent.read(frame).length <= 4000 &&
                (stored == null || (!stored.localProtectionFailed &&
                    StructuredContent.matchesStored(frame, stored.body) &&
                    stored.replyToClientMessageId == frame.optionalString("reply") &&
                    stored.editOf == frame.optionalString("edit") &&
                    stored.deleteOf == frame.optionalString("delete") &&
                    stored.isOwn == (remote.senderDeviceId == owner)))
        }
        val plain = store(active).use { engine ->
            if (remote.senderDeviceId == owner) {
                val retained = requireNotNull(engine.sent(remote.clientMessageId, ciphertext))
                check(accept(retained))
                engine.delivered(remote.clientMessageId)
                retained
            } else engine.receiveChecked(remote.clientMessageId, ciphertext, ::accept)
        }
        val frame = JSONObject(String(plain, StandardCharsets.UTF_8))
        // The result carries the structured text, the frame's reply, edit and delete, and the
        // scope of the context that opened it.
        return remote.copy(
            payload = StructuredContent.read(frame),
            replyToClientMessageId = frame.optionalString("reply"),
            protectionScope = scope(active),
            editOf = frame.optionalString("edit"),
            deleteOf = frame.optionalString("delete")
        )
    }


    // Nearby route lookups and the session and relay crypto objects that check a contact's
    // protection before sealing or opening frames.
    private fun nearbyContext(conversationId: String): JSONObject {
        // The stored identity must be owner, the chat ready and visible, no unfinished social
        // operation may touch this conversation or peer, and the code must be verified by a
        // person.
        check(socialValue(database, "identity") == owner)
        val context = ready(conversationId)
        check(!conversation(conversationId).hidden)
        if (socialOperations(database).any { operation ->
            operation.error == null &&
                JSONObject(operation.command).let {
                    it.optString("conversationId") == conversationId ||
                        it.optString("peerDeviceId") == peer(context)
                }
        }) error(uiText(R.string.copy_cfc06a1cd19d, "Дождись завершения изменения контакта"))
        store(context).use { check(it.verifiedByHuman(agreement(context))) {
            uiText(R.string.copy_1fe9d11648d8, "Для связи рядом сначала сверьте код защиты")
        } }
        return context
    }

    /**
     * Route for the nearby layer; protection holds the comparison code.
     */
    fun nearbyRoute(id: String): NearbyRoute = forSocialIdentity(database, owner) {
        nearbyContext(id).let {
            NearbyRoute(
                id,
                it.getString("contextId"),
                peer(it),
                code(it)
            )
        }
    }

    /**
     * Variant used to list candidates: most conditions nearbyContext would reject return null here
     * instead of throwing, though checked can still throw.
     */
    fun nearbyCandidate(id: String): NearbyRoute? = forSocialIdentity(database, owner) {
        val conversation = socialSnapshot(database)?.conversations
            ?.firstOrNull { it.conversationId == id }
            ?: return@forSocialIdentity null
        if (conversation.isGroup || conversation.hidden ||
            !conversation.canSend ||
            !socialValue(database, "e2ee-error:$id").isNullOrEmpty()
        ) return@forSocialIdentity null
        val context = local(id) ?: return@forSocialIdentity null
        if (!context.getBoolean("ready") ||
            context.getLong("contactRevision") != conversation.sendRevision
        ) return@forSocialIdentity null
        checked(id, context)
        if (socialOperations(database).any { operation ->
                operation.error == null && JSONObject(operation.command).let {
                    it.optString("conversationId") == id ||
                        it.optString("peerDeviceId") == peer(context)
                }
            }) return@forSocialIdentity null
        if (!store(context).use {
            it.trusted(agreement(context)) && it.verifiedByHuman(agreement(context))
        }) return@forSocialIdentity null
        NearbyRoute(id, context.getString("contextId"), peer(context), code(context))
    }

    /**
     * The code is captured when the object is created; each later call recomputes the context and
     * fails if the code changed. seal also passes through the fence first.
     */
    fun nearbySessionCrypto(id: String): NearbySession.Crypto {
        val expectedCode = code(forSocialIdentity(database, owner) {
            nearbyContext(id)
        })
        return object : NearbySession.Crypto {
            override fun checkCurrent() {
                forSocialIdentity(database, owner) {
                    nearbySessionCurrent(id, expectedCode)
                }
            }
            override fun seal(kind: NearbyControl.Kind, session: String, body: ByteArray) =
                forSocialIdentity(database, owner) {
                    FreshOrdinaryFence.requireOldSendAllowed(
                        database, owner, id
                    )
                    val current = nearbySessionCurrent(id, expectedCode)
                    NearbyControl(
                        kind,
                        session,
                        b64(store(current).use { store ->
                            store.sealNearbySession(
                                nearbySessionBinding(
                                    id,
                                    current,
                                    kind,
                                    session,
                                    owner,
                                    peer(current)
                                ),
                                body
                            )
                        })
                    )
                }
            override fun open(frame: NearbyControl): ByteArray =
                forSocialIdentity(database, owner) {
                    val current = nearbySessionCurrent(id, expectedCode)
                    store(current).use { store ->
                        store.openNearbySession(
                            nearbySessionBinding(
                                id,
                                current,
                                frame.kind,
                                frame.session,
                                peer(current),
                                owner
                            ),
                            un64(frame.ciphertext)
                        )
                    }
                }
        }
    }

    /**
     * Fails when the context has been replaced since the session object was created.
     */
    private fun nearbySessionCurrent(conversationId: String, expectedCode: String): JSONObject {
        val current = nearbyContext(conversationId)
        if (code(current) != expectedCode) error("Nearby contact protection changed")
        return current
    }

    private fun nearbySessionBinding(
        conversationId: String,
        context: JSONObject,
        kind: NearbyControl.Kind,
        session: String,
        sender: String,
        receiver: String
    ): ByteArray {
        // The session id must be a canonical UUID; the binding fixes direction by sender and
        // receiver and includes the control kind's name.
        require(UUID.fromString(session).toString() == session)
        return bytes(JSONArray(
            listOf(
                "shumim-nearby-session-v1",
                server.trimEnd('/'),
                conversationId,
                context.getString("contextId"),
                context.getLong("contactRevision"),
                sender,
                receiver,
                session,
                kind.name
            )
        ).toString())
    }

    /**
     * Relay proofs seal the single byte 1 under a binding of the relay data; verify opens the
     * peer's proof with sender and receiver swapped and requires that same byte back.
     */
    fun nearbyRelayCrypto(id: String): NearbyRelayCrypto {
        val expectedCode = code(forSocialIdentity(database, owner) {
            nearbyContext(id)
        })
        return object : NearbyRelayCrypto {
            override fun checkCurrent() {
                forSocialIdentity(database, owner) {
                    nearbyRelayCurrent(id, expectedCode)
                }
            }
            override fun seal(binding: ByteArray): String = forSocialIdentity(database, owner) {
                FreshOrdinaryFence.requireOldSendAllowed(database, owner, id)
                val current = nearbyRelayCurrent(id, expectedCode)
                b64(store(current).use { it.sealNearbySession(
                    nearbyRelayBound(id, current, binding, owner, peer(current)),
                    byteArrayOf(1)
                ) })
            }
            override fun verify(binding: ByteArray, proof: String) {
                forSocialIdentity(database, owner) {
                    val current = nearbyRelayCurrent(id, expectedCode)
                    val sealed = un64(proof)
                    // Proofs of any other decoded length are rejected before opening.
                    require(sealed.size == 29)
                    val opened = store(current).use { it.openNearbySession(
                        nearbyRelayBound(id, current, binding, peer(current), owner),
                        sealed
                    ) }
                    check(opened.contentEquals(byteArrayOf(1)))
                }
            }
        }
    }

    private fun nearbyRelayCurrent(conversationId: String, expectedCode: String): JSONObject {
        val current = nearbyContext(conversationId)
        if (code(current) != expectedCode) error("Relay protection changed")
        return current
    }

    private fun nearbyRelayBound(
        conversationId: String,
        context: JSONObject,
        binding: ByteArray,
        sender: String,
        receiver: String
    ): ByteArray {
        // Relay binding data must be 1 to 768 bytes.
        require(binding.size in 1..768)
        return bytes(JSONArray(
            listOf(
                "shumim-relay-auth-v1",
                server.trimEnd('/'),
                conversationId,
                context.getString("contextId"),
                context.getLong("contactRevision"),
                sender,
                receiver,
                b64(binding)
            )
        ).toString())
    }

    /**
     * Same pattern as the relay object with a 32 to 512 byte binding; current recomputes the
     * context on each call and compares its code with the one captured at creation.
     */
    fun nearbyParcelCrypto(id: String): NearbyParcelCrypto {
        val expected = code(database.forSocialIdentity(owner) { nearbyContext(id) })
        fun current(): JSONObject = nearbyContext(id)
            .also { check(code(it) == expected) { "Relay protection changed" } }
        fun bound(context: JSONObject, raw: ByteArray, from: String, to: String): ByteArray {
            require(raw.size in 32..512)
            return bytes(JSONArray(listOf(
                "shumim-sealed-relay-v2",
                server.trimEnd('/'),
                id,
                context.getString("contextId"),
                context.getLong("contactRevision"),
                from,
                to,
                b64(raw)
            )).toString())
        }
        return object : NearbyParcelCrypto {
            /**
             * The context is discarded; only the check matters.
             */
            override fun checkCurrent() = database.forSocialIdentity(owner) { current() }.let { }
            override fun seal(binding: ByteArray, plaintext: ByteArray): ByteArray = database.forSocialIdentity(owner) {
                FreshOrdinaryFence.requireOldSendAllowed(database, owner, id)
                val context = current()
                store(context).use { it.sealNearbyParcel(bound(context, binding, owner, peer(context)), plaintext) }
            }
            override fun open(binding: ByteArray, ciphertext: ByteArray): ByteArray = database.forSocialIdentity(owner) {
                val context = current()
                store(context).use { it.openNearbyParcel(bound(context, binding, peer(context), owner), ciphertext) }
            }
            override fun openIfMatches(binding: ByteArray, ciphertext: ByteArray): ByteArray? = database.forSocialIdentity(owner) {
                val context = current()
                store(context).use { it.openNearbyParcelIfMatches(bound(context, binding, peer(context), owner), ciphertext) }
            }
        }
    }

    internal fun outgoingNearby(message: Message): NearbyPacket {
        // The nearby checks run before outgoing, which seals the message as on the server path;
        // only the ciphertext goes into the packet.
        val context = nearbyContext(message.conversationId)
        check(message.isOwn && nearbySupported(message)) {
            uiText(R.string.copy_620f2deee4ef, "Этот тип сообщения пока не передаётся рядом")
        }
        val envelope = outgoing(message)
        return NearbyPacket(
            NearbyPacket.Kind.MESSAGE,
            message.conversationId,
            context.getString("contextId"),
            message.clientId,
            owner,
            peer(context),
            envelope.getString("ciphertext")
        )
    }

    /**
     * Rebuilds the three-key envelope from the packet and opens it as a sequence-0 message from
     * the peer, with NearbyContent deciding which frames fit the packet's message id.
     */
    internal fun incomingNearby(packet: NearbyPacket, receivedAtMillis: Long): RemoteMessage {
        check(packet.kind == NearbyPacket.Kind.MESSAGE && packet.recipient == owner && receivedAtMillis >= 0)
        val context = nearbyContext(packet.conversationId)
        check(packet.contextId == context.getString("contextId") && packet.sender == peer(context))
        val envelope = JSONObject().put("version", 1).put("contextId", packet.contextId).put(
            "ciphertext",
            packet.ciphertext
        )
        val message = RemoteMessage(
            sequence = 0,
            clientMessageId = packet.messageId,
            senderDeviceId = packet.sender,
            payload = envelope.toString(),
            receivedAtMillis = receivedAtMillis,
            payloadType = "e2ee-v1"
        )
        return incomingValidated(
            packet.conversationId,
            message,
            requireOuterMutations = false
        ) { frame -> NearbyContent.accepts(frame, packet.messageId) }
    }

    /**
     * The binding includes the packet digest, so a receipt covers one exact packet; sender and
     * recipient must be owner and peer in either order.
     */
    private fun nearbyReceiptBinding(context: JSONObject, packet: NearbyPacket): ByteArray {
        check(packet.kind == NearbyPacket.Kind.MESSAGE && packet.contextId == context.getString("contextId"))
        check(setOf(packet.sender, packet.recipient) == setOf(owner, peer(context)))
        return bytes(JSONArray(listOf(
            "shumim-nearby-receipt-v1",
            server.trimEnd('/'),
            packet.conversationId,
            packet.contextId,
            context.getLong("contactRevision"),
            packet.messageId,
            packet.sender,
            packet.recipient,
            packet.digest()
        )).toString())
    }

    // Slot name: hex SHA-256 of the binding, cut to 54 characters.
    private fun nearbyReceiptSlot(binding: ByteArray): String =
        "nearby_v1_" + MessageDigest.getInstance("SHA-256").digest(binding)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(54)

    /**
     * Route description; protection holds the comparison code from code().
     */
    data class NearbyRoute(
        val chat: String,
        val context: String,
        val recipient: String,
        val protection: String
    )

    /**
     * Issued only outside a database transaction, after the packet opens again and the stored
     * nearby message has the same digest; the receipt is sealed into the slot derived from the
     * binding.
     */
    internal fun nearbyReceipt(packet: NearbyPacket): NearbyPacket {
        check(!database.writableDatabase.inTransaction()) {
            "Commit the message before issuing a receipt"
        }
        check(packet.recipient == owner)
        val context = nearbyContext(packet.conversationId)
        val binding = nearbyReceiptBinding(context, packet)
        incomingNearby(packet, 0)
        check(database.hasNearbyMessage(packet.messageId, packet.conversationId, packet.digest()))
        val receipt = database.forSocialIdentity(owner) {
            FreshOrdinaryFence.requireOldSendAllowed(database, owner, packet.conversationId)
            store(context).use { it.sealNearbyReceipt(nearbyReceiptSlot(binding), binding) }
        }
        return packet.copy(
            kind = NearbyPacket.Kind.RECEIPT,
            sender = owner,
            recipient = packet.sender,
            ciphertext = b64(receipt)
        )
    }

    /**
     * Accepts a receipt only for this device's own message packet; the store must still hold a
     * sent record for that ciphertext before the receipt is opened, after which the message is
     * marked delivered in both the store and the database.
     */
    internal fun acceptNearbyReceipt(packet: NearbyPacket, receipt: NearbyPacket) {
        check(
            packet.sender == owner &&
                packet.kind == NearbyPacket.Kind.MESSAGE &&
                receipt.kind == NearbyPacket.Kind.RECEIPT &&
                receipt.conversationId == packet.conversationId &&
                receipt.contextId == packet.contextId &&
                receipt.messageId == packet.messageId &&
                receipt.sender == packet.recipient &&
                receipt.recipient == packet.sender
        )
        val context = nearbyContext(packet.conversationId)
        val binding = nearbyReceiptBinding(context, packet)
        store(context).use { crypto ->
            check(crypto.sent(packet.messageId, un64(packet.ciphertext)) != null)
            crypto.openNearbyReceipt(nearbyReceiptSlot(binding), binding, un64(receipt.ciphertext))
            crypto.delivered(packet.messageId)
        }
        database.markNearbyDelivered(packet.messageId, packet.conversationId, packet.digest())
    }

    /**
     * Delegates to NearbyContent; outgoingNearby refuses any message it rejects.
     */
    internal fun nearbySupported(message: Message): Boolean = NearbyContent.supported(message)
}
