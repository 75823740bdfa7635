package com.welrilio.messenger.network

import android.util.Base64
import android.util.Log
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.directEncryptionRequired
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.optionalString
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import com.welrilio.messenger.mlslab.PrimaryDeviceMessages
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DirectEncryption(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String,
    private val request: (String, String, String) -> String
) {
    private class EncryptionRecoveryRequired : IllegalStateException()

    internal val browserGroups by lazy { GroupEncryption(database, server, owner, request) }
    private var lastDiagnostic: String? = null
    internal val serverIdentity: String get() = server

    internal fun <T> withFreshOldSendAllowed(context: BrowserDeviceContext, action: () -> T): T =
        database.forSocialIdentity(owner) {
            FreshOrdinaryFence.requireOldSendAllowed(database, owner, context.conversationId)
            action()
        }

    internal fun isBrowserGroup(id: String): Boolean = database.socialConversation(id)?.isGroup == true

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
                            .put("", member.accountId)
                            .put("generation", member.roster.body.generation)
                            .put("digest", member.roster.body.digest)
                    }
                )
            )
            .put("leaderDeviceId", owner))
        context.authorizeGroup(owner, pin, System.currentTimeMillis() + 60_000L)
        context
    }

    private fun diagnose(error: Exception) {
        val diagnostic = encryptionFailureTrace(error)
        if (diagnostic != lastDiagnostic) Log.w("ShumimEncryption", diagnostic)
        lastDiagnostic = diagnostic
    }

    private fun bytes(text: String) = text.toByteArray(Charsets.UTF_8)
    private fun toBase64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)
    private fun fromBase64(text: String) =
        Base64.decode(text, Base64.NO_WRAP).also { check(toBase64(it) == text) }
    private fun path(id: String) = "/v2/direct/$id/encryption"
    private fun local(id: String) = database.socialValue("$id")?.let(::JSONObject)
    fun required(id: String) = database.directEncryptionRequired(id)
    private fun save(id: String, key: String, value: String) =
        database.forSocialIdentity(owner) { database.putSocialValue("$key:$id", value) }

    private fun conversation(id: String) =
        database.socialSnapshot()?.conversations?.firstOrNull {
            it.conversationId == id && !it.isGroup
        } ?: throw blocked(R.string.copy_c1f9e2649deb.uiText("Личный чат недоступен"))

    private fun scope(c: JSONObject) =
        "shumim-direct-v1|${server.trimEnd(*charArrayOf())}|$owner|${c.getString("contextId")}|" +
            "${c.getString("conversationId")}|${c.getLong("contactRevision")}"

    private fun store(c: JSONObject) = CryptoStore(database.applicationContext, scope(c))
    private fun peer(c: JSONObject) = if (c.getString("initiator") == owner) c.getString("responder")
    else c.getString("initiator")
    private fun ownKey(c: JSONObject) = if (c.getString("initiator") == owner) c.optionalString("initiatorKey")
    else c.optionalString("responderKey")

    private fun peerKey(c: JSONObject) = if (c.getString("initiator") == owner) c.optionalString("responderKey")
    else c.optionalString("initiatorKey")

    private fun agreement(c: JSONObject) = bytes(
        (listOf(
            "shumim-direct-v1", server.trimEnd(*charArrayOf()), c.getString("conversationId"),
            c.getString("contextId"), "${c.getLong("contactRevision")}", "${c.getLong("cutoverSequence")}",
            c.getString("initiator"), c.getString("initiatorKey"), c.getString("responder"), c.getString("responderKey")
        ) + listOfNotNull(c.optionalString("previousContextId"))).joinToString("\n")
    )

    private fun code(c: JSONObject) = MessageDigest.getInstance("SHA-256")
        .digest(agreement(c)).joinToString("") { "".format(it.toInt() and 255) }
        .chunked(4).joinToString(" ")

    private fun blocked(message: String) = TransportException(
        message, false, false, "encryption_waiting", recoveryRequired = true
    )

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

    private fun restartToken(id: String, c: JSONObject) = conversation(id).let { conversation ->
        if (
            !conversation.canSend || database.socialValue("e2ee-supported") != "1" ||
            c.getLong("contactRevision") >= conversation.sendRevision
        ) null
        else {
            identityChecked(id, c)
            store(c).use { check(toBase64(it.publicKey()) == ownKey(c)) }
            val scope = requireNotNull(database.socialValue("e2ee-scope:$id"))
            CryptoStore(database.applicationContext, scope).use { it.publicKey() }
            "${c.getString("contextId")}:${conversation.sendRevision}"
        }
    }

    private fun remember(id: String, c: JSONObject) {
        val old = local(id)
        if (old == null && ownKey(c) == null) {
            val storedScope = database.socialValue("e2ee-scope:$id")
            check(
                storedScope == null && !database.hasProtectedMessages(id) || storedScope == scope(c)
            ) { "Missing metadata cannot authorise a fresh identity" }
        }
        val replaces = old != null && old.getString("contextId") != c.getString("contextId")
        database.forSocialIdentity(owner) {
            if (old == null || replaces) FreshOrdinaryFence.requireOldSendAllowed(database, owner, id)
            if (replaces) {
                requireNotNull(old)
                val token = database.socialValue("e2ee-restart:$id")?.takeIf(String::isNotEmpty)
                val recover = database.socialValue("e2ee-recover:$id")?.takeIf(String::isNotEmpty)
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
                val issued = if (recover != null) {
                    val recovery = JSONObject(recover)
                    if (recovery.has("serverPreviousContextId")) {
                        if (recovery.isNull("serverPreviousContextId")) null
                        else recovery.getString("serverPreviousContextId")
                    } else old.getString("contextId")
                } else old.getString("contextId")
                check(c.optionalString("previousContextId") == issued)
                check(c.getLong("cutoverSequence") == old.getLong("cutoverSequence"))
                check(!c.getBoolean("ready"))
                check(
                    database.socialValue("e2ee-history:$id:${c.getString("contextId")}") == null
                )
                database.putSocialValue(
                    "e2ee-history:$id:${old.getString("contextId")}", old.toString()
                )
                database.pausePreviousQueue(id, c.getLong("contactRevision"))
                database.putSocialValue("e2ee-restart:$id", "")
                database.putSocialValue("e2ee-recover:$id", "")
                database.putSocialValue("e2ee-recovery-needed:$id", "")
                database.putSocialValue("e2ee-error:$id", "")
            } else checked(id, c)
            database.putSocialValue("e2ee-required:$id", "1")
            database.putSocialValue("$id", c.toString())
        }
    }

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

}
