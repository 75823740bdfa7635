/*
 * Relays direct messages through a third device, the courier, for contacts and, under signed
 * permits, for strangers, with optional chains of further helpers. A sender seals a packet into an
 * envelope and stores it in the spool as a SOURCE entry (prepare or prepareStranger). A courier
 * holds it as CARRY (accept, depositStranger or depositChain) and passes it to the recipient by
 * meeting (accept) or over the internet (receiveInternet). The signed receipt travels back through
 * transferred, receiptInternet or chain returning, and the sender finally acknowledges it. Local
 * cancellation is a "relay-cancelled:<messageId>" social value holding the conversation id,
 * checked before every send; every public method runs its body through current.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.MessageStatus
import com.welrilio.messenger.data.ReadReceipt
import com.welrilio.messenger.data.forSocialIdentity
import com.welrilio.messenger.data.putSocialValue
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.data.socialValue
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.nearby.NearbyAccountGuard
import com.welrilio.messenger.nearby.NearbyChanges
import com.welrilio.messenger.nearby.NearbyExchange
import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.NearbyRelayPanel
import com.welrilio.messenger.nearby.RelayEnvelope
import com.welrilio.messenger.nearby.RelayHop
import com.welrilio.messenger.nearby.RelayReply
import com.welrilio.messenger.network.DirectEncryption
import com.welrilio.messenger.stickers.Sticker
import java.security.PrivateKey

/**
 * owner is the local device id and is compared against envelope couriers, packet senders and
 * recipients throughout; the stranger and chain paths fail with requireNotNull when strangerTrust
 * is null.
 */
