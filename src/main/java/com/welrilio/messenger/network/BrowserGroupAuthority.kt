/*
 * Guards per-conversation device trust for a browser group, tied to one owner account and one
 * encryption server. Each public method runs inside database.forSocialIdentity(owner). It first
 * resolves the conversation context through ready, after checking the account server, and then
 * derives a pin for a device from the context's members and offers. accept stores trust records as
 * JSON social values, and read later re-verifies them with a CryptoStore opened from the same
 * context. The public pin, grant and continuity calls need such a record for each peer, while
 * batch and advanced share a stored cursor that sets which peers come first.
 */
package com.welrilio.messenger.network

import android.util.Base64
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.mlslab.CryptoStore
import org.json.JSONObject

/**
 * owner must appear among the context's members for bridge and grant to succeed, and server is
 * compared with the identity derived from each call's account server.
 */
internal class BrowserGroupAuthority(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String,
    private val ready: (String) -> JSONObject,
    private val crypto: (JSONObject) -> CryptoStore
) {
    private fun context(conversationId: String, accountServer: String): JSONObject {
        // The results of the uuid and server calls are discarded, so they matter only when they
        // reject input by throwing; the account server must then map to this authority's server
        // before ready loads the context.
        BrowserDeviceRoster.uuid(conversationId)
        BrowserDeviceRoster.server(accountServer)
        check(encryptionServerIdentity(accountServer, "com.welrilio.messenger.acceptance") == server) {
            "account_server_mismatch"
        }
        return ready(conversationId)
    }

    private fun pin(
        context: JSONObject,
        accountServer: String,
        deviceId: String
    ): BrowserContactTrust.Pin {
        val members = context.getJSONArray("members")
        for (index in 0 until members.length()) {
            val member = members.getJSONObject(index)
            if (member.getString("deviceId") == deviceId) {
                val key = context.getJSONObject("offers").getJSONObject(deviceId).getString("publicKey")
                val declaredPublicKey = Base64.decode(key, Base64.NO_WRAP)
                // Re-encoding must reproduce the offered text exactly, so only one Base64 spelling
                // of a key passes, and the key must be 32 bytes; either failure throws
                // IllegalStateException.
                check(Base64.encodeToString(declaredPublicKey, Base64.NO_WRAP) == key)
                check(declaredPublicKey.size == 32)
                // contactRevision takes the context generation and conversationKey takes the
                // re-encoded key, so a new generation or a changed offer yields a different pin
                // and therefore a different storage key.
                return BrowserContactTrust.Pin(
                    accountServer,
                    context.getString("conversationId"),
                    context.getString("contextId"),
                    context.getLong("generation"),
                    deviceId,
                    BrowserDeviceRoster.b64(declaredPublicKey)
                )
            }
        }
        // Reached when no member carries deviceId, including when members is empty.
        throw IllegalStateException("group_membership_required")
    }

    /**
     * Every pin field enters the key, with the server hashed, so a record stored under one
     * context, generation or offered key is not found after any of them changes.
     */
    private fun key(pin: BrowserContactTrust.Pin): String =
        "browser-group:${BrowserDeviceRoster.hash(pin.server.toByteArray(Charsets.UTF_8))}:" +
            "${pin.conversationId}:${pin.contextId}:${pin.contactRevision}:" +
            "${pin.accountId}:${pin.conversationKey}"

    private fun verifier(store: CryptoStore) = object : BrowserContactTrust.Verifier {
        override fun bridge(binding: ByteArray, pinnedKey: ByteArray, signature: ByteArray) {
            store.verifyAccountRootBridge(binding, pinnedKey, signature)
        }

        override fun roster(binding: ByteArray, pinnedRoot: ByteArray, signature: ByteArray) {
            store.verifyDeviceRoster(binding, pinnedRoot, signature)
        }
    }

    private fun read(context: JSONObject, pin: BrowserContactTrust.Pin): BrowserContactTrust {
        // A missing record throws rather than returning null; checkpoint tests for presence first
        // because there absence is an expected outcome.
        val serialized = database.socialValue(key(pin))
            ?: throw IllegalStateException("group_device_trust_missing")
        // use closes the store once BrowserContactTrust.read returns or throws.
        return crypto(context).use { store ->
            BrowserContactTrust.read(JSONObject(serialized), pin, verifier(store))
        }
    }

    fun bridge(
        conversationId: String,
        accountServer: String,
        controller: BrowserLinkController
    ): BrowserAccountBridge.Signed = database.forSocialIdentity(owner) {
        val context = context(conversationId, accountServer)
        val pin = pin(context, accountServer, owner)
        // The controller must have no pending change and belong to this owner and account server,
        // and its current head must describe the same account, so the bridge binds the owner's
        // current root key, generation and digest.
        check(controller.pending() == null && controller.owner == owner &&
            controller.server == accountServer)
        val current = checkNotNull(controller.current())
        check(
            current.body.accountId == owner &&
                current.body.server == accountServer
        )
        val proof = BrowserAccountBridge(
            accountServer,
            conversationId,
            pin.contextId,
            pin.contactRevision,
            owner,
            pin.conversationKey,
            current.body.rootKey,
            current.body.generation,
            current.body.digest
        )
        // Signing happens only while the store's public key equals the key offered for the owner
        // in the context; otherwise group_identity_changed is thrown and nothing is signed.
        crypto(context).use { store ->
            check(BrowserDeviceRoster.b64(store.publicKey()) == pin.conversationKey) {
                "group_identity_changed"
            }
            BrowserAccountBridge.Signed(
                proof,
                BrowserDeviceRoster.b64(store.signAccountRootBridge(proof.binding()))
            )
        }
    }

    fun checkpoint(
        conversationId: String,
        accountServer: String,
        deviceId: String
    ): Long? = database.forSocialIdentity(owner) {
        val context = context(conversationId, accountServer)
        val pin = pin(context, accountServer, deviceId)
        // Null means no trust was accepted for this device under the current pin; otherwise the
        // verified head's generation is returned, e.g. a head at generation 4 yields 4.
        if (database.socialValue(key(pin)) == null) return@forSocialIdentity null
        read(context, pin).head.body.generation
    }

    fun accept(
        conversationId: String,
        accountServer: String,
        deviceId: String,
        proof: BrowserAccountBridge.Signed,
        updates: List<BrowserDeviceRoster.Signed>,
        now: Long
    ) {
        database.forSocialIdentity(owner) {
            val context = context(conversationId, accountServer)
            val pin = pin(context, accountServer, deviceId)
            // The owner's own device cannot be accepted as a peer; a non-member has already been
            // rejected by the pin lookup above.
            check(deviceId != owner)
            crypto(context).use { store ->
                val existing = database.socialValue(key(pin))?.let { JSONObject(it) }
                // existing is null on first acceptance; the accepted trust is marked active at now
                // and written back under the same key.
                val trust = BrowserContactTrust.accept(existing, pin, proof, updates, verifier(store))
                trust.active(now)
                database.putSocialValue(key(pin), trust.json().toString())
            }
        }
    }

    /**
     * Members keep context order; the owner's entry uses ownHead because no trust record is stored
     * for the owner, and every other head comes from a verified record, so one missing or failing
     * peer aborts the whole pin.
     */
    fun pin(
        conversationId: String,
        accountServer: String,
        ownHead: BrowserDeviceRoster.Signed
    ): BrowserGroupGrant.Pin = database.forSocialIdentity(owner) {
        val context = context(conversationId, accountServer)
        check(ownHead.body.accountId == owner && ownHead.body.server == accountServer)
        val members = context.getJSONArray("members")
        val result = mutableListOf<BrowserGroupGrant.Member>()
        for (index in 0 until members.length()) {
            val member = members.getJSONObject(index)
            val deviceId = member.getString("deviceId")
            val pin = pin(context, accountServer, deviceId)
            result += BrowserGroupGrant.Member(
                deviceId,
                member.getLong("joinedPosition"),
                pin.conversationKey,
                if (deviceId == owner) ownHead else read(context, pin).head
            )
        }
        BrowserGroupGrant.Pin(
            conversationId,
            context.getString("contextId"),
            context.getLong("generation"),
            result
        )
    }

    fun grant(
        conversationId: String,
        accountServer: String,
        controller: BrowserLinkController,
        receiverId: String,
        sharedConfirmation: String,
        now: Long
    ): BrowserGroupGrant.Signed = database.forSocialIdentity(owner) {
        // Same controller checks as bridge; the controller's current head becomes the owner's
        // entry in the pin handed to groupGrant.
        check(controller.owner == owner && controller.server == accountServer &&
                controller.pending() == null)
        val current = checkNotNull(controller.current())
        controller.groupGrant(
            pin(conversationId, accountServer, current),
            receiverId,
            sharedConfirmation,
            now
        )
    }

    /**
     * The cursor is keyed by conversation only, not by context or generation, so it persists
     * across context changes.
     */
    private fun cursorKey(conversationId: String): String =
        "browser-group-exchange:$conversationId"

    fun continuity(descriptor: BrowserDeviceContext) {
        database.forSocialIdentity(owner) {
            val context = context(descriptor.conversationId, descriptor.server)
            // Only a version 3 descriptor whose context id and revision match the current context
            // passes.
            check(descriptor.version == 3 &&
                    context.getString("contextId") == descriptor.legacyContextId &&
                    context.getLong("generation") == descriptor.contactRevision) {
                "wrong_group_context"
            }
            val members = context.getJSONArray("members")
            for (index in 0 until members.length()) {
                val deviceId = members.getJSONObject(index).getString("deviceId")
                // The read result is discarded, so the method returns normally only if every peer
                // has a stored record that verifies.
                if (deviceId != owner) read(context, pin(context, descriptor.server, deviceId))
            }
        }
    }

    // Peers after the stored cursor come first, then the rest, at most 8 per batch.
    fun batch(conversationId: String, accountServer: String): List<String> =
        database.forSocialIdentity(owner) {
            val context = context(conversationId, accountServer)
            val members = context.getJSONArray("members")
            val peers = (0 until members.length())
                .map { members.getJSONObject(it).getString("deviceId") }
                .filter { it != owner }
                .sorted()
            // Example: sorted peers a, b, c, d with cursor b give c, d, a, b; with 10 peers only
            // the first 8 in that order are returned.
            val cursor = database.socialValue(cursorKey(conversationId)).orEmpty()
            (peers.filter { it > cursor } + peers.filter { it <= cursor })
                .take(8)
        }

    fun advanced(conversationId: String, accountServer: String, deviceId: String) {
        database.forSocialIdentity(owner) {
            // The pin call throws unless deviceId is a member with a valid offer, so only a member
            // id is stored as the cursor, and the next batch starts after it.
            pin(context(conversationId, accountServer), accountServer, deviceId)
            database.putSocialValue(cursorKey(conversationId), deviceId)
        }
    }
}
