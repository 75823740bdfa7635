package com.welrilio.messenger.network

import com.welrilio.messenger.R
import com.welrilio.messenger.data.Message
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.mlslab.FreshOrdinaryFence
import com.welrilio.messenger.nearby.NearbyContent
import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.NearbyParcelCrypto
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal class DirectEncryption(
    private val database: MessageDatabase,
    private val server: String,
    private val owner: String
) {
    fun nearbyParcelCrypto(id: String): NearbyParcelCrypto {
        val expected = code(database.forSocialIdentity(owner) { nearbyContext(id) })
        fun current(): JSONObject = nearbyContext(id)
            .also { check(code(it) == expected) { "Relay protection changed" } }
        fun bound(context: JSONObject, raw: ByteArray, from: String, to: String): ByteArray {
            require(raw.size in 32..512)
            return bytes(JSONArray(listOf(
                "shumim-sealed-relay-v2",
                server.trimEnd(*charArrayOf()),
                id,
                context.getString("contextId"),
                context.getLong("contactRevision"),
                from,
                to,
                b64(raw)
            )).toString())
        }
        return object : NearbyParcelCrypto {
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

    internal fun incomingNearby(packet: NearbyPacket, receivedAtMillis: Long): RemoteMessage {
        check(packet.kind == NearbyPacket.Kind.MESSAGE && packet.recipient == owner && receivedAtMillis >= 0)
        val context = nearbyContext(packet.conversationId)
        check(packet.contextId == context.getString("contextId") && packet.sender == peer(context))
        val envelope = JSONObject().put("version", 1).put("contextId", packet.contextId).put(
            "ciphertext",
            packet.ciphertext
        )
        val message = RemoteMessage(
            id = 0,
            clientId = packet.messageId,
            sender = packet.sender,
            payloadJson = envelope.toString(),
            createdAt = receivedAtMillis,
            encryptionErrorCode = ""
        )
        return incomingValidated(
            packet.conversationId,
            message,
            requireOuterMutations = false
        ) { frame -> NearbyContent.accepts(frame, packet.messageId) }
    }

    private fun nearbyReceiptBinding(context: JSONObject, packet: NearbyPacket): ByteArray {
        check(packet.kind == NearbyPacket.Kind.MESSAGE && packet.contextId == context.getString("contextId"))
        check(setOf(packet.sender, packet.recipient) == setOf(owner, peer(context)))
        return bytes(JSONArray(listOf(
            "shumim-nearby-receipt-v1",
            server.trimEnd(*charArrayOf()),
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

    internal data class NearbyRoute(
        val chat: String,
        val context: String,
        val recipient: String,
        val protection: String
    )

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

    internal fun nearbySupported(message: Message): Boolean = NearbyContent.supported(message)

    private class EncryptionRecoveryRequired : IllegalStateException()
}