class RelayExchange(
    private val database: MessageDatabase,
    private val encryption: DirectEncryption,
    private val owner: String,
    private val spool: RelaySpool,
    private val account: NearbyAccountGuard? = null,
    private val strangerTrust: StrangerRelayTrust? = null
) {
    /**
     * Without an account guard the block runs directly, otherwise through account.current; nested
     * calls such as receiptChainInternet into receiptInternet pass through it again.
     */
    private fun <T> current(block: () -> T): T = if (account == null) block() else account.current(block)

    /**
     * Shares this exchange's database, encryption, owner and guard, and handles the inner packet:
     * preparing, receiving and acknowledging it.
     */
    private val direct = NearbyExchange(database, encryption, owner, account)

    /**
     * Maps a peer device id to the conversation id of its single active, accepted contact; it
     * throws when the stored identity is not owner, the peer is owner, there is no snapshot, or
     * zero or several contacts match. Many callers discard the result and use the call only as a
     * contact gate.
     */
    private fun contact(peer: String): String {
        check(socialValue(database, "identity") == owner && peer != owner)
        val participant = requireNotNull(socialSnapshot(database)).contacts.single {
            it.participant.deviceId == peer &&
                it.participant.active && it.status == "accepted"
        }
        val chat = requireNotNull(participant.conversationId)
        encryption.nearbyRelayCrypto(chat).checkCurrent()
        return chat
    }

    /**
     * The proof is a seal over the binding of the reply as it stood with EMPTY_PROOF, made with
     * the crypto of the peer's conversation and tied to the request by its digest; transferred
     * checks it on the other side.
     */
    private fun reply(peer: String, request: RelayEnvelope, kind: RelayReply.Kind, answer: RelayEnvelope? = null): ByteArray {
        val unsigned = RelayReply(kind, request.digest(), answer, RelayEnvelope.EMPTY_PROOF)
        return unsigned.copy(
            proof = encryption.nearbyRelayCrypto(contact(peer)).seal(unsigned.binding())
        ).encode()
    }

    /**
     * Recipient side of an internet delivery: a MESSAGE for owner whose courier is a contact or
     * carries a verified stranger authorization, and whose sender is a contact. The relay proof is
     * verified before direct.receive runs, and the returned envelope keeps the parcel's courier
     * and times but carries the receipt packet, resealed with the conversation crypto.
     */
    fun receiveInternet(parcel: RelayEnvelope, authorization: StrangerRelayAuthorization? = null): RelayEnvelope = current {
        val packet = parcel.packet
        check(packet.kind == NearbyPacket.Kind.MESSAGE && packet.recipient == owner)
        // The time check on the parcel runs before any contact or crypto work.
        parcel.current(spool.time().wall)
        if (authorization == null) contact(parcel.courier) else {
            val gate = requireNotNull(strangerTrust)
            gate.verify(parcel, authorization, spool.time().wall)
        }
        // The sender must be a contact on both the contact and the stranger route.
        contact(packet.sender)
        val crypto = encryption.nearbyRelayCrypto(packet.conversationId)
        crypto.verify(parcel.binding(), parcel.proof)
        // The proof is cleared before sealing, so the new seal covers the receipt envelope itself
        // and not the incoming proof.
        val response = parcel.copy(
            packet = direct.receive(packet.encode()).receipt,
            proof = RelayEnvelope.EMPTY_PROOF
        ).let { it.copy(proof = crypto.seal(it.binding())) }
        response
    }

    /**
     * Handles a receipt for a relayed original in one of two roles. As sender, it verifies the
     * receipt proof and acknowledges the packet. As courier, a CARRY entry with the same envelope
     * and authorization moves to returning with the receipt. Any other owner fails the check.
     */
    fun receiptInternet(
        original: RelayEnvelope,
        receipt: RelayEnvelope,
        authorization: StrangerRelayAuthorization? = null
    ) = current {
        original.current(spool.time().wall)
        // The receipt must pair with this original; a receipt for another parcel fails before
        // either branch runs.
        check(original.matchesReceipt(receipt))
        if (authorization != null) {
            val gate = requireNotNull(strangerTrust)
            gate.verify(original, authorization, spool.time().wall)
        }
        val packet = original.packet
        if (owner == packet.sender) {
            if (authorization == null) contact(original.courier)
            contact(packet.recipient)
            encryption.nearbyRelayCrypto(packet.conversationId)
                .verify(receipt.binding(), receipt.proof)
            direct.acknowledge(packet, receipt.packet.encode())
        } else {
            check(owner == original.courier) { "Not a relay receipt participant" }
            // On the stranger route the courier need not know either party, so the contact checks
            // are skipped.
            if (authorization == null) {
                contact(packet.sender)
                contact(packet.recipient)
            }
            // An unknown digest returns without error, so a repeated or late receipt after
            // retirement is a no-op.
            val stored = spool.get(original.digest()) ?: return@current
            // Entries in other roles, such as one already RETURN, are left as they are, which
            // makes a second receipt harmless.
            if (stored.role == RelaySpool.Role.CARRY) {
                check(stored.envelope == original && stored.authorization == authorization)
                spool.returning(stored.id, receipt)
                NearbyChanges.queued()
            }
        }
    }

    /**
     * Builds the list to send over the internet, revalidating each spool entry: contact entries
     * through outgoing, chain entries through chainOutgoing, and plain stranger entries only when
     * this device holds them as CARRY. Any entry whose check throws is retired and dropped.
     * Stranger entries yield null without retirement when strangerTrust is null.
     */
    fun internetPending(): List<RelaySpool.Entry> = current {
        // The flag tells the spool whether stranger entries can be handled at all.
        spool.internetPending(strangerTrust != null).mapNotNull { entry ->
            try {
                if (entry.authorization == null) {
                    // The packet recipient is passed as the peer, which is what outgoing's CARRY
                    // and RETURN branch checks against. A contact failure there throws past
                    // outgoing's own runCatching into the catch below.
                    outgoing(entry.envelope.packet.recipient, entry.id)
                } else {
                    val gate = strangerTrust
                    if (gate == null) null else if (entry.chain != null) chainOutgoing(entry.id) else {
                        check(spool.strangersEnabled() &&
                            entry.envelope.courier == owner && entry.role == RelaySpool.Role.CARRY)
                        gate.verify(entry.envelope, entry.authorization, spool.time().wall)
                        entry
                    }
                }
            } catch (_: Exception) {
                // Entries that fail validation are retired.
                spool.retire(entry.id)
                null
            }
        }
    }

    /**
     * SOURCE entries whose message was withdrawn or marked cancelled get a cancellation request
     * first, so the returned list already includes them. The marker counts only when its value
     * equals the packet's conversation id, so the same message id in another chat does not match.
     */
    fun internetCancellations(): List<RelaySpool.Cancellation> = current {
        spool.snapshot().own.forEach { entry ->
            val packet = entry.envelope.packet
            if (entry.role == RelaySpool.Role.SOURCE &&
                (database.nearbyOutgoingWithdrawn(packet.messageId, packet.conversationId) ||
                    socialValue(database, "relay-cancelled:${packet.messageId}") == packet.conversationId)
            ) {
                spool.requestCancellation(entry.id)
            }
        }
        spool.internetCancellations()
    }

    /**
     * Recipient end of a helper chain. The chain is verified against the deposit and the identity
     * snapshot must belong to owner before any receiving happens. Inside withKey, the key
     * generation must equal the snapshot's public key. receiveInternet then runs with its own
     * stranger checks, and the delivery is signed with that private key and returned with the
     * request route.
     */
    fun receiveChainInternet(
        original: RelayEnvelope,
        authorization: StrangerRelayAuthorization,
        chain: StrangerRelayChain,
        identity: String,
        keys: StrangerRelayKeys
    ): StrangerChainReceipt = current {
        val gate = requireNotNull(strangerTrust)
        val now = spool.time().wall
        StrangerRelayWire.Deposit(original, authorization).let {
            chain.verify(it, gate, now)
            val request = StrangerChainInternet.request(it, chain)
            val snapshot = gate.identity(identity, now)
            check(snapshot.owner == owner)
            keys.withKey { generation, privateKey ->
                check(generation == snapshot.publicKey)
                val receipt = receiveInternet(original, authorization)
                StrangerChainReceipt(
                    request.route,
                    StrangerEndpointWire.signDelivered(request, gate, identity, privateKey, receipt, now)
                )
            }
        }
    }

    /**
     * The proof is verified against the deposit and chain first. The sender then passes the
     * delivered receipt to receiptInternet, while a chain holder updates its CARRY or RETURN entry
     * through chainReturning, which must report true.
     */
    fun receiptChainInternet(
        original: RelayEnvelope,
        authorization: StrangerRelayAuthorization,
        chain: StrangerRelayChain,
        proof: StrangerChainReceipt
    ) = current {
        val gate = requireNotNull(strangerTrust)
        StrangerChainInternet.verify(
            proof,
            StrangerRelayWire.Deposit(original, authorization),
            chain,
            gate,
            spool.time().wall
        )
        if (owner == original.packet.sender) {
            receiptInternet(original, proof.delivered.receipt, authorization)
        } else {
            check(chain.holder(original) == owner)
            // With strangers disabled, the holder accepts the verified proof but changes nothing.
            if (!spool.strangersEnabled()) return@current
            val stored = spool.get(original.digest()) ?: return@current
            if (stored.role in setOf(RelaySpool.Role.CARRY, RelaySpool.Role.RETURN)) {
                // RETURN entries keep the deposited parcel in original and the receipt in
                // envelope, so the parcel is compared through original when present.
                val knownOriginal = stored.original ?: stored.envelope
                check(knownOriginal == original &&
                    stored.authorization == authorization && stored.chain == chain)
                check(spool.chainReturning(stored, proof))
                NearbyChanges.queued()
            }
        }
    }

    /**
     * The hop is verified with the peer's conversation crypto and the given session and route. The
     * inner envelope is then re-encoded and passed to cancel or accept, which decode it again and
     * repeat the contact check.
     */
    fun acceptHop(peer: String, session: String, from: String, to: String, bytes: ByteArray): ByteArray = current {
        val hop = RelayHop.decode(bytes)
        val envelope = hop.verify(
            encryption.nearbyRelayCrypto(contact(peer)),
            session,
            from,
            to
        )
        if (hop.cancel) cancel(peer, envelope.encode()) else accept(peer, envelope.encode())
    }
    /**
     * messages are the ids under courier custody. recheckAfterMillis is the shortest remaining
     * lifetime of those entries, at least 1, or null when there are none.
     */
    data class Custody(val messages: Set<String>, val recheckAfterMillis: Long?)

    /**
     * Creates or reuses the contact SOURCE entry for one message and courier. An existing entry is
     * reused only if it has no authorization, is SOURCE, holds the same packet and passes the time
     * check. Otherwise a new envelope, valid from now, is sealed with the chat crypto and stored
     * under its digest.
     */
    fun prepare(chat: String, message: String, courier: String): RelaySpool.Entry = current {
        check(spool.enabled()); contact(courier)
        check(socialValue(database, "relay-cancelled:$message") != chat) { "Relay cancelled locally" }
        val packet = checkNotNull(direct.preparePending(chat, message)) { "Message no longer pending" }
        /**
         * A courier that is itself the recipient could not act as a third party, so it is refused.
         */
        check(packet.recipient != courier)
        val existing = spool.source(message, courier)
        if (existing != null) {
            check(existing.authorization == null &&
                existing.role == RelaySpool.Role.SOURCE &&
                existing.envelope.packet == packet)
            existing.envelope.current(spool.time().wall)
            return@current existing
        }
        val now = spool.time().wall
        /**
         * DEFAULT_LIFETIME is six hours. addExact throws on overflow instead of wrapping to an expiry
         * in the past.
         */
        val probe = RelayEnvelope(packet, courier, now, Math.addExact(now, RelayEnvelope.DEFAULT_LIFETIME), RelayEnvelope.EMPTY_PROOF)
        val envelope = probe.copy(proof = encryption.nearbyRelayCrypto(chat).seal(probe.binding()))
        /**
         * The fourth argument is the device the entry goes to next, here the courier; accept
         * passes the recipient for CARRY. The last argument is the source key that spool.source
         * looks up.
         */
        spool.put(envelope.digest(), RelaySpool.Role.SOURCE, envelope, courier, owner, "source:$message:$courier")
    }

    /**
     * Sender side for a stranger courier under a permit. The permit must name owner and this chat,
     * and the pending packet must match its recipient and context. An existing SOURCE entry is
     * reused only under the same permit and helper limit and only if it still verifies. Otherwise
     * the envelope is sealed, authorized with signingKey and, when maxHelpers is given, wrapped in
     * a chain authorization.
     */
    fun prepareStranger(
        chat: String,
        message: String,
        courier: String,
        permit: String,
        signingKey: PrivateKey,
        maxHelpers: Int? = null
    ): RelaySpool.Entry = current {
        check(spool.strangersEnabled() && socialValue(database, "identity") == owner)
        check(socialValue(database, "relay-cancelled:$message") != chat)
        val gate = requireNotNull(strangerTrust)
        val now = spool.time().wall
        val parsed = gate.permit(permit, now)
        check(parsed.sender == owner && parsed.chat == chat)
        val packet = checkNotNull(direct.preparePending(chat, message)) { "Message no longer pending" }
        check(packet.recipient == parsed.recipient && packet.contextId == parsed.context)
        spool.source(message, courier)?.let {
            check(it.role == RelaySpool.Role.SOURCE && it.envelope.packet == packet)
            check(it.authorization?.permit == permit) { "Parcel belongs to a different carriage permit" }
            // With no chain, it.chain?.maxHelpers is null, so a null maxHelpers matches only a
            // chainless entry.
            check(it.chain?.maxHelpers == maxHelpers) { "Parcel delegation policy already fixed" }
            gate.verify(it.envelope, requireNotNull(it.authorization), now)
            return@current it
        }
        // The window is clamped into the permit: with now 1000, a permit issued at 1500 and
        // expiring at 5000, and a lifetime long enough, the envelope runs from 1500 to 5000.
        val probe = RelayEnvelope(
            packet,
            courier,
            maxOf(now, parsed.issued),
            minOf(Math.addExact(now, RelayEnvelope.DEFAULT_LIFETIME), parsed.expires),
            RelayEnvelope.EMPTY_PROOF
        )
        val envelope = probe.copy(proof = encryption.nearbyRelayCrypto(chat).seal(probe.binding()))
        val authorization = gate.authorize(envelope, permit, signingKey, now)
        val chain = maxHelpers?.let {
            val deposit = StrangerRelayWire.Deposit(envelope, authorization)
            // The deposit is checked with requireFits before the chain is authorized.
            StrangerChainWire.requireFits(deposit)
            StrangerRelayChain.authorize(deposit, gate, signingKey, now, it)
        }
        spool.putStranger(RelaySpool.Role.SOURCE, envelope, authorization, chain)
    }

    /**
     * Courier side of a stranger deposit: owner must be the parcel's courier and the authorization
     * must verify. A repeat deposit returns the existing CARRY or RETURN entry when its
     * authorization and parcel match, comparing the parcel through original for RETURN entries.
     */
    fun depositStranger(parcel: RelayEnvelope, authorization: StrangerRelayAuthorization): RelaySpool.Entry = current {
        check(spool.strangersEnabled() && socialValue(database, "identity") == owner &&
            parcel.courier == owner)
        val gate = requireNotNull(strangerTrust)
        gate.verify(parcel, authorization, spool.time().wall)
        spool.get(parcel.digest())?.let {
            check(it.role in setOf(RelaySpool.Role.CARRY, RelaySpool.Role.RETURN) &&
                it.authorization == authorization &&
                (it.original ?: it.envelope) == parcel)
            return@current it
        }
        spool.putStranger(RelaySpool.Role.CARRY, parcel, authorization)
    }

    /**
     * Revalidates a chainless stranger SOURCE entry before sending. It returns null when strangers
     * are disabled, the entry is missing or has another shape, the message was cancelled or
     * withdrawn (a cancellation is requested then), or the message is no longer pending. Identity,
     * verification, contact and packet mismatches throw instead.
     */
    fun strangerOutgoing(id: String): RelaySpool.Entry? = current {
        check(socialValue(database, "identity") == owner)
        if (!spool.strangersEnabled()) return@current null
        val entry = spool.get(id) ?: return@current null
        if (entry.role != RelaySpool.Role.SOURCE || entry.authorization == null || entry.chain != null) {
            return@current null
        }
        val packet = entry.envelope.packet
        check(packet.sender == owner)
        requireNotNull(strangerTrust).verify(entry.envelope, entry.authorization, spool.time().wall)
        if (socialValue(database, "relay-cancelled:${packet.messageId}") == packet.conversationId ||
            database.nearbyOutgoingWithdrawn(packet.messageId, packet.conversationId)
        ) {
            spool.requestCancellation(id)
            return@current null
        }
        contact(packet.recipient)
        // Rebuilding the packet must give the one that was sealed, so a message that changed since
        // sealing is not sent.
        check(direct.prepare(packet.conversationId, packet.messageId) == packet)
        if (!database.nearbyStillPending(packet.messageId, packet.conversationId)) return@current null
        entry
    }

    /**
     * The fresh entry must still carry the caller's envelope and authorization, so an attempt is
     * never recorded against a stale selection.
     */
    fun strangerAttempt(selected: RelaySpool.Entry): Boolean = current {
        val outgoing = strangerOutgoing(selected.id) ?: return@current false
        if (outgoing.envelope != selected.envelope ||
            outgoing.authorization != selected.authorization
        ) {
            return@current false
        }
        spool.strangerAttempt(outgoing)
    }

    /**
     * Uses the same stale-selection guard as strangerAttempt, but records custody instead of an
     * attempt.
     */
    fun strangerStored(selected: RelaySpool.Entry): Boolean = current {
        val outgoing = strangerOutgoing(selected.id) ?: return@current false
        if (outgoing.envelope != selected.envelope ||
            outgoing.authorization != selected.authorization
        ) {
            return@current false
        }
        spool.strangerCustody(outgoing)
    }

    /**
     * Revalidates a stranger entry this device holds as CARRY or RETURN. The holder is the chain's
     * holder when there is a chain, otherwise the envelope courier, and it must be owner. The id
     * must equal the original's digest, and a RETURN entry's envelope must be the matching
     * receipt.
     */
    fun strangerCarried(id: String, role: RelaySpool.Role): RelaySpool.Entry? = current {
        check(role in setOf(RelaySpool.Role.CARRY, RelaySpool.Role.RETURN))
        check(socialValue(database, "identity") == owner)
        if (!spool.strangersEnabled()) return@current null
        val entry = spool.get(id) ?: return@current null
        if (entry.role != role || entry.authorization == null) return@current null
        val original = entry.original ?: entry.envelope
        val holder = entry.chain?.holder(original) ?: original.courier
        check(holder == owner && original.digest() == id)
        requireNotNull(strangerTrust).verify(original, entry.authorization, spool.time().wall)
        entry.chain?.verify(StrangerRelayWire.Deposit(
            original, entry.authorization
        ), requireNotNull(strangerTrust), spool.time().wall)
        if (role == RelaySpool.Role.RETURN) check(original.matchesReceipt(entry.envelope))
        entry
    }

    /**
     * Entry equality covers every field, so any change since selection yields false.
     */
    fun strangerCourierAttempt(selected: RelaySpool.Entry): Boolean = current {
        if (strangerCarried(selected.id, selected.role) != selected) return@current false
        spool.strangerCourierAttempt(selected)
    }

    /**
     * After delivering a carried parcel: a chain parcel needs a chain receipt for exactly this
     * receipt, verified and stored through chainReturning. A plain parcel goes through
     * receiptInternet as courier and counts as forwarded only when the entry is now RETURN, so a
     * vanished entry yields false.
     */
    fun strangerForwarded(
        selected: RelaySpool.Entry,
        receipt: RelayEnvelope,
        chainReceipt: StrangerChainReceipt? = null
    ): Boolean = current {
        if (strangerCarried(selected.id, RelaySpool.Role.CARRY) != selected) return@current false
        if (selected.chain != null) {
            val proof = requireNotNull(chainReceipt)
            check(proof.delivered.receipt == receipt)
            proof.verify(
                StrangerRelayWire.Deposit(
                    selected.envelope, requireNotNull(selected.authorization)
                ), requireNotNull(strangerTrust), spool.time().wall
            )
            return@current spool.chainReturning(selected, proof)
        }
        receiptInternet(selected.envelope, receipt, requireNotNull(selected.authorization))
        spool.get(selected.id)?.role == RelaySpool.Role.RETURN
    }

    /**
     * Retires the RETURN entry once its receipt was handed back, and only if it revalidates
     * unchanged.
     */
    fun strangerReceiptAccepted(selected: RelaySpool.Entry): Boolean = current {
        if (strangerCarried(selected.id, RelaySpool.Role.RETURN) != selected) return@current false
        spool.retire(selected.id); true
    }

    /**
     * Validates a receipt for the sender's own stranger SOURCE entry and returns the entry. Unlike
     * strangerOutgoing it throws, rather than returning null, on a missing, cancelled or withdrawn
     * entry.
     */
    fun strangerReceiptSource(id: String, receipt: RelayEnvelope): RelaySpool.Entry = current {
        check(socialValue(database, "identity") == owner)
        val entry = requireNotNull(spool.get(id))
        check(entry.role == RelaySpool.Role.SOURCE &&
            entry.authorization != null && entry.envelope.digest() == id)
        val packet = entry.envelope.packet
        check(packet.sender == owner)
        check(entry.envelope.matchesReceipt(receipt))
        requireNotNull(strangerTrust).verify(entry.envelope, entry.authorization, spool.time().wall)
        check(socialValue(database, "relay-cancelled:${packet.messageId}") != packet.conversationId &&
            !database.nearbyOutgoingWithdrawn(packet.messageId, packet.conversationId))
        contact(packet.recipient)
        check(direct.prepare(packet.conversationId, packet.messageId) == packet)
        entry
    }

    /**
     * Revalidates a chain entry in SOURCE, CARRY, HANDOFF or RETURN. A SOURCE entry must be
     * owner's with no hops yet and a still-current packet, and a cancelled one turns into a
     * cancellation request. Any other role requires owner to be the chain's holder. HANDOFF needs
     * a delegation, and RETURN needs a verified chain receipt for its envelope.
     */
    fun chainOutgoing(id: String): RelaySpool.Entry? = current {
        check(socialValue(database, "identity") == owner)
        if (!spool.strangersEnabled()) return@current null
        val entry = spool.get(id) ?: return@current null
        entry.chain ?: return@current null
        if (entry.role !in setOf(
                RelaySpool.Role.SOURCE, RelaySpool.Role.CARRY,
                RelaySpool.Role.HANDOFF, RelaySpool.Role.RETURN
            )
        ) return@current null
        val original = entry.original ?: entry.envelope
        check(original.digest() == id)
        val deposit = StrangerRelayWire.Deposit(original, requireNotNull(entry.authorization))
        val gate = requireNotNull(strangerTrust)
        entry.chain.verify(deposit, gate, spool.time().wall)
        if (entry.role == RelaySpool.Role.SOURCE) {
            check(original.packet.sender == owner && entry.chain.hops.isEmpty())
            val packet = original.packet
            if (database.nearbyOutgoingWithdrawn(packet.messageId, packet.conversationId) ||
                socialValue(database, "relay-cancelled:${packet.messageId}") == packet.conversationId
            ) {
                spool.requestCancellation(id)
                return@current null
            }
            contact(packet.recipient)
            check(direct.prepare(packet.conversationId, packet.messageId) == packet)
        } else {
            check(entry.chain.holder(original) == owner)
        }
        // A delegation must extend the current chain by exactly one hop under the same limit and
        // signature: a chain with 2 hops needs a delegation with 3 hops whose first 2 are the
        // same.
        entry.delegation?.let {
            check(it.maxHelpers == entry.chain.maxHelpers && it.signature == entry.chain.signature &&
                it.hops.size == entry.chain.hops.size + 1 &&
                it.hops.dropLast(1) == entry.chain.hops)
            it.verify(deposit, gate, spool.time().wall)
        }
        if (entry.role == RelaySpool.Role.HANDOFF) check(entry.delegation != null)
        if (entry.role == RelaySpool.Role.RETURN) {
            val proof = requireNotNull(entry.chainReceipt)
            check(proof.delivered.receipt == entry.envelope)
            proof.verify(deposit, gate, spool.time().wall)
        }
        entry
    }

    /**
     * Accepts a chain deposit for which owner is the current holder. A repeat with the same
     * parcel, authorization and chain returns the existing CARRY, HANDOFF or RETURN entry;
     * otherwise a new CARRY entry is stored.
     */
    fun depositChain(deposit: StrangerRelayWire.Deposit, chain: StrangerRelayChain): RelaySpool.Entry = current {
        check(socialValue(database, "identity") == owner && spool.strangersEnabled())
        val gate = requireNotNull(strangerTrust)
        chain.verify(deposit, gate, spool.time().wall)
        StrangerChainWire.requireFits(deposit)
        check(chain.holder(deposit.envelope) == owner)
        spool.get(deposit.envelope.digest())?.let {
            check(it.role in setOf(
                RelaySpool.Role.CARRY, RelaySpool.Role.HANDOFF, RelaySpool.Role.RETURN
            ) && (it.original ?: it.envelope) == deposit.envelope &&
                it.authorization == deposit.authorization && it.chain == chain)
            return@current it
        }
        spool.putStranger(
            RelaySpool.Role.CARRY,
            deposit.envelope,
            deposit.authorization,
            chain
        )
    }

    /**
     * Takes a chain receipt from the next device. At the source, the sender must be the envelope's
     * courier, and the receipt is validated, then acknowledged through receiptInternet, where the
     * non-null authorization skips the courier contact check. A helper requires the sender to be
     * its delegation's holder and stores the receipt through chainReturning.
     */
    fun receiveChainReceipt(id: String, from: String, proof: StrangerChainReceipt): Boolean = current {
        val entry = chainOutgoing(id) ?: return@current false
        val original = entry.original ?: entry.envelope
        val deposit = StrangerRelayWire.Deposit(original, requireNotNull(entry.authorization))
        requireNotNull(strangerTrust).let { proof.verify(deposit, it, spool.time().wall) }
        if (entry.role == RelaySpool.Role.SOURCE) {
            check(from == original.courier)
            strangerReceiptSource(id, proof.delivered.receipt)
            receiptInternet(original, proof.delivered.receipt, entry.authorization)
            return@current true
        }
        check(entry.role in setOf(RelaySpool.Role.HANDOFF, RelaySpool.Role.RETURN) &&
            entry.delegation?.holder(original) == from)
        spool.chainReturning(entry, proof)
    }

    /**
     * Retires only a RETURN entry that revalidates unchanged through chainOutgoing.
     */
    fun chainReceiptAccepted(selected: RelaySpool.Entry): Boolean = current {
        if (selected.role != RelaySpool.Role.RETURN || chainOutgoing(selected.id) != selected) return@current false
        spool.retire(selected.id); true
    }

    /**
     * Entries for a met contact, revalidated one by one, so failing ones are retired, and sorted
     * so the earliest expiry goes first.
     */
    fun pending(peer: String): List<RelaySpool.Entry> = current {
        contact(peer)
        spool.pending(peer).mapNotNull { outgoing(peer, it.id) }
            .sortedBy { it.envelope.expiresAt }
    }

    /**
     * Records the attempt only when the revalidated entry still has the selected role and
     * envelope.
     */
    fun recordAttempt(peer: String, selected: RelaySpool.Entry): Boolean = current {
        val outgoing = outgoing(peer, selected.id) ?: return@current false
        if (outgoing.role != selected.role || outgoing.envelope != selected.envelope) return@current false
        spool.recordAttempt(peer, outgoing)
    }

    /**
     * Revalidates a contact (unauthorized) entry for a peer. Any failure inside runCatching
     * retires the entry and returns null, while a failed contact check throws to the caller.
     * RESPONSE, CANCELLED and other roles give null without retirement.
     */
    fun outgoing(peer: String, id: String): RelaySpool.Entry? = current {
        contact(peer); if (!spool.enabled()) return@current null
        val entry = spool.get(id) ?: return@current null
        if (entry.authorization != null) return@current null
        runCatching {
            val packet = entry.envelope.packet
            entry.envelope.current(spool.time().wall)
            when (entry.role) {
                RelaySpool.Role.SOURCE -> {
                    check(entry.envelope.courier == peer && packet.sender == owner)
                    if (socialValue(database, "relay-cancelled:${packet.messageId}") == packet.conversationId ||
                        database.nearbyOutgoingWithdrawn(packet.messageId, packet.conversationId)
                    ) {
                        // A cancelled or withdrawn source is replaced by the entry
                        // requestCancellation returns, which is sent in its place.
                        return@runCatching spool.requestCancellation(id)
                    }
                    check(direct.prepare(packet.conversationId, packet.messageId) == packet)
                    if (!database.nearbyStillPending(packet.messageId, packet.conversationId)) return@runCatching null
                }
                RelaySpool.Role.CARRY, RelaySpool.Role.RETURN -> {
                    check(entry.envelope.courier == owner && packet.recipient == peer)
                    contact(packet.sender)
                }
                RelaySpool.Role.CANCEL -> {
                    check(entry.envelope.courier == peer && packet.sender == owner)
                }
                else -> return@runCatching null
            }
            entry
        }.getOrElse { spool.retire(id); null }
    }

    /**
     * Courier side of a sender's cancellation: the courier must be owner and the sender must be
     * the peer. The signed reply is CANCELLED when cancelDeposit succeeds and DECLINED for any
     * failure.
     */
    fun cancel(peer: String, bytes: ByteArray): ByteArray = current {
        contact(peer)
        val entry = RelayEnvelope.decode(bytes)
        entry.packet.let {
            check(entry.courier == owner && it.sender == peer &&
                it.kind == NearbyPacket.Kind.MESSAGE)
        }
        reply(peer, entry, if (runCatching { spool.cancelDeposit(entry) }.isSuccess) {
            RelayReply.Kind.CANCELLED
        } else RelayReply.Kind.DECLINED)
    }
    /**
     * On meeting a contact courier, queues at most 32 messages while fetching at most 16 pages,
     * skipping groups and the courier's own conversation. With two conversations of 20 pending
     * messages each on one page, 20 and then 12 are queued. Messages marked cancelled cost
     * nothing, while failed prepare calls still use up the budget.
     */
    fun queueFor(courier: String) = current {
        if (!spool.enabled()) return@current
        contact(courier)
        var remainingMessages = 32
        var remainingScans = 16
        for (conversation in socialSnapshot(database)?.conversations.orEmpty()) {
            if (remainingMessages == 0 || remainingScans == 0) break
            if (conversation.isGroup || conversation.peer?.deviceId == courier) continue
            var cursor: MessageDatabase.NearbyCursor? = null
            do {
                remainingScans--
                val page = runCatching { direct.pending(conversation.conversationId, cursor) }
                    .getOrNull() ?: break
                for (message in page.messages) {
                    if (socialValue(
                            database,
                            "relay-cancelled:${message.clientId}"
                        ) == conversation.conversationId
                    ) continue
                    if (remainingMessages == 0) break
                    remainingMessages--
                    runCatching { prepare(conversation.conversationId, message.clientId, courier) }
                }
                cursor = page.next
            } while (cursor != null && remainingMessages > 0 && remainingScans > 0)
        }
    }

    /**
     * Handles an envelope from a met contact along three routes. As courier, it stores a CARRY
     * entry or confirms an existing one and replies STORED. As recipient, it receives the message
     * and answers RECEIPT with a resealed receipt kept as RESPONSE. For a receipt addressed to
     * owner, it acknowledges the source, marks custody and replies FINISHED.
     */
    fun accept(peer: String, bytes: ByteArray): ByteArray = current {
        contact(peer); val entry = RelayEnvelope.decode(bytes)
        if (!spool.enabled()) return@current reply(peer, entry, RelayReply.Kind.DECLINED)
        entry.current(spool.time().wall)
        val packet = entry.packet
        if (entry.courier == owner && packet.kind == NearbyPacket.Kind.MESSAGE && packet.sender == peer) {
            // An unknown recipient gets a signed DECLINED rather than an exception.
            runCatching { contact(packet.recipient) }.getOrElse {
                return@current reply(peer, entry, RelayReply.Kind.DECLINED)
            }
            val existing = spool.get(entry.digest())
            if (existing == null) {
                runCatching { spool.put(entry.digest(), RelaySpool.Role.CARRY, entry, packet.recipient, packet.sender) }
                    .getOrElse { return@current reply(peer, entry, RelayReply.Kind.DECLINED) }
            } else check(existing.role in setOf(RelaySpool.Role.CARRY, RelaySpool.Role.RETURN))
            return@current reply(peer, entry, RelayReply.Kind.STORED)
        }
        if (entry.courier == peer && packet.recipient == owner &&
            packet.kind == NearbyPacket.Kind.MESSAGE
        ) {
            contact(packet.sender)
            val crypto = encryption.nearbyRelayCrypto(packet.conversationId)
            crypto.verify(entry.binding(), entry.proof)
            val receipt = entry.copy(
                packet = direct.receive(packet.encode()).receipt,
                proof = RelayEnvelope.EMPTY_PROOF
            ).let { it.copy(proof = crypto.seal(it.binding())) }
            val response = spool.put(
                entry.digest(), RelaySpool.Role.RESPONSE, receipt, peer, packet.sender
            ).envelope
            return@current reply(peer, entry, RelayReply.Kind.RECEIPT, response)
        }
        // Anything not matching the first two routes must be a receipt delivered to owner by the
        // courier, or it fails here.
        check(entry.courier == peer && packet.recipient == owner &&
            packet.kind == NearbyPacket.Kind.RECEIPT) { "Invalid relay route" }
        contact(packet.sender)
        val source = requireNotNull(spool.receiptSource(entry)) { "Unknown relayed message" }
        encryption.nearbyRelayCrypto(packet.conversationId).verify(entry.binding(), entry.proof)
        direct.acknowledge(source.envelope.packet, packet.encode())
        spool.custody(source.id); reply(peer, entry, RelayReply.Kind.FINISHED)
    }

    /**
     * Applies a peer's signed reply to the entry that was sent. A missing entry gives DECLINED,
     * and a DECLINED reply changes nothing. Only these pairings are accepted: SOURCE, CANCEL or
     * CANCELLED with STORED; CANCEL or CANCELLED with CANCELLED; CARRY with RECEIPT from the
     * recipient; RETURN with FINISHED from the recipient. Any other pairing throws.
     */
    internal fun transferred(peer: String, id: String, responseBytes: ByteArray): RelayReply.Kind = current {
        val crypto = encryption.nearbyRelayCrypto(contact(peer)); val entry = spool.get(id)
            ?: return@current RelayReply.Kind.DECLINED
        // The reply must name this entry's envelope digest; for RETURN that is the receipt
        // envelope, matching what accept signs.
        val reply = RelayReply.decode(responseBytes); check(reply.requestDigest == entry.envelope.digest())
        crypto.verify(reply.binding(), reply.proof)
        if (reply.kind == RelayReply.Kind.DECLINED) return@current reply.kind
        when {
            entry.role in setOf(RelaySpool.Role.SOURCE, RelaySpool.Role.CANCEL, RelaySpool.Role.CANCELLED) &&
                reply.kind == RelayReply.Kind.STORED -> {
                check(peer == entry.envelope.courier); spool.custody(id)
            }
            entry.role in setOf(RelaySpool.Role.CANCEL, RelaySpool.Role.CANCELLED) &&
                reply.kind == RelayReply.Kind.CANCELLED -> {
                check(peer == entry.envelope.courier); spool.cancellationConfirmed(id)
            }
            entry.role == RelaySpool.Role.CARRY && reply.kind == RelayReply.Kind.RECEIPT -> {
                check(peer == entry.envelope.packet.recipient)
                spool.returning(id, requireNotNull(reply.answer))
            }
            entry.role == RelaySpool.Role.RETURN && reply.kind == RelayReply.Kind.FINISHED -> {
                check(peer == entry.envelope.packet.recipient)
                spool.retire(id)
            }
            else -> error("Invalid relay response")
        }
        reply.kind
    }

    /**
     * Writes the local cancellation marker under owner's identity before requesting cancellation,
     * so later revalidation keeps the message cancelled; only owner's SOURCE entries qualify.
     */
    fun cancelMine(id: String) = current {
        val entry = requireNotNull(spool.get(id))
        val packet = entry.envelope.packet
        check(packet.sender == owner && entry.role == RelaySpool.Role.SOURCE)
        forSocialIdentity(database, owner) {
            putSocialValue(database, "relay-cancelled:${packet.messageId}", packet.conversationId)
        }
        spool.requestCancellation(id)
        NearbyChanges.queued()
    }

    /**
     * Lists messages in a chat that a courier holds and that are still plainly pending on this
     * device: stored, PENDING, without server sequence or read receipt, not withdrawn or
     * cancelled, and without protection failure, legacy or nearby-authenticated flags.
     */
    fun custody(chat: String): Custody = current {
        check(socialValue(database, "identity") == owner)
        val snapshot = spool.snapshot()
        val locked = snapshot.own.filter { entry ->
            val packet = entry.envelope.packet
            entry.role == RelaySpool.Role.SOURCE && entry.custody &&
                packet.sender == owner && packet.conversationId == chat &&
                !database.nearbyOutgoingWithdrawn(packet.messageId, chat) &&
                socialValue(database, "relay-cancelled:${packet.messageId}") != chat &&
                database.storedMessage(packet.messageId, chat).let {
                    it != null && !it.localProtectionFailed && !it.unverifiedLegacy &&
                        !it.nearbyAuthenticated && it.serverSequence == null &&
                        it.status == MessageStatus.PENDING && ReadReceipt.from(it) == null
                }
        }
        // recheckAfterMillis is clamped to at least 1: expiresAt 10_000 with now 12_000 gives
        // -2000, which becomes 1.
        Custody(locked.map { it.envelope.packet.messageId }.toSet(),
            locked.minOfOrNull { (it.envelope.expiresAt - snapshot.now).coerceAtLeast(1) })
    }

    /**
     * Builds the relay panel from owner's own sent entries. A SOURCE entry whose message was
     * cancelled or withdrawn is turned into a cancellation request while the panel is built.
     * Messages with a read receipt are hidden.
     */
    fun dashboard(): NearbyRelayPanel = current {
        check(socialValue(database, "identity") == owner)
        val snapshot = spool.snapshot()
        val names = socialSnapshot(database)?.contacts.orEmpty().associate {
            it.participant.deviceId to it.participant.displayName
        }
        val items = snapshot.own.mapNotNull { initial ->
            var entry = initial
            val packet = entry.envelope.packet
            if (packet.sender != owner) return@mapNotNull null
            val withdrawn = database.nearbyOutgoingWithdrawn(packet.messageId, packet.conversationId)
            if ((socialValue(database, "relay-cancelled:${packet.messageId}") == packet.conversationId ||
                    withdrawn) && entry.role == RelaySpool.Role.SOURCE
            ) entry = spool.requestCancellation(entry.id)
            val message = database.storedMessage(packet.messageId, packet.conversationId)
            if (message != null && ReadReceipt.from(message) != null) return@mapNotNull null
            val delivered = message?.status in setOf(MessageStatus.DELIVERED, MessageStatus.READ)
            // The first match wins: cancellation roles come before delivery, then server sending,
            // then custody, then waiting.
            val state = when {
                entry.role == RelaySpool.Role.CANCEL ->
                    if (delivered) uiText(R.string.copy_6f31e04d962c, "Получено · отмена очереди ожидает встречи")
                    else uiText(R.string.copy_446966000170, "Отмена ожидает встречи")
                entry.role == RelaySpool.Role.CANCELLED ->
                    if (delivered) uiText(R.string.copy_02b3e86369f1, "Получено до отмены передачи")
                    else uiText(R.string.copy_6e8986a91280, "Эстафета отменена")
                delivered -> uiText(R.string.copy_fa5e59741c6d, "Получено адресатом")
                message?.serverSequence != null -> uiText(R.string.copy_78860f408a5b, "Отправлено через интернет")
                entry.custody -> uiText(R.string.copy_d0b92e9378fa, "У помощника · доставка ещё не подтверждена")
                else -> uiText(R.string.copy_0661193db595, "Ждёт встречи с помощником")
            }
            // The body is shown only when the message is visible, stored and not
            // protection-failed; a withdrawn message shows the generic text, and otherwise the
            // sticker label or the first 100 characters are shown.
            val showPayload = database.nearbyOutgoingVisible(packet.messageId, packet.conversationId) &&
                message != null && !message.localProtectionFailed
            NearbyRelayPanel.Item(
                entry.id,
                names[packet.recipient] ?: uiText(R.string.copy_8a272db26c10, "Собеседник"),
                names[entry.envelope.courier] ?: uiText(R.string.copy_b798a37544b6, "Помощник"),
                if (!showPayload || withdrawn) uiText(R.string.copy_48e311e20530, "Передача сообщения") else
                    Sticker.from(requireNotNull(message))?.label ?: message.body.take(100),
                state,
                ((entry.envelope.expiresAt - snapshot.now + 59_999) / 60_000).coerceAtLeast(0),
                entry.role == RelaySpool.Role.SOURCE && !delivered
            )
        }
        NearbyRelayPanel(snapshot.enabled, snapshot.bytes, snapshot.carrying, snapshot.returning, items)
    }
}
