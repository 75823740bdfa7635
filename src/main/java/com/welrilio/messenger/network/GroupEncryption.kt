/*
 * Runs end-to-end protection for group conversations on behalf of one device identity, `owner`.
 * Server-issued encryption contexts are validated and stored as social values keyed by group and
 * context id, and each context drives its own CryptoStore through offer, welcome and join steps.
 * refresh starts setup or walks an authenticated chain of transitions from the stored context to
 * the server's current one. remember is the gate that accepts a new context or parks an unapproved
 * change as pending until confirmTransition. outgoingContext picks the context each message is
 * encrypted under, and outgoing and incoming encrypt and decrypt against it, while stored error,
 * pending and roster-refresh flags drive status and setupNeedsRetry.
 */
package com.welrilio.messenger.network

import android.util.Base64
import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.groupEncryptionRequired
import com.welrilio.messenger.data.objects
import com.welrilio.messenger.data.optionalString
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Photo
import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Keeps no mutable state of its own apart from the lazy authority: all progress lives in social
 * values of `database`. `request` takes a method, a path and an optional body and returns the
 * response text, which every caller here parses as JSON.
 */
class GroupEncryption(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String,
    private val request: (String, String, String?) -> String,
) {
    /**
     * Created on first use. The resolver passed in rejects groups the owner cannot send to.
     * Otherwise it returns only the joined current context, because allowAuthorizedRetry is false
     * and retained audiences are therefore never offered.
     */
    internal val browserAuthority: BrowserGroupAuthority by lazy {
        BrowserGroupAuthority(
            database,
            server,
            owner,
            { groupConversationId ->
                if (!chat(groupConversationId).canSend) error("group_membership_required")
                ready(groupConversationId, allowAuthorizedRetry = false)
            },
            GroupEncryptionBrowserAuthorityStore(this),
        )
    }

    private fun bytes(value: String): ByteArray = value.toByteArray(Charsets.UTF_8)

    private fun encodeBase64(value: ByteArray): String =
        Base64.encodeToString(value, Base64.NO_WRAP)

    /**
     * Rejects any text that does not re-encode to exactly itself, so two different strings can
     * never yield the same key, welcome or proof bytes.
     */
    private fun decodeBase64(value: String): ByteArray {
        val decoded = Base64.decode(value, Base64.NO_WRAP)
        check(encodeBase64(decoded) == value)
        return decoded
    }

    /**
     * Every context read and write goes through this endpoint; fetchHistorical adds a contextId
     * query to it.
     */
    private fun path(groupId: String): String = "/v2/groups/$groupId/encryption"

    /**
     * The currently accepted context, written only by remember; null before the first context is
     * accepted.
     */
    private fun local(groupId: String): JSONObject? =
        socialValue(database, "g-e2ee:$groupId")?.let(::JSONObject)

    /**
     * Gives every server, owner, conversation and context its own CryptoStore, so each new
     * contextId starts with a separate store. The trailing slash is trimmed, so a server written
     * with or without one yields the same scope.
     */
    private fun scope(context: JSONObject): String =
        "shumim-group-v1|${server.trimEnd('/')}|$owner|${context.getString("conversationId")}|${context.getString("contextId")}"

    /**
     * Each caller in this class closes the returned store through use.
     */
    internal fun store(context: JSONObject): CryptoStore =
        CryptoStore(database.applicationContext, scope(context))

    fun required(groupId: String): Boolean = groupEncryptionRequired(database, groupId)

    /**
     * Non-retryable blocking error with the fixed group_encryption_waiting code; `reason` is the
     * user-facing text.
     */
    private fun blocked(reason: String): TransportException =
        TransportException(reason, retryable = false, errorCode = "group_encryption_waiting", blocked = true)

    /**
     * Retryable blocking error. recordError treats the default group_setup_pending code as a
     * normal wait and clears stored setup errors for it. refresh may also clear the roster-refresh
     * flag for this code.
     */
    private fun preparing(errorCode: String = "group_setup_pending") =
        TransportException(
            uiText(R.string.group_protection_preparing /* Защита настраивается автоматически. Сообщения ждут подключения участников. */, "Защита настраивается автоматически. Сообщения ждут подключения участников."),
            retryable = true,
            errorCode = errorCode,
            blocked = true,
        )

    /**
     * Requires the conversation to exist in the social snapshot as a group. A missing snapshot, a
     * missing entry and a non-group entry all end in the same blocked error.
     */
    private fun chat(groupId: String) =
        socialSnapshot(database)?.conversations?.firstOrNull { it.conversationId == groupId && it.isGroup }
            ?: throw blocked(uiText(R.string.copy_a03ea343bf49, "Группа недоступна"))

    /**
     * Structural check applied to every context from the server or storage; it returns the same
     * object so calls can chain. It requires version 2, the matching conversation, a generation of
     * at least 1 and a non-negative cutoverSequence. It also requires 1 to 100 distinct member
     * devices that include both owner and leader, with offers and joined entries only from
     * members. Example: members a and b, owner a, leader c fails.
     */
    private fun context(groupId: String, value: JSONObject): JSONObject {
        check(value.getInt("version") == 2)
        check(value.getString("conversationId") == groupId)
        check(value.getLong("generation") > 0 && value.getLong("cutoverSequence") >= 0)
        val identities = identities(value)
        check(identities.size in 1..100 && identities.distinct().size == identities.size)
        check(owner in identities && value.getString("leader") in identities)
        value.getJSONObject("offers").keys().asSequence().forEach {
            check(it in identities)
        }
        value.getJSONArray("joined").let { values ->
            for (index in 0 until values.length()) check(values.getString(index) in identities)
        }
        return value
    }

    private fun members(value: JSONObject): List<JSONObject> =
        value.getJSONArray("members").objects()

    private fun identities(value: JSONObject): List<String> =
        members(value).map { it.getString("deviceId") }

    private fun offer(value: JSONObject): JSONObject? = value.getJSONObject("offers").optJSONObject(owner)

    /**
     * Compares deviceId and joinedPosition pairs regardless of array order; offers, leader and
     * generation are not part of this comparison.
     */
    private fun sameRoster(first: JSONObject, second: JSONObject): Boolean =
        members(first).map { it.getString("deviceId") to it.getLong("joinedPosition") }.sortedBy { it.first } ==
            members(second).map { it.getString("deviceId") to it.getLong("joinedPosition") }.sortedBy { it.first }

    /**
     * Digest over a context's identity: its ids, generation, cutoverSequence, leader and the
     * sorted member:position list. Offers and welcome are excluded, so the token stays stable
     * while members publish offers. It is the value users confirm, the marker for automatic
     * pending changes and the target of delivery grants.
     */
    private fun transitionToken(value: JSONObject): String {
        val material = JSONArray(listOf(
            value.getString("conversationId"),
            value.getString("contextId"),
            value.getLong("generation"),
            value.getLong("cutoverSequence"),
            value.getString("leader"),
            members(value).sortedBy { it.getString("deviceId") }.joinToString("\n") {
                "${it.getString("deviceId")}:${it.getLong("joinedPosition")}"
            },
        )).toString()
        return Photo.digest(bytes(material))
    }

    /**
     * Only writer of the accepted context. Within one contextId, new offers may be added and
     * nothing else may change. A new contextId needs a higher generation and is accepted only with
     * allowTransition; otherwise it is stored as pending and an exception follows.
     * automaticContinuation marks that pending change as resolvable without the user, and
     * preservePreviousDelivery skips pausing the old queue.
     */
    private fun remember(
        groupId: String,
        value: JSONObject,
        allowTransition: Boolean = false,
        automaticContinuation: Boolean = false,
        preservePreviousDelivery: Boolean = false,
    ) {
        // The pending branch leaves the identity block with a normal return, and the matching
        // exception is thrown only after the block has finished.
        var rejectedPendingChange = false
        database.forSocialIdentity(owner) {
            context(groupId, value)
            val previous = local(groupId)
            // Any switch to another context, including the very first one, must pass the
            // fresh-ordinary fence for this group.
            if (previous == null || previous.getString("contextId") != value.getString("contextId")) {
                FreshOrdinaryFence.requireOldSendAllowed(database, owner, groupId)
            }
            if (previous != null) {
                // cutoverSequence stays fixed for a group across all of its contexts; a changed
                // value fails here.
                check(value.getLong("cutoverSequence") == previous.getLong("cutoverSequence"))
                if (value.getString("contextId") == previous.getString("contextId")) {
                    check(
                        value.getLong("generation") == previous.getLong("generation") &&
                            sameRoster(value, previous) &&
                            value.getString("leader") == previous.getString("leader"),
                    )
                    // Every offer already stored must reappear unchanged under the same device.
                    // getJSONObject throws if the new copy dropped one, and offers present only in
                    // the new copy count as additions.
                    previous.getJSONObject("offers").keys().forEach { identity ->
                        val left = previous.getJSONObject("offers").getJSONObject(identity)
                        val right = value.getJSONObject("offers").getJSONObject(identity)
                        check(
                            left.getString("publicKey") == right.getString("publicKey") &&
                                left.getString("keyPackage") == right.getString("keyPackage"),
                        )
                    }
                    // A stored welcome may neither change nor disappear, while a stored context
                    // without a welcome accepts any welcome.
                    previous.optionalString("welcome")?.let { welcome ->
                        check(welcome == value.optionalString("welcome"))
                    }
                } else {
                    // Example: stored generation 4 with an incoming new contextId at 5 passes,
                    // while an incoming new contextId at 4 fails.
                    check(value.getLong("generation") > previous.getLong("generation"))
                    if (!allowTransition) {
                        // The pending-auto marker holds the transition token only for automatic
                        // continuations. An empty marker means the user must confirm through
                        // confirmTransition.
                        putSocialValue(database, "g-e2ee-pending:$groupId", value.toString())
                        putSocialValue(
                            database,
                            "g-e2ee-pending-auto:$groupId",
                            if (automaticContinuation) transitionToken(value) else "",
                        )
                        rejectedPendingChange = true
                        return@forSocialIdentity
                    }
                    // The outgoing context is archived under its id so that historical messages
                    // and retained audiences can still resolve it. Pending state is cleared
                    // because the transition is now accepted.
                    putSocialValue(
                        database,
                        "g-e2ee-history:$groupId:${previous.getString("contextId")}",
                        previous.toString(),
                    )
                    putSocialValue(database, "g-e2ee-pending:$groupId", "")
                    putSocialValue(database, "g-e2ee-pending-auto:$groupId", "")
                }
            }
            // Once any context has been accepted, the group is marked as requiring encryption.
            putSocialValue(database, "g-e2ee-required:$groupId", "1")
            putSocialValue(database, "g-e2ee:$groupId", value.toString())
            // The previous queue is keyed by the negated generation, the same value
            // outgoingContext compares with message.sendRevision; generation 7 gives -7. This is
            // skipped when the contextId is unchanged or the caller keeps previous delivery
            // running.
            if (!preservePreviousDelivery && previous?.getString("contextId") != value.getString("contextId")) {
                database.pausePreviousQueue(groupId, -value.getLong("generation"))
            }
        }
        // Automatic continuations surface as retryable preparing errors, while changes that need
        // the user surface as non-retryable blocked errors.
        if (rejectedPendingChange && automaticContinuation) throw preparing()
        if (rejectedPendingChange) {
            throw blocked(uiText(R.string.copy_b2fd39c35811, "Ключи группы изменились. Проверь изменение состава и подтверди новую настройку"))
        }
    }

    /**
     * An empty stored value stands for no grant.
     */
    private fun savedGrant(groupId: String): JSONObject? =
        socialValue(database, "g-e2ee-delivery:$groupId")?.takeIf(String::isNotEmpty)?.let(::JSONObject)

    /**
     * The locally observed active members must be exactly the context's devices; entries without
     * an active field count as active. If any observed entry lacks joinedPosition, the result is
     * true only when positions are not required. Otherwise the positions must match too. Example:
     * observed a and b without positions against a context of a and b gives true when not required
     * and false when required.
     */
    private fun sameObservedRoster(groupId: String, expected: JSONObject, requireJoinedPositions: Boolean): Boolean {
        val raw = socialValue(database, "members:$groupId") ?: return false
        val active = JSONArray(raw).objects().filter { it.optBoolean("active", true) }
        if (active.map { it.getString("deviceId") }.sorted() != identities(expected).sorted()) return false
        if (!active.all { it.has("joinedPosition") }) return !requireJoinedPositions
        return active.map { it.getString("deviceId") to it.getLong("joinedPosition") }
            .sortedBy { it.first } == members(expected).map {
                it.getString("deviceId") to it.getLong("joinedPosition")
            }.sortedBy { it.first }
    }

    /**
     * Rebuilds the group's delivery grant from scratch: the old grant is read, then cleared. A new
     * grant is written only for a retainedAudienceVersion 1 context reached by an "add" transition
     * from a predecessor the owner has joined. The grant targets current's token and lists the
     * contexts that deliveryReady and outgoingContext may fall back to, so every early return
     * leaves no grant.
     */
    private fun prepareRetainedAudience(groupId: String, current: JSONObject, previous: JSONObject? = null) {
        val delivery = "g-e2ee-delivery:$groupId"
        val existing = savedGrant(groupId)
        putSocialValue(database, delivery, "")
        if (current.optInt("retainedAudienceVersion") != 1) return
        val transition = current.optJSONObject("transition")
        if (transition?.optString("action") != "add") return
        val contextId = transition.getString("contextId")
        // The predecessor is looked up in the caller's previous context, then the stored context,
        // then the history archive; if none is found there is no grant.
        val predecessor = previous?.takeIf { it.getString("contextId") == contextId }
            ?: local(groupId)?.takeIf { it.getString("contextId") == contextId }
            ?: socialValue(database, "g-e2ee-history:$groupId:$contextId")?.takeIf(String::isNotEmpty)?.let(::JSONObject)
            ?: return
        context(groupId, predecessor)
        if (socialValue(database, "g-e2ee-joined:$contextId") != "1") return
        // Throws unless the add transition was signed by its actor in the predecessor context, so
        // a grant never follows an unapproved change.
        authenticatedTransition(predecessor, current)
        val contexts = mutableListOf<JSONObject>()
        if (joined(predecessor)) contexts += predecessor
        // An older grant carries over only if it targeted the predecessor or current itself, which
        // lets grants chain across consecutive additions.
        val alreadyAuthorized = existing != null && setOf(
            transitionToken(predecessor),
            transitionToken(current),
        ).any { existing.optString("target") == it }
        // Carried contexts must be older than the predecessor, joined by the owner and at most 32
        // generations behind current. With current at generation 40, a carried context at 8 is
        // kept and one at 7 is dropped.
        if (alreadyAuthorized) contexts += existing?.optJSONArray("contexts")?.objects().orEmpty()
            .filter { contextId ->
                contextId.getLong("generation") < predecessor.getLong("generation") &&
                    current.getLong("generation") - contextId.getLong("generation") <= 32 &&
                    socialValue(database, "g-e2ee-joined:${contextId.getString("contextId")}") == "1"
            }
        // If the predecessor is not joined and nothing carries over, the grant stays cleared.
        if (contexts.isEmpty()) return
        val grant = JSONObject()
            .put("target", transitionToken(current))
            .put("contexts", JSONArray(
                contexts.distinctBy { it.getString("contextId") },
            ))
            .toString()
        putSocialValue(database, delivery, grant)
    }

    /**
     * A grant applies only while its target equals the token of the active context (the pending
     * one if present, else the stored one). The observed roster must also match that context, join
     * positions included. Any mismatch yields no contexts, and each listed context is revalidated
     * before it is returned.
     */
    private fun retainedAudiences(groupId: String): List<JSONObject> {
        val grant = savedGrant(groupId) ?: return emptyList()
        val activeValue = socialValue(database, "g-e2ee-pending:$groupId")?.takeIf(String::isNotEmpty)
        val active = activeValue?.let(::JSONObject) ?: local(groupId) ?: return emptyList()
        if (grant.getString("target") != transitionToken(active) ||
            !sameObservedRoster(groupId, active, requireJoinedPositions = true)
        ) return emptyList()
        return grant.optJSONArray("contexts")?.objects()?.map { context(groupId, it) } ?: return emptyList()
    }

    private fun retryableSetupError(groupId: String): Boolean =
        socialValue(database, "g-e2ee-error-retryable:$groupId") == "1"

    /**
     * A hard error is a non-empty stored message without the retryable flag. While one stands,
     * delivery, resend binding and new protection proofs are refused.
     */
    private fun hardSetupError(groupId: String): Boolean =
        socialValue(database, "g-e2ee-error:$groupId")?.isNotEmpty() == true && !retryableSetupError(groupId)

    /**
     * Returns the context new messages may use, or null. A hard error, a flagged roster refresh or
     * lost send permission rules out everything. The stored context is returned when the owner is
     * in its joined list, its join flag is set, no change is pending and the observed roster
     * matches, with join positions checked only for version 1. Failing that, the first retained
     * audience is used if allowed.
     */
    private fun deliveryReady(
        groupId: String,
        allowAuthorizedRetry: Boolean = true,
    ): JSONObject? {
        if (hardSetupError(groupId) ||
            socialValue(database, "g-e2ee-roster-refresh:$groupId") == "1" ||
            !chat(groupId).canSend
        ) return null
        val context = local(groupId)
        if (context != null &&
            joined(context) &&
            socialValue(database, "g-e2ee-joined:${context.getString("contextId")}") == "1" &&
            socialValue(database, "g-e2ee-pending:$groupId").isNullOrEmpty() &&
            sameObservedRoster(
                groupId,
                context,
                requireJoinedPositions = context.optInt("retainedAudienceVersion") == 1,
            )
        ) return context
        return if (allowAuthorizedRetry) retainedAudiences(groupId).firstOrNull() else null
    }

    internal fun canContinueDelivery(groupId: String): Boolean {
        return deliveryReady(groupId) != null
    }

    /**
     * Server replies pass through remember with default flags, so a reply carrying a different
     * context is parked as pending rather than replacing the stored one.
     */
    private fun post(groupId: String, body: JSONObject): JSONObject {
        val result = rawPost(groupId, body)
        remember(groupId, result)
        return result
    }

    /**
     * The reply's "encryption" object is validated but not stored; callers decide whether to
     * remember it.
     */
    private fun rawPost(groupId: String, body: JSONObject): JSONObject {
        val result = JSONObject(request("POST", path(groupId), body.toString())).getJSONObject("encryption")
        return context(groupId, result)
    }

    /**
     * Fingerprint of the exact serialized command, tying a cached authorization or a deferral to
     * one command.
     */
    private fun operationInput(command: JSONObject): String =
        Photo.digest(bytes(command.toString()))

    /**
     * Records that an add operation is waiting. A later authorizeOperation that finds the same
     * fingerprint swaps in the chat's current revision. Callers invoke this from inside
     * forSocialIdentity.
     */
    private fun deferAdditionInside(operationId: String, command: JSONObject) {
        check(command.optString("kind") == "group" && command.optString("action") == "add")
        putSocialValue(
            database,
            "g-e2ee-operation-deferred:$operationId",
            operationInput(command),
        )
    }

    /**
     * Does nothing once the operation has a cached authorization, so a finished authorization is
     * not turned back into a deferral.
     */
    internal fun deferAddition(operationId: String, command: JSONObject) {
        database.forSocialIdentity(owner) {
            if (socialValue(database, "g-e2ee-operation:$operationId").isNullOrEmpty()) {
                deferAdditionInside(operationId, command)
            }
        }
    }

    /**
     * Handles only a group add rejected with HTTP 409 and one of the two change codes. It drops
     * the cached authorization and defers the add, so the next authorizeOperation signs it at the
     * group's current revision. Returns false, changing nothing, in every other case.
     */
    internal fun retryAdditionAfterConflict(
        operationId: String,
        command: JSONObject,
        error: TransportException,
    ): Boolean {
        if (command.optString("kind") != "group" || command.optString("action") != "add" ||
            error.httpStatus != 409 ||
            error.errorCode !in setOf("group_changed", "encryption_context_changed")
        ) return false
        database.forSocialIdentity(owner) {
            putSocialValue(database, "g-e2ee-operation:$operationId", "")
            deferAdditionInside(operationId, command)
        }
        return true
    }

    /**
     * Prepares add, remove and leave commands for sending and caches each result per operationId;
     * any other command is returned unchanged and uncached. The result may carry an updated
     * revision and a "protection" object with the owner's signed approval. When protection is
     * needed but cannot be produced, a retryable group_membership_pending error is thrown.
     * strictRevision forbids revision rewriting and demands protection.
     */
    fun authorizeOperation(operationId: String, command: JSONObject, strictRevision: Boolean = false): JSONObject {
        var pendingMembership = false
        val result = database.forSocialIdentity(owner) {
            if (command.optString("kind") == "group" &&
                command.optString("action") in setOf("add", "remove", "leave")
            ) {
                run {
                    val operationKey = "g-e2ee-operation:$operationId"
                    val input = operationInput(command)
                    // A cached result is replayed only for the identical command; reusing an
                    // operationId with different command text fails the check.
                    socialValue(database, operationKey)?.takeIf(String::isNotEmpty)?.let { cached ->
                        val stored = JSONObject(cached)
                        check(stored.getString("input") == input)
                        val cachedCommand = stored.getJSONObject("command")
                        if (strictRevision) {
                            check(
                                cachedCommand.getLong("revision") == command.getLong("revision") &&
                                    cachedCommand.has("protection"),
                            )
                        }
                        return@forSocialIdentity cachedCommand
                    }
                    val conversationId = command.getString("conversationId")
                    val context = local(conversationId)
                    val signedCommand = JSONObject(command.toString())
                    val action = command.getString("action")
                    // Outside strict mode, a deferred add with the same fingerprint is re-pinned
                    // to the chat's current revision. This is how retryAdditionAfterConflict
                    // recovers from a changed group.
                    if (!strictRevision && action == "add" &&
                        socialValue(database, "g-e2ee-operation-deferred:$operationId") == input
                    ) {
                        signedCommand.put("revision", chat(conversationId).revision)
                    }
                    // A proof is attempted only when the server advertises transition support and
                    // the owner has joined the stored context, with nothing pending and no hard
                    // error.
                    if (socialValue(database, "group-transitions-supported") == "1" &&
                        context != null && joined(context) &&
                        socialValue(database, "g-e2ee-pending:$conversationId").isNullOrEmpty() &&
                        !hardSetupError(conversationId)
                    ) {
                        // The intent binds context, operation, actor, action, revision and target.
                        // A leave always targets the owner; other actions target the lowercased
                        // device from the command.
                        val intent = JSONObject()
                            .put("contextId", context.getString("contextId"))
                            .put("operationId", operationId)
                            .put("actor", owner)
                            .put("action", action)
                            .put("revision", signedCommand.getLong("revision"))
                            .put(
                                "targetDeviceId",
                                if (action == "leave") owner
                                else command.getString("targetDeviceId").lowercase(Locale.ROOT),
                            )
                        // Any signing failure, including an untrusted agreement, leaves the
                        // command without protection, and the decision below handles that case.
                        runCatching {
                            store(context).use { store ->
                                check(store.trusted(agreement(context)))
                                encodeBase64(
                                    store.signGroupTransition(
                                        GroupTransition.approvalBinding(server, context, intent),
                                    ),
                                )
                            }
                        }.getOrNull()?.let { proof ->
                            signedCommand.put(
                                "protection",
                                JSONObject()
                                    .put("contextId", context.getString("contextId"))
                                    .put("operationId", operationId)
                                    .put("proof", proof),
                            )
                        }
                    }
                    val needsLocalProtection = action == "add" &&
                        (required(conversationId) ||
                            socialValue(database, "group-e2ee-supported") == "1")
                    // Parsed as (!strictRevision && !needsLocalProtection) || signedCommand has
                    // protection. Example: a non-strict remove without a proof is cached and
                    // returned. A strict remove without a proof, or a non-strict add that needs
                    // protection but has none, falls through to the pending path.
                    if (!strictRevision && !needsLocalProtection || signedCommand.has("protection")) {
                        putSocialValue(
                            database,
                            operationKey,
                            JSONObject().put("input", input).put("command", signedCommand).toString(),
                        )
                        return@forSocialIdentity signedCommand
                    }
                }
                // Only non-strict calls record a deferral.
                if (!strictRevision) {
                    deferAdditionInside(operationId, command)
                }
                // Nothing is cached on this path; the flag makes the error below be thrown after
                // the identity block returns.
                pendingMembership = true
                command
            } else {
                command
            }
        }
        if (pendingMembership) {
            throw TransportException(
                uiText(R.string.group_protection_preparing /* Защита настраивается автоматически. Сообщения ждут подключения участников. */, "Защита настраивается автоматически. Сообщения ждут подключения участников."),
                retryable = true,
                errorCode = "group_membership_pending",
                blocked = true,
            )
        }
        return result
    }

    /**
     * Clears both the cached authorization and any deferral once the operation is done.
     */
    fun operationFinished(operationId: String) {
        database.forSocialIdentity(owner) {
            putSocialValue(database, "g-e2ee-operation:$operationId", "")
            putSocialValue(database, "g-e2ee-operation-deferred:$operationId", "")
        }
    }

    /**
     * Throws unless current is a valid transition from previous that its actor signed.
     * GroupTransition.validate extracts the intent, and each approval binding is verified with the
     * actor's public key from previous's offers. The previous context's store must already trust
     * previous's agreement.
     */
    private fun authenticatedTransition(previous: JSONObject, current: JSONObject) {
        val intent = GroupTransition.validate(previous, current)
        store(previous).use { store ->
            check(store.trusted(agreement(previous)))
            GroupTransition.verifyBindings(
                GroupTransition.approvalVerificationBindings(server, previous, intent),
            ) { binding ->
                store.verifyGroupTransition(
                    binding,
                    decodeBase64(
                        previous.getJSONObject("offers")
                            .getJSONObject(intent.getString("actor"))
                            .getString("publicKey"),
                    ),
                    decodeBase64(intent.getString("proof")),
                )
            }
        }
    }

    /**
     * Signs, with the owner's key in the previous context, a binding that ties the owner's new
     * offer to the current context. The proof is cached per current contextId and owner. A cached
     * record whose binding differs fails the check instead of being re-signed, so at most one
     * offer per context is ever signed.
     */
    private fun transitionOffer(previous: JSONObject, current: JSONObject, approvedOffer: JSONObject): String =
        database.forSocialIdentity(owner) {
            val binding = GroupTransition.offerBinding(
                server,
                previous,
                current,
                owner,
                approvedOffer,
            )
            val key = "g-e2ee-continuity:${current.getString("contextId")}:$owner"
            socialValue(database, key)?.let { cached ->
                JSONObject(cached).also { record ->
                    check(record.getString("binding") == encodeBase64(binding))
                }.getString("proof")
            } ?: store(previous).use { store ->
                check(store.trusted(agreement(previous)))
                encodeBase64(store.signGroupTransition(binding))
            }.also { proof ->
                putSocialValue(
                    database,
                    key,
                    JSONObject()
                        .put("binding", encodeBase64(binding))
                        .put("proof", proof)
                        .toString(),
                )
            }
        }

    /**
     * Makes sure the owner has joined the context a transition starts from. If not, the
     * authoritative copy is fetched, stored under remember's rules and joined. The store's key
     * must match the owner's published offer, and the !! fails if there is none. The leader
     * re-derives the welcome and compares it; other members accept it.
     */
    private fun resumePrevious(groupId: String, previous: JSONObject, current: JSONObject): JSONObject {
        val previousId = previous.getString("contextId")
        if (socialValue(database, "g-e2ee-joined:$previousId") == "1") return previous
        val retained = fetchHistorical(groupId, previousId, current)
        remember(groupId, retained)
        store(retained).use { store ->
            check(encodeBase64(store.publicKey()) == offer(retained)!!.getString("publicKey"))
            val agreement = agreement(retained)
            if (!store.trusted(agreement)) store.trust(agreement)
            if (retained.getString("leader") == owner) {
                check(encodeBase64(store.establishMany(
                    agreement,
                    bytes(previousId),
                    pins(retained),
                )) == retained.getString("welcome"))
            } else {
                store.acceptMany(
                    agreement,
                    decodeBase64(retained.getString("welcome")),
                    bytes(previousId),
                    pins(retained),
                )
            }
        }
        putSocialValue(database, "g-e2ee-joined:$previousId", "1")
        return retained
    }

    /**
     * Advances one authenticated step from previous to incoming. It joins the starting context,
     * verifies the signed transition, prepares the delivery grant and publishes the owner's offer
     * with a continuity proof when needed. It then verifies the retained members' continuity
     * proofs and stores the result. Returns the context as last served, which may include the
     * owner's new offer.
     */
    private fun advanceAuthenticated(groupId: String, previous: JSONObject, incoming: JSONObject): JSONObject {
        val previousAuthority = resumePrevious(groupId, previous, incoming)
        try {
            // Passing incoming to remember without allowTransition parks a changed context as
            // pending, and remember throws. If remember returns instead, the generic error is
            // raised.
            authenticatedTransition(previousAuthority, incoming)
        } catch (error: Exception) {
            remember(groupId, incoming)
            error("Unapproved group transition")
        }
        prepareRetainedAudience(groupId, incoming, previousAuthority)
        var current = incoming
        var approvable = true
        store(incoming).use { store ->
            val own = offer(current)
            // A missing offer means the store has no published identity, so one is created;
            // otherwise the stored key must equal the published one.
            val publicKey = if (own == null) {
                store.ensureIdentity(bytes(owner))
            } else {
                store.publicKey()
            }
            own?.let { check(it.getString("publicKey") == encodeBase64(publicKey)) }
            val joined = JSONObject()
                .put("publicKey", encodeBase64(publicKey))
                .put("keyPackage", encodeBase64(store.durableKeyPackage()))
            // The offer is posted again whenever the owner's offer lacks a continuity proof. The
            // server's reply replaces current, so it is authenticated again.
            if (own == null || own.optionalString("continuity") == null) {
                val proof = transitionOffer(previousAuthority, current, joined)
                current = rawPost(
                    groupId,
                    JSONObject(joined.toString())
                        .put("action", "offer")
                        .put("contextId", current.getString("contextId"))
                        .put("continuity", proof),
                )
                authenticatedTransition(previousAuthority, current)
            }
        }
        // Each member kept across the transition needs a continuity proof signed with its key from
        // the starting context. A missing offer or proof only makes the step not approvable, while
        // an invalid proof fails verification.
        store(previousAuthority).use { store ->
            for (identity in GroupTransition.retained(previousAuthority, current)) {
                val retainedOffer = current.getJSONObject("offers").optJSONObject(identity)
                val proof = retainedOffer?.optionalString("continuity")
                if (retainedOffer == null || proof == null) {
                    approvable = false
                    continue
                }
                GroupTransition.verifyBindings(
                    GroupTransition.offerVerificationBindings(
                        server,
                        previousAuthority,
                        current,
                        identity,
                        retainedOffer,
                    ),
                ) { binding ->
                    store.verifyGroupTransition(
                        binding,
                        decodeBase64(
                            previousAuthority.getJSONObject("offers")
                                .getJSONObject(identity)
                                .getString("publicKey"),
                        ),
                        decodeBase64(proof),
                    )
                }
            }
        }
        // For a changed context this parks current as an automatic pending change and remember
        // throws preparing. A later setup pass can then finish once the missing proofs arrive.
        if (!approvable) {
            remember(groupId, current, automaticContinuation = true)
        }
        // When the delivery grant already targets current, the previous queue keeps running
        // instead of being paused by remember.
        val automaticDelivery = socialValue(database, "g-e2ee-delivery:$groupId")
            ?.takeIf(String::isNotEmpty)
            ?.let { value -> JSONObject(value).getString("target") == transitionToken(current) }
            ?: false
        remember(
            groupId,
            current,
            allowTransition = true,
            preservePreviousDelivery = automaticDelivery,
        )
        return current
    }

    /**
     * Canonical text a store must trust before a context is used. It covers server, ids,
     * generation, cutoverSequence, leader and each member's position and public key, in members
     * order. Changing any of these, a key included, yields bytes the store does not yet trust.
     * Throws if any member has no offer.
     */
    private fun agreement(value: JSONObject): ByteArray {
        val text = buildString {
            append("shumim-group-mls-v1\n")
            append(server.trimEnd('/')).append('\n')
            append(value.getString("conversationId")).append('\n')
            append(value.getString("contextId")).append('\n')
            append(value.getLong("generation")).append('\n')
            append(value.getLong("cutoverSequence")).append('\n')
            append(value.getString("leader")).append('\n')
            for (member in members(value)) {
                val deviceId = member.getString("deviceId")
                append(deviceId).append(':').append(member.getLong("joinedPosition")).append(':')
                append(value.getJSONObject("offers").getJSONObject(deviceId).getString("publicKey"))
                append('\n')
            }
        }
        return bytes(text)
    }

    /**
     * Appends each byte as an unsigned number, so byte -1 becomes 255.
     */
    private fun JSONArray.bytes(value: ByteArray) {
        value.forEach { put(it.toInt() and 0xff) }
    }

    /**
     * Serializes each member's identity, public key and key package as arrays of byte numbers, in
     * members order. These are the keys the store pins when establishing or accepting a welcome.
     * Every member needs an offer.
     */
    private fun pins(value: JSONObject): ByteArray {
        val result = JSONArray()
        for (member in members(value)) {
            val identity = member.getString("deviceId")
            val offer = value.getJSONObject("offers").getJSONObject(identity)
            result.put(JSONObject()
                .put("identity", JSONArray().also { it.bytes(bytes(identity)) })
                .put("public_key", JSONArray().also { it.bytes(decodeBase64(offer.getString("publicKey"))) })
                .put("key_package", JSONArray().also { it.bytes(decodeBase64(offer.getString("keyPackage"))) }))
        }
        return bytes(result.toString())
    }

    /**
     * Public entry point for setup. Success clears the roster-refresh flag, and a
     * group_setup_pending failure also clears it when retained audiences can keep delivery going.
     * Every failure is recorded before it is rethrown.
     */
    fun refresh(groupId: String) {
        try {
            refreshInternal(groupId)
            putSocialValue(database, "g-e2ee-roster-refresh:$groupId", "")
        } catch (error: Exception) {
            if (error is TransportException &&
                error.errorCode == "group_setup_pending" &&
                retainedAudiences(groupId).isNotEmpty()
            ) {
                putSocialValue(database, "g-e2ee-roster-refresh:$groupId", "")
            }
            recordError(groupId, error)
            throw error
        }
    }

    /**
     * One setup pass for a group; it returns early or throws at the first step that cannot proceed
     * yet.
     */
    private fun refreshInternal(groupId: String) {
        // Without send permission the owner only mirrors the server context, and only when the
        // server returns one.
        if (!chat(groupId).canSend) {
            JSONObject(request("GET", path(groupId), null)).optJSONObject("encryption")?.let {
                remember(groupId, it)
            }
            return
        }
        // Without server support, a group that already requires protection is blocked and any
        // other group is left as it is.
        if (socialValue(database, "group-e2ee-supported") != "1") {
            if (required(groupId)) throw blocked(uiText(R.string.copy_9f4e30355192, "Сервер пока не поддерживает защиту групп"))
            return
        }
        // The "start" reply is the server's current context; it is validated but not stored yet.
        var context = rawPost(groupId, JSONObject().put("action", "start"))
        // The server roster must equal the locally known active members, and for version 1
        // contexts the observed join positions must match too. Otherwise a roster refresh is
        // flagged and a retryable group_roster_refresh error ends the pass.
        val expectedMembers = database.socialMembers(groupId).filter { it.active }.map { it.deviceId }.sorted()
        if (identities(context).sorted() != expectedMembers ||
            context.optInt("retainedAudienceVersion") == 1 &&
            !sameObservedRoster(groupId, context, requireJoinedPositions = true)
        ) {
            putSocialValue(database, "g-e2ee-roster-refresh:$groupId", "1")
            throw preparing("group_roster_refresh")
        }
        val previous = local(groupId)
        // A new contextId that carries a transition is walked link by link from the stored
        // context; any other context goes straight to remember.
        if (previous != null && previous.getString("contextId") != context.getString("contextId") &&
            context.optJSONObject("transition") != null
        ) {
            // Transport failures propagate unchanged. Any other chain failure first stores the
            // served context through remember, which parks it as pending when it differs, and then
            // rethrows.
            val transitions = try {
                val current = context
                GroupTransition.chain(previous, current) { contextId ->
                    fetchHistorical(groupId, contextId, current)
                }
            } catch (error: TransportException) {
                throw error
            } catch (error: Exception) {
                remember(groupId, context)
                throw error
            }
            var current: JSONObject = previous
            // Each step starts from the previous step's result, so context ends at the last link.
            transitions.forEach { next ->
                current = advanceAuthenticated(groupId, current, next)
                context = current
            }
        } else {
            try {
                // A failure here parks the context as a pending change that needs the user's
                // confirmation, with an empty automatic marker.
                prepareRetainedAudience(groupId, context)
            } catch (error: Exception) {
                putSocialValue(database, "g-e2ee-pending:$groupId", context.toString())
                putSocialValue(database, "g-e2ee-pending-auto:$groupId", "")
                throw error
            }
            remember(groupId, context)
        }
        store(context).use { store ->
            val own = offer(context)
            val publicKey = if (own == null) {
                store.ensureIdentity(bytes(owner))
            } else {
                store.publicKey()
            }
            own?.let { check(it.getString("publicKey") == encodeBase64(publicKey)) }
            // The first scope ever recorded for the group is kept and passed to protectPending, so
            // later contexts do not replace it.
            if (socialValue(database, "e2ee-scope:$groupId") == null) {
                putSocialValue(database, "e2ee-scope:$groupId", scope(context))
            }
            database.protectPending(groupId, requireNotNull(socialValue(database, "e2ee-scope:$groupId")))
            // Publishes the owner's public key and key package when the context has no offer from
            // the owner yet.
            if (own == null) {
                context = post(groupId, JSONObject()
                    .put("action", "offer")
                    .put("contextId", context.getString("contextId"))
                    .put("publicKey", encodeBase64(publicKey))
                    .put("keyPackage", encodeBase64(store.durableKeyPackage())))
            }
            // Nothing more can happen until every member has published an offer; the error flags
            // below are still cleared.
            if (context.getJSONObject("offers").length() != identities(context).size) return@use
            val initialAgreement = agreement(context)
            if (!store.trusted(initialAgreement)) store.trust(initialAgreement)
            // The leader creates the welcome. If the server already holds one, it must equal the
            // welcome the store derives now.
            if (context.getString("leader") == owner) {
                val contextId = context.getString("contextId")
                val welcome = store.establishMany(
                    initialAgreement,
                    bytes(contextId),
                    pins(context),
                )
                if (context.optionalString("welcome") == null) {
                    context = post(groupId, JSONObject()
                        .put("action", "welcome")
                        .put("contextId", context.getString("contextId"))
                        .put("welcome", encodeBase64(welcome)))
                } else {
                    check(encodeBase64(welcome) == context.getString("welcome"))
                }
            } else {
                // Other members accept the welcome once the leader has posted it, then report
                // having joined, once.
                context.optionalString("welcome")?.let { encoded ->
                    store.acceptMany(
                        initialAgreement,
                        decodeBase64(encoded),
                        bytes(context.getString("contextId")),
                        pins(context),
                    )
                    if (!joined(context)) {
                        context = post(groupId, JSONObject()
                            .put("action", "joined")
                            .put("contextId", context.getString("contextId"))
                            .put("welcome", encoded))
                    }
                }
            }
        }
        // This join flag is what deliveryReady and outgoingContext require before a context may
        // carry messages.
        if (joined(context)) putSocialValue(database, "g-e2ee-joined:${context.getString("contextId")}", "1")
        putSocialValue(database, "g-e2ee-error:$groupId", "")
        putSocialValue(database, "g-e2ee-error-retryable:$groupId", "")
    }

    /**
     * True when the owner's device id appears in the context's joined list.
     */
    private fun joined(value: JSONObject): Boolean {
        val joined = value.getJSONArray("joined")
        for (index in 0 until joined.length()) if (joined.getString(index) == owner) return true
        return false
    }

    /**
     * Tells whether another setup pass could make progress. False for hidden, non-group or
     * read-only chats, for groups that neither require nor support protection, and under a hard
     * error. True for a flagged roster refresh, an automatic pending change, an unjoined stored
     * context or no stored context at all. A pending change that needs confirmation, or a joined
     * stored context, gives false.
     */
    internal fun setupNeedsRetry(groupId: String): Boolean = database.forSocialIdentity(owner) {
        val chat = socialConversation(database, groupId) ?: return@forSocialIdentity false
        if (!chat.isGroup || chat.hidden || !chat.canSend) return@forSocialIdentity false
        if (!required(groupId) && socialValue(database, "group-e2ee-supported") != "1") return@forSocialIdentity false
        if (hardSetupError(groupId)) return@forSocialIdentity false
        if (socialValue(database, "g-e2ee-roster-refresh:$groupId") == "1") return@forSocialIdentity true
        socialValue(database, "g-e2ee-pending:$groupId")?.takeIf(String::isNotEmpty)?.let { pending ->
            val pendingContext = JSONObject(pending)
            return@forSocialIdentity socialValue(database, "g-e2ee-pending-auto:$groupId") ==
                transitionToken(pendingContext)
        }
        local(groupId)?.let { return@forSocialIdentity !joined(context(groupId, it)) }
        true
    }

    /**
     * A group_setup_pending error clears stored errors and returns, and a retryable error never
     * overwrites a hard one. Non-retryable errors also drop the delivery grant. Otherwise a
     * diagnostic trace and a user-facing message are stored, with the retryable flag telling
     * status and setupNeedsRetry which kind of error it is.
     */
    fun recordError(groupId: String, error: Exception) {
        val transport = error as? TransportException
        if (transport?.errorCode == "group_setup_pending") {
            putSocialValue(database, "g-e2ee-error:$groupId", "")
            putSocialValue(database, "g-e2ee-error-retryable:$groupId", "")
            return
        }
        if (transport?.retryable == true && hardSetupError(groupId)) return
        putSocialValue(database, "g-e2ee-error-retryable:$groupId", if (transport?.retryable == true) "1" else "")
        if (transport?.retryable != true) {
            putSocialValue(database, "g-e2ee-delivery:$groupId", "")
        }
        putSocialValue(database, "g-e2ee-diagnostic:$groupId", encryptionFailureTrace(error))
        putSocialValue(
            database,
            "g-e2ee-error:$groupId",
            if (transport?.retryable == true) {
                uiText(R.string.copy_7951e65602ce, "Ждём интернет для настройки защиты группы")
            } else {
                uiText(R.string.copy_b8aff7c7e55a, "Не удалось настроить защиту группы. Нажми, чтобы повторить")
            },
        )
    }

    /**
     * User-triggered recovery. A recorded send-window failure for the server's current context is
     * resolved by a "recover" post alone. A server context different from the stored one goes
     * straight to refresh. Otherwise, if the store's key is unreadable or differs from the owner's
     * published offer, the server context is stored and "recover" posted. An unpublished staged
     * identity is restored, and refresh then runs.
     */
    fun retry(groupId: String) {
        val remote = JSONObject(request("GET", path(groupId), null)).optJSONObject("encryption")
        val local = local(groupId)
        if (remote != null &&
            socialValue(database, "g-e2ee-send-window:$groupId") == remote.getString("contextId")
        ) {
            post(
                groupId,
                JSONObject()
                    .put("action", "recover")
                    .put("contextId", remote.getString("contextId")),
            )
            putSocialValue(database, "g-e2ee-send-window:$groupId", "")
            return
        }
        if (remote != null && local != null && remote.getString("contextId") != local.getString("contextId")) {
            refresh(groupId)
            return
        }
        if (remote != null && offer(remote) != null) {
            val ownContextUsable = runCatching {
                store(remote).use { store ->
                    encodeBase64(store.publicKey()) == offer(remote)!!.getString("publicKey")
                }
            }.getOrDefault(false)
            if (!ownContextUsable) {
                remember(groupId, remote)
                post(
                    groupId,
                    JSONObject()
                        .put("action", "recover")
                        .put("contextId", remote.getString("contextId")),
                )
            }
        }
        local(groupId)?.let { staged ->
            if (offer(staged) == null) {
                store(staged).use { store ->
                    store.recoverUnpublishedIdentity(bytes(owner))
                }
            }
        }
        refresh(groupId)
    }

    /**
     * Accepts the pending change the user was shown. The displayed token must match both the
     * pending context and the server's current one, so a group that changed again after display is
     * rejected. The server copy is then stored with allowTransition, and setup resumes.
     */
    fun confirmTransition(groupId: String, displayedToken: String) {
        val pending = socialValue(database, "g-e2ee-pending:$groupId")?.takeIf(String::isNotEmpty)?.let(::JSONObject)
            ?: throw blocked(uiText(R.string.copy_f65e972fc6d6, "Настройка группы изменилась. Открой сведения о защите заново"))
        check(displayedToken == transitionToken(pending))
        val current = context(groupId, JSONObject(request("GET", path(groupId), null)).getJSONObject("encryption"))
        check(transitionToken(current) == displayedToken) {
            "Group changed after confirmation was displayed"
        }
        remember(groupId, current, allowTransition = true)
        putSocialValue(database, "g-e2ee-error:$groupId", "")
        refresh(groupId)
    }

    /**
     * Maps stored state to a status, in order: ready delivery, automatic update, changed keys
     * needing confirmation with the token to confirm, retryable error, other error, nothing
     * stored, then the stages of joining. Any exception, including a failed chat lookup, yields a
     * status that offers retry.
     */
    fun status(groupId: String): DirectEncryptionStatus {
        return try {
            val local = local(groupId)
            val firstError = socialValue(database, "g-e2ee-error:$groupId").orEmpty()
            val pendingValue = socialValue(database, "g-e2ee-pending:$groupId")?.takeIf(String::isNotEmpty)
            val pending = pendingValue?.let(::JSONObject)
            when {
                deliveryReady(groupId) != null -> {
                    DirectEncryptionStatus(uiText(R.string.copy_7c9de68bada8, "Сквозное шифрование группы включено"), ready = true)
                }
                pending != null && socialValue(database, "g-e2ee-pending-auto:$groupId") == transitionToken(pending) -> {
                    DirectEncryptionStatus(uiText(R.string.copy_ad69d33eab33, "Обновляем защиту после изменения состава"), groupUpdating = true)
                }
                pending != null -> {
                    DirectEncryptionStatus(
                        uiText(R.string.copy_c0785e3d096c, "Ключи группы изменились. Нужно подтверждение"),
                        groupKeysChanged = true,
                        restartToken = transitionToken(pending),
                    )
                }
                firstError.isNotEmpty() && retryableSetupError(groupId) -> DirectEncryptionStatus(firstError, groupUpdating = true)
                firstError.isNotEmpty() -> DirectEncryptionStatus(firstError, canRetry = true)
                local == null -> DirectEncryptionStatus(uiText(R.string.copy_f11754f94fcc, "Настраиваем защиту группы…"))
                !joined(local) && local.optJSONObject("transition") != null -> DirectEncryptionStatus(uiText(R.string.copy_ad69d33eab33, "Обновляем защиту после изменения состава"), groupUpdating = true)
                !joined(local) -> DirectEncryptionStatus(uiText(R.string.group_protection_preparing /* Защита настраивается автоматически. Сообщения ждут подключения участников. */, "Защита настраивается автоматически. Сообщения ждут подключения участников."), groupUpdating = true)
                else -> DirectEncryptionStatus(uiText(R.string.copy_ad69d33eab33, "Обновляем защиту после изменения состава"), groupUpdating = true)
            }
        } catch (_: Exception) {
            DirectEncryptionStatus(uiText(R.string.copy_89460cbfccd8, "Ключи группы недоступны. Повтори настройку"), canRetry = true)
        }
    }

    /**
     * Like deliveryReady, but throws when no context is usable: preparing when setupNeedsRetry
     * says another pass may help, and blocked otherwise. The chosen context's agreement must
     * already be trusted by its store.
     */
    private fun ready(groupId: String, allowAuthorizedRetry: Boolean = true): JSONObject =
        context(groupId, deliveryReady(groupId, allowAuthorizedRetry) ?: run {
            if (setupNeedsRetry(groupId)) throw preparing()
            throw blocked(uiText(R.string.copy_ea3a6b8aef79, "Ждём настройки защиты группы"))
        }).also { value ->
            store(value).use { store -> check(store.trusted(agreement(value))) }
        }

    /**
     * Looks up a context by id in the stored current context first, then in the history archive.
     */
    private fun rememberedContext(groupId: String, id: String): JSONObject? =
        local(groupId)?.takeIf { it.getString("contextId") == id }
            ?: socialValue(database, "g-e2ee-history:$groupId:$id")?.takeIf(String::isNotEmpty)?.let(::JSONObject)

    /**
     * True when there is no hard error and a context can be chosen for the message; the choice is
     * not recorded.
     */
    internal fun canRetry(message: Message): Boolean {
        if (hardSetupError(message.conversationId)) return false
        return runCatching { outgoingContext(message, rememberSelection = false) }.isSuccess
    }

    /**
     * Binds a resend to the context the failed original would use. Both messages must be the same
     * own, non-edit, non-delete send, with bodies matching storage. A replacement that is already
     * bound may only be bound to that same context.
     */
    internal fun bindRetryAudience(original: Message, replacement: Message) {
        database.forSocialIdentity(owner) {
            check(original.clientId != replacement.clientId)
            check(original.conversationId == replacement.conversationId)
            check(original.isOwn && replacement.isOwn)
            check(original.status == MessageStatus.FAILED)
            check(replacement.status == MessageStatus.PENDING)
            check(original.senderDeviceId == replacement.senderDeviceId)
            check(replacement.sendRevision == original.sendRevision)
            check(original.replyToClientMessageId == replacement.replyToClientMessageId)
            check(original.editOf == null && original.deleteOf == null)
            check(replacement.editOf == null && replacement.deleteOf == null)
            val storedOriginal = database.storedMessage(original.clientId, original.conversationId)
            val storedReplacement = database.storedMessage(replacement.clientId, replacement.conversationId)
            check(storedOriginal?.status == MessageStatus.FAILED)
            check(storedOriginal.body == original.body)
            check(storedReplacement?.body == replacement.body)
            check(!hardSetupError(original.conversationId))
            val context = outgoingContext(original, rememberSelection = false).getString("contextId")
            val key = "g-e2ee-outgoing:${replacement.clientId}"
            check(socialValue(database, key)?.let { it == context } ?: true)
            putSocialValue(database, key, context)
        }
    }

    /**
     * Chooses the context for a message. A delete of an own, verified, sequenced message reuses
     * that message's recorded context. Otherwise the candidates are the ready context plus
     * retained audiences. An edit must use its target's context, a bound message its bound
     * context, and a new message the candidate whose negated generation equals sendRevision.
     * Without a match, the first retained audience is used while the stored context is unjoined at
     * that revision.
     */
    private fun outgoingContext(message: Message, rememberSelection: Boolean = true): JSONObject {
        val groupId = message.conversationId
        val chat = chat(groupId)
        check(chat.canSend)
        val bound = socialValue(database, "g-e2ee-outgoing:${message.clientId}")
        // An ineligible target, a target without a recorded context or an unknown recorded context
        // yields null and falls through to the general path below.
        val selected = message.deleteOf?.takeIf { message.editOf == null }?.let { targetId ->
            val target = database.storedMessage(targetId, groupId)
            if (target != null &&
                target.isOwn &&
                !target.unverifiedLegacy &&
                !target.localProtectionFailed &&
                target.serverSequence != null
            ) {
                socialValue(database, "g-e2ee-outgoing:$targetId")?.let { legitimacy ->
                    check(bound == null || bound == legitimacy)
                    rememberedContext(groupId, legitimacy)
                }
            } else {
                null
            }
        } ?: run {
            val current = ready(groupId)
            val retained = retainedAudiences(groupId)
            val available = listOf(current) + retained
            val editOf = message.editOf
            when {
                editOf != null -> {
                    val target = database.storedMessage(editOf, groupId)
                    check(
                        target?.isOwn == true &&
                            !target.unverifiedLegacy &&
                            !target.localProtectionFailed &&
                            target.serverSequence != null,
                    )
                    socialValue(database, "g-e2ee-outgoing:$editOf")
                        ?.let { targetContext ->
                            check(bound == null || bound == targetContext)
                            available.firstOrNull { it.getString("contextId") == targetContext }
                        }
                        ?: throw blocked(
                            uiText(R.string.copy_22a36e797f78,
                                "Состав группы изменился. Подтверди повторную отправку"),
                        )
                }
                bound != null -> available.firstOrNull { it.getString("contextId") == bound }
                else -> {
                    // Example: with current at generation 6 and a retained context at 5, a message
                    // with sendRevision -5 goes to the retained context.
                    available.firstOrNull { -it.getLong("generation") == message.sendRevision }
                        ?: retained.firstOrNull()?.takeIf { historical ->
                            val preparedLocal = local(groupId)
                            preparedLocal != null &&
                                !joined(preparedLocal) &&
                                message.sendRevision ==
                                -preparedLocal.getLong("generation")
                        }
                }
            }
        } ?: throw blocked(
            uiText(R.string.copy_22a36e797f78, "Состав группы изменился. Подтверди повторную отправку"),
        )
        // Whatever path chose it, the context is revalidated, must be joined and must have its
        // agreement trusted before use.
        context(groupId, selected)
        check(socialValue(database, "g-e2ee-joined:${selected.getString("contextId")}") == "1")
        store(selected).use { store -> check(store.trusted(agreement(selected))) }
        if (rememberSelection) {
            putSocialValue(database, "g-e2ee-outgoing:${message.clientId}", selected.getString("contextId"))
        }
        return selected
    }

    /**
     * Also records the chosen context for the message, which later edits, deletes and delivery
     * rely on.
     */
    fun uploadContext(message: Message): String = outgoingContext(message).getString("contextId")

    /**
     * Marks a sent message as delivered in the store of the context it was encrypted under.
     * Unbound messages are ignored, and a bound context that can no longer be found is an error.
     */
    fun delivered(message: Message) {
        val contextId = socialValue(database, "g-e2ee-outgoing:${message.clientId}") ?: return
        val context = rememberedContext(message.conversationId, contextId)
            ?: error("Missing delivered group context")
        context(message.conversationId, context)
        store(context).use { store -> store.delivered(message.clientId) }
    }

    /**
     * Encrypts one message and returns the wire envelope with version, contextId and ciphertext.
     * The inner plaintext binds type, server, conversation, context, generation, message id and
     * sender, and incoming checks each of these on receipt. Bodies over 4000 characters and
     * messages whose local protection failed are refused.
     */
    fun outgoing(message: Message): JSONObject {
        database.takeFreshOutgoing(message.clientId, message.conversationId)
        check(!message.localProtectionFailed && message.body.length <= 4_000)
        val context = outgoingContext(message)
        val plaintext = JSONObject()
            .put("type", "shumim-group-message-v1")
            .put("server", server.trimEnd('/'))
            .put("conversationId", message.conversationId)
            .put("contextId", context.getString("contextId"))
            .put("generation", context.getLong("generation"))
            .put("id", message.clientId)
            .put("sender", owner)
        StructuredContent.write(plaintext, message.body)
        message.replyToClientMessageId?.let { plaintext.put("reply", it) }
        message.editOf?.let { plaintext.put("edit", it) }
        message.deleteOf?.let { plaintext.put("delete", it) }
        val wire = try {
            database.forSocialIdentity(owner) {
                // The fence check and the store's send run inside the same identity block.
                FreshOrdinaryFence.requireOldSendAllowed(
                    database,
                    owner,
                    message.conversationId,
                )
                store(context).use { store ->
                    store.send(message.clientId, bytes(plaintext.toString()))
                }
            }
        } catch (error: CryptoStore.SendWindowFullException) {
            val key = "g-e2ee-send-window:${message.conversationId}"
            putSocialValue(database, key, context.getString("contextId"))
            putSocialValue(
                database,
                "g-e2ee-error:${message.conversationId}",
                uiText(R.string.copy_f9ae0a800a06, "После отменённых отправок нужно восстановить защиту группы"),
            )
            throw blocked(uiText(R.string.copy_48b5a735f508, "Восстанови защиту группы после отменённых отправок"))
        }
        // The binding is written only after encryption succeeds, so delivered, edits and deletes
        // resolve this context.
        putSocialValue(database, "g-e2ee-outgoing:${message.clientId}", context.getString("contextId"))
        database.markWireVerified(message.clientId, message.conversationId)
        return JSONObject()
            .put("version", 2)
            .put("contextId", context.getString("contextId"))
            .put("ciphertext", encodeBase64(wire))
    }

    /**
     * Verifies and decrypts one server message. Legacy plaintext is accepted only up to the
     * cutoverSequence and must match any stored copy. An encrypted event names either the current
     * context or a historical one. A context not yet joined is fetched again, compared with the
     * accepted copy and joined. The decrypted plaintext must then agree with the envelope, the
     * sender and any stored copy.
     */
    fun incoming(groupId: String, remote: RemoteMessage): RemoteMessage {
        // With no stored context, the server's current one is fetched and stored first.
        val current = context(
            groupId,
            local(groupId) ?: JSONObject(request("GET", path(groupId), null)).getJSONObject("encryption")
                .also { remember(groupId, it) },
        )
        if (remote.payloadType == "prototype-plaintext") {
            check(remote.sequence in 1..current.getLong("cutoverSequence"))
            database.storedMessage(remote.clientMessageId, groupId)?.let { stored ->
                check(
                    stored.serverSequence == remote.sequence &&
                        stored.unverifiedLegacy &&
                        !stored.localProtectionFailed &&
                        stored.body == remote.payload &&
                        stored.editOf == remote.editOf &&
                        stored.deleteOf == remote.deleteOf &&
                        stored.replyToClientMessageId == remote.replyToClientMessageId,
                )
            }
            return remote
        }
        check(remote.payloadType == "e2ee-v1" && remote.replyToClientMessageId == null)
        val event = JSONObject(remote.payload)
        // The envelope must hold exactly three keys: version, contextId and ciphertext.
        check(event.getInt("version") == 2 && event.length() == 3)
        val contextId = event.getString("contextId")
        var historical = if (contextId == current.getString("contextId")) {
            current
        } else {
            socialValue(database, "g-e2ee-history:$groupId:$contextId")
                ?.let(::JSONObject)
                ?: fetchHistorical(groupId, contextId, current)
        }
        if (socialValue(database, "g-e2ee-joined:$contextId") != "1") {
            // A context not yet joined here, whether current or historical, is joined only after a
            // fresh server copy agrees with the accepted one.
            val authoritative = fetchHistorical(groupId, contextId, current)
            // The fetched state must match the already accepted one exactly.
            check(
                sameRoster(historical, authoritative) &&
                    historical.getLong("generation") == authoritative.getLong("generation") &&
                    historical.getString("leader") == authoritative.getString("leader")
            )
            historical.getJSONObject("offers").keys().forEach { identity ->
                val accepted = historical.getJSONObject("offers").getJSONObject(identity)
                val served = authoritative.getJSONObject("offers").getJSONObject(identity)
                check(
                    accepted.getString("publicKey") == served.getString("publicKey") &&
                        accepted.getString("keyPackage") == served.getString("keyPackage")
                )
            }
            historical.optionalString("welcome")?.let { acceptedWelcome ->
                check(acceptedWelcome == authoritative.optionalString("welcome"))
            }
            historical = authoritative
            // Same join steps as resumePrevious: the owner's key must match its offer, the leader
            // re-derives the welcome, and other members accept it.
            store(historical).use { store ->
                check(
                    encodeBase64(store.publicKey()) ==
                        offer(historical)!!.getString("publicKey")
                )
                val agreement = agreement(historical)
                if (!store.trusted(agreement)) store.trust(agreement)
                if (historical.getString("leader") != owner) {
                    store.acceptMany(
                        agreement,
                        decodeBase64(historical.getString("welcome")),
                        bytes(contextId),
                        pins(historical),
                    )
                } else {
                    check(encodeBase64(store.establishMany(
                        agreement,
                        bytes(contextId),
                        pins(historical),
                    )) == historical.getString("welcome"))
                }
            }
            // The joined context is archived even when it is the current one, so rememberedContext
            // finds it by id later.
            putSocialValue(database, "g-e2ee-history:$groupId:$contextId", historical.toString())
            putSocialValue(database, "g-e2ee-joined:$contextId", "1")
        }
        context(groupId, historical)
        // The sender must be a member of the context the message names.
        check(
            historical.getString("contextId") == contextId &&
                remote.senderDeviceId in identities(historical)
        )
        val ciphertext = decodeBase64(event.getString("ciphertext"))
        val stored = database.storedMessage(remote.clientMessageId, groupId)
        // Applied to decrypted bytes before they are accepted. A stored copy, if present, must
        // agree on body, ownership, reply and edit or delete targets.
        val validPlaintext: (ByteArray) -> Boolean = { plaintextBytes ->
            val plaintext = JSONObject(String(plaintextBytes, Charsets.UTF_8))
            plaintext.getString("type") == "shumim-group-message-v1" &&
                plaintext.getString("server") == server.trimEnd('/') &&
                plaintext.getString("conversationId") == groupId &&
                plaintext.getString("contextId") == contextId &&
                plaintext.getLong("generation") == historical.getLong("generation") &&
                plaintext.getString("id") == remote.clientMessageId &&
                plaintext.getString("sender") == remote.senderDeviceId &&
                StructuredContent.read(plaintext).isNotBlank() &&
                StructuredContent.read(plaintext).length <= 4_000 &&
                plaintext.optionalString("edit") == remote.editOf &&
                plaintext.optionalString("delete") == remote.deleteOf &&
                (
                    stored == null || !stored.localProtectionFailed &&
                        StructuredContent.matchesStored(plaintext, stored.body) &&
                        stored.isOwn == (remote.senderDeviceId == owner) &&
                        stored.replyToClientMessageId ==
                        plaintext.optionalString("reply") &&
                        stored.editOf == remote.editOf &&
                        stored.deleteOf == remote.deleteOf
                    )
        }
        val plaintext = store(historical).use { store ->
            check(store.trusted(agreement(historical)))
            // Own messages are checked against the store's record of what was sent rather than
            // decrypted with a sender key, and are then marked delivered.
            if (remote.senderDeviceId == owner) {
                val sent = requireNotNull(store.sent(remote.clientMessageId, ciphertext))
                check(validPlaintext(sent))
                store.delivered(remote.clientMessageId)
                sent
            } else {
                store.receiveFrom(
                    remote.clientMessageId,
                    ciphertext,
                    bytes(remote.senderDeviceId),
                    decodeBase64(historical.getJSONObject("offers")
                        .getJSONObject(remote.senderDeviceId)
                        .getString("publicKey")),
                ) { validPlaintext(it) }
            }
        }
        val value = JSONObject(String(plaintext, Charsets.UTF_8))
        // Payload and reply come from the decrypted plaintext, not from the server's
        // unauthenticated fields.
        return remote.copy(
            payload = StructuredContent.read(value),
            replyToClientMessageId = value.optionalString("reply"),
            protectionScope = scope(historical),
        )
    }

    /**
     * Fetches one context by id. The result must carry that id, a generation no newer than current
     * and the same cutoverSequence.
     */
    private fun fetchHistorical(groupId: String, contextId: String, current: JSONObject): JSONObject {
        // The id must already be in canonical lowercase UUID form, so the query string cannot
        // carry anything else.
        check(UUID.fromString(contextId).toString() == contextId)
        val context = context(
            groupId,
            JSONObject(request("GET", "${path(groupId)}?contextId=$contextId", null))
                .getJSONObject("encryption"),
        )
        check(
            context.getString("contextId") == contextId &&
                context.getLong("generation") <= current.getLong("generation") &&
                context.getLong("cutoverSequence") == current.getLong("cutoverSequence")
        )
        return context
    }

    /**
     * Rebuilds a receipt for an own message whose send outcome is unknown. The server's stored
     * copy is run through incoming as if received, and its body, reply and edit or delete targets
     * must match the local message. Returns null when takeFreshOutgoing returns true or the server
     * has no such message.
     */
    fun recoveredReceipt(message: Message): SendReceipt? {
        if (database.takeFreshOutgoing(message.clientId, message.conversationId)) return null
        val response = JSONObject(
            request(
                "GET",
                "/v2/groups/${message.conversationId}/outgoing/${message.clientId}",
                null,
            ),
        ).optJSONObject("message") ?: return null
        check(
            response.getString("senderDeviceId") == owner &&
                response.getString("conversationId") == message.conversationId &&
                response.getString("clientMessageId") == message.clientId,
        )
        val canonical = incoming(
            message.conversationId,
            RemoteMessage(
                response.getLong("sequence"),
                message.clientId,
                owner,
                response.getString("payload"),
                0L,
                response.optionalString("replyToClientMessageId"),
                response.getString("payloadType"),
                editOf = response.optionalString("editOf"),
                deleteOf = response.optionalString("deleteOf"),
            ),
        )
        check(
            canonical.payload == message.body &&
                canonical.replyToClientMessageId == message.replyToClientMessageId &&
                canonical.editOf == message.editOf &&
                canonical.deleteOf == message.deleteOf,
        )
        return SendReceipt(canonical.sequence)
    }
}
