/*
 * Moves messages between the database and nearby packets on behalf of one owner identity. It lists
 * sendable pending messages, builds outgoing packets, applies incoming ones and accepts receipts.
 * Every operation runs inside current, which goes through the account guard when one is given.
 * owned also scopes the work to the owner's social identity. In receive, only the database apply
 * is scoped to the owner, while decoding and building the receipt run outside that scope.
 */
package com.welrilio.messenger.nearby

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.socialConversation
import com.welrilio.messenger.network.DirectEncryption

class NearbyExchange(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val owner: String,
    private val account: NearbyAccountGuard? = null,
) {
    private fun <T> current(block: () -> T): T = if (account == null) block() else account.current(block)
    private fun <T> owned(block: () -> T): T = current { forSocialIdentity(database, owner, block) }
    fun pending(conversation: String, after: MessageDatabase.NearbyCursor? = null): MessageDatabase.NearbyPage =
        owned {
            // checkCurrent runs on the conversation's session crypto before any page is read.
            encryption.nearbySessionCrypto(conversation).checkCurrent()
            val page = database.nearbyPending(conversation, after, 32)
            val revision = socialConversation(database, conversation)?.sendRevision
            // Filtering happens after the 32-row page is fetched, so a page can hold fewer
            // messages than exist. The cursor and other page fields are kept from the unfiltered
            // page by copy.
            page.copy(messages = page.messages.filter {
                !it.localProtectionFailed && it.sendRevision == revision && encryption.nearbySupported(it)
            })
        }

    /**
     * Returns null instead of failing when the message is no longer pending or has been withdrawn.
     */
    fun preparePending(conversation: String, messageId: String): NearbyPacket? = owned {
        if (database.nearbyStillPending(messageId, conversation) &&
            !database.nearbyOutgoingWithdrawn(messageId, conversation)
        ) prepare(conversation, messageId) else null
    }

    fun prepare(conversation: String, messageId: String): NearbyPacket = owned {
        // A withdrawn message fails with IllegalStateException, and a missing one fails with
        // IllegalArgumentException from requireNotNull.
        check(!database.nearbyOutgoingWithdrawn(messageId, conversation))
        val message = requireNotNull(database.storedMessage(messageId, conversation))
        encryption.outgoingNearby(message).also {
            // The digest of the packet actually produced is recorded, so each new prepare call
            // records its own packet's digest.
            database.recordNearbyOutgoing(message, it.digest(), owner)
        }
    }

    fun receive(bytes: ByteArray, nowMillis: Long = System.currentTimeMillis()): Received = current {
        val packet = NearbyPacket.decode(bytes)
        val inserted = forSocialIdentity(database, owner) {
            database.applyNearbyMessage(
                packet.conversationId,
                encryption.incomingNearby(packet, nowMillis),
                packet.digest(),
                owner,
            )
        }
        // A receipt is returned even when inserted is false, so a repeated packet is still
        // acknowledged.
        Received(inserted, encryption.nearbyReceipt(packet))
    }

    fun acknowledge(original: NearbyPacket, receiptBytes: ByteArray) {
        owned {
            encryption.acceptNearbyReceipt(original, NearbyPacket.decode(receiptBytes))
        }
    }

    data class Received(val inserted: Boolean, val receipt: NearbyPacket)
}
