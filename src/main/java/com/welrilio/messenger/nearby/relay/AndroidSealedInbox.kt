/*
 * Receives one sealed mailbox item for owner. It derives parcel keys under the item's route, and
 * SealedRelayEndpoint.receive opens the parcel and hands over the packet. The packet is then
 * validated and stored, and the endpoint's receipt is returned. Each key lookup and database write
 * goes through access.current with the item's route, so a changed route aborts the receive.
 * checkActive runs repeatedly, even after the receipt is built, so a deactivation at any step
 * surfaces as a failure.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.network.DirectEncryption

class AndroidSealedInbox(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val owner: String,
    private val account: NearbyAccountGuard,
    private val access: AndroidSealedAccess,
    private val trust: SealedRelayTrust,
    private val checkActive: () -> Unit = {}
) : SealedInternetInbox.Native {
    override fun receive(item: SealedMailbox.Item, now: Long): SealedRelayReceipt = account.current {
        checkActive()
        // The receive must not start inside an open write transaction.
        check(!database.writableDatabase.inTransaction())
        val keys = access.current(item.route) { encryption.nearbyParcelCrypto(item.route.chat) }
        SealedRelayEndpoint.receive(item.parcel, keys, trust, now) { packet ->
            check(packet.kind == NearbyPacket.Kind.MESSAGE && packet.recipient == owner &&
                packet.conversationId == item.route.chat && packet.contextId == item.route.context)
            access.current(item.route) {
                checkActive()
                val recorded = database.readableDatabase.rawQuery(
                    "SELECT 1 FROM nearby_packets WHERE message_id=?", arrayOf(packet.messageId)
                ).use { it.moveToFirst() }
                // A message id already present in nearby_packets is accepted only if the same
                // message and digest are still stored; otherwise this throws instead of re-adding
                // removed history.
                check(!recorded || database.hasNearbyMessage(packet.messageId, packet.conversationId, packet.digest())) {
                    "Previously received history no longer exists"
                }
                val message = encryption.incomingNearby(packet, now)
                database.applyNearbyMessage(packet.conversationId, message, packet.digest(), owner = owner)
            }
            checkActive()
            encryption.nearbyReceipt(packet).also { access.current(item.route) { checkActive() } }
        }.also { access.current(item.route) { checkActive() } }
    }
}
