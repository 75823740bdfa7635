package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.optionalString
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import org.json.JSONObject

class DirectEncryption(
    private val database: MessageDatabase,
    private val owner: String,
    private val request: (String, String, String?) -> String
) {
    private class EncryptionRecoveryRequired : IllegalStateException()

    /**
     * Every state the server returns is stored locally before callers use it.
     */
    private fun post(id: String, body: JSONObject): JSONObject =
        JSONObject(request("POST", path(id), body.toString()))
            .getJSONObject("encryption")
            .also { remember(id, it) }

    fun start(id: String) {
        val c = conversation(id)
        check(c.canSend && socialValue(database, "e2ee-supported") == "1") { "Check failed." }
        save(id, "e2ee-error", "")
        // Required is set before the post, so a failed start still leaves the conversation marked
        // as needing protection.
        save(id, "e2ee-required", "1")
        post(id, JSONObject().put("action", "start").put("contactRevision", c.sendRevision))
        refresh(id)
    }

    /** Clears the stored setup error, then starts, recovers or refreshes encryption. */
    fun retry(id: String) {
        val error = socialValue(database, "e2ee-error:$id").orEmpty()
        // Recovery is forced by the recovery flag or by any stored error except the message
        // recordError stores for a retryable transport failure. That message only means waiting
        // for a connection. && binds tighter than ||, so the flag alone is enough.
        val recovery = socialValue(database, "e2ee-recovery-needed:$id") == "1" || error.isNotEmpty() &&
                error != "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0441\u0432\u044f\u0437\u044c \u0434\u043b\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0430\u0449\u0438\u0442\u044b"
        save(id, "e2ee-error", "")
        save(id, "e2ee-recovery-needed", "")
        // With no local state there is nothing to recover, so setup starts from scratch.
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

    private fun recoverIfNeeded(id: String, local: JSONObject, explicitRecovery: Boolean): Boolean {
        val c = conversation(id)
        check(c.canSend && socialValue(database, "e2ee-supported") == "1") { "Check failed." }
        // This makes at most three attempts. A 409 on the recover or restart post moves on to the
        // next attempt. Any other transport error propagates, and after three attempts the user is
        // told to repeat setup.
        repeat(3) {
            val state = try {
                JSONObject(request("GET", path(id), null)).optJSONObject("encryption") ?: return false
            } catch (error: TransportException) {
                // A 409 contact-changed reply while the local revision is behind ours makes the
                // local state stand in for the server's state on this attempt. Any other GET
                // failure is rethrown.
                if (error.httpStatus == 409 && error.errorCode == "encryption_contact_changed" &&
                    local.getLong("contactRevision") < c.sendRevision
                ) identityChecked(id, local) else throw error
            }
            identityChecked(id, state)
            val revision = state.getLong("contactRevision")
            // The server is at a newer contact revision than ours, so this is left alone.
            if (revision > c.sendRevision) return false
            val sameContext = state.getString("contextId") == local.getString("contextId")
            // A published key that doesn't match the local one, or can't be read, counts as stale.
            val staleKey = ownKey(state)?.let { key ->
                !runCatching { store(state).use { b64(it.publicKey()) == key } }.getOrDefault(false)
            } ?: false
            // Everything matches and no recovery was asked for, so nothing changes and the caller
            // refreshes instead.
            if (revision == c.sendRevision && sameContext && !staleKey && !explicitRecovery) return false
            // The server is already on another context at our revision, not ready, and its key is
            // current. This means a recovery is in progress, so its state is reused instead of
            // posting again. The expected previous id comes from the server.
            val connectorPending = revision == c.sendRevision &&
                    !sameContext && !state.optBoolean("ready") && !staleKey
            val recoveryPreviousId = if (connectorPending) {
                state.optionalString("previousContextId")
            } else {
                state.getString("contextId")
            }
            val recovered = if (connectorPending) state else try {
                // When the server is behind our contact revision, the action is restart. When it
                // is at our revision, the action is recover.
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
            // The recovered state must be at our revision and keep the same cutover sequence as
            // the local state.
            check(recovered.getLong("contactRevision") == c.sendRevision) { "Check failed." }
            check(recovered.getLong("cutoverSequence") == local.getLong("cutoverSequence")) { "Check failed." }
            // The recovery is adopted only if it is not ready yet and names the expected previous
            // context. Otherwise the loop tries again.
            if (!recovered.optBoolean("ready") && recovered.optionalString("previousContextId") == recoveryPreviousId) {
                save(id, "e2ee-restart", "")
                save(id, "e2ee-recover", recoveryIntent(
                    local.getString("contextId"), c.sendRevision, recoveryPreviousId
                ))
                remember(id, recovered)
                // No key has been published for us yet, so the local identity is restored instead
                // of relying on the one the server holds.
                if (ownKey(recovered) == null) store(recovered).use {
                    it.recoverUnpublishedIdentity(bytes(owner))
                }
                refresh(id)
                return true
            }
        }
        throw blocked(uiText(R.string.copy_dbc7dd06c99c,
            "\u0421\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u0442 \u0437\u0430\u0449\u0438\u0442\u0443. \u041f\u043e\u0432\u0442\u043e\u0440\u0438 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0443"))
    }

    /** Applies the next encryption setup step reported by the server. */
    fun refresh(id: String) {
        val c = conversation(id)
        if (!c.canSend) return
        // A saved restart intent is replayed before anything else. Its token must match
        // restartToken for the current local state, or this fails.
        socialValue(database, "e2ee-restart:$id")?.ifEmpty { null }?.let { token ->
            val intent = JSONObject(token)
            val local = requireNotNull(local(id))
            check(intent.getString("token") ==
                restartToken(id, local)) { "Check failed." }
            post(id, JSONObject().put("action", "restart")
                .put("previousContextId", intent.getString("previousContextId"))
                .put("contactRevision", intent.getLong("contactRevision")))
        }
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
        store(state).use { store ->
            val public = if (ownKey(state) == null) {
                store.ensureIdentity(bytes(owner))
            } else {
                store.publicKey()
            }
            // A key that is already published must equal the local public key.
            ownKey(state)?.let { check(b64(public) == it) { "Check failed." } }
            // The scope is written once, and the first value is kept on later refreshes.
            if (socialValue(database, "e2ee-scope:$id") == null) {
                save(id, "e2ee-scope", scope(state))
            }
            database.protectPending(id, requireNotNull(socialValue(database, "e2ee-scope:$id")))
            var current = state
            if (ownKey(current) == null) {
                val command = JSONObject()
                    .put("action", "offer")
                    .put("contextId", current.getString("contextId"))
                    .put("publicKey", b64(public))
                // Only the responder attaches a durable key package to its offer.
                if (current.getString("responder") == owner) {
                    command.put("keyPackage", b64(store.durableKeyPackage()))
                }
                current = post(id, command)
            }
            if (peerKey(current) != null) {
                if (!store.trusted(agreement(current))) store.trust(agreement(current))
                val context = bytes(current.getString("contextId"))
                if (current.getString("initiator") == owner) {
                    val welcome = store.establish(
                        agreement(current),
                        context,
                        un64(current.getString("keyPackage")),
                        bytes(peer(current)),
                        un64(requireNotNull(peerKey(current)))
                    )
                    // The initiator posts its welcome once. If the server already has one, the
                    // welcome built here must match it.
                    if (current.optionalString("welcome") == null) {
                        post(id, JSONObject()
                            .put("action", "welcome")
                            .put("contextId", current.getString("contextId"))
                            .put("welcome", b64(welcome)))
                    } else {
                        check(b64(welcome) == current.getString("welcome")) { "Check failed." }
                    }
                } else {
                    current.optionalString("welcome")?.let { encodedWelcome ->
                        store.accept(
                            agreement(current),
                            un64(encodedWelcome),
                            context,
                            bytes(peer(current)),
                            un64(requireNotNull(peerKey(current)))
                        )
                        // The joined step is posted only until the server reports ready.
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
        // The error is cleared only after every step above succeeded.
        save(id, "e2ee-error", "")
        val activeState = local(id)
        if (activeState?.optBoolean("ready") == true) save(id, "e2ee-recovery-needed", "")
    }

    internal fun setupNeedsRetry(id: String): Boolean = forSocialIdentity(database, owner) {
        val c = socialConversation(database, id) ?: return@forSocialIdentity false
        // Self, group, hidden and read-only conversations never need this, and neither do those
        // where protection isn't required.
        if (c.isSelf || c.isGroup || c.hidden || !c.canSend || !required(id)) return@forSocialIdentity false
        val error = socialValue(database, "e2ee-error:$id").orEmpty()
        // A pending error, recovery, restart or recover intent is handled by retry, not here.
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
        // These codes mean the other side is still setting up, so no error is stored.
        val transient = transport?.errorCode in setOf(
            "encryption_setup_pending",
            "encryption_peer_pending"
        )
        if (transient) return
        val tooLarge = transport?.errorCode == "encrypted_message_too_large"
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
        // Every stored message except the connection-wait text and the too-large text also flags
        // recovery, which matches the check in retry.
        if (message != "\u041e\u0436\u0438\u0434\u0430\u0435\u043c \u0441\u0432\u044f\u0437\u044c \u0434\u043b\u044f \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0437\u0430\u0449\u0438\u0442\u044b" && !tooLarge) {
            save(id, "e2ee-recovery-needed", "1")
        }
        save(id, "e2ee-error", message)
    }
}
