package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.socialOperations
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import com.welrilio.messenger.nearby.NearbyControl
import com.welrilio.messenger.nearby.NearbyRelayCrypto
import com.welrilio.messenger.nearby.NearbySession
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Nearby route lookups and the session and relay crypto objects that check a contact's
// protection before sealing or opening frames.
class DirectEncryption(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String
) {
    private fun nearbyContext(conversationId: String): JSONObject {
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
        require(UUID.fromString(session).toString() == session)
        return bytes(JSONArray(
            listOf(
                "shumim-nearby-session-v1",
                server.trimEnd(*charArrayOf()),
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
        require(binding.size in 1..768)
        return bytes(JSONArray(
            listOf(
                "shumim-relay-auth-v1",
                server.trimEnd(*charArrayOf()),
                conversationId,
                context.getString("contextId"),
                context.getLong("contactRevision"),
                sender,
                receiver,
                b64(binding)
            )
        ).toString())
    }

}
