/*
 * Coordinates a credential vault and a relay spool that share one scope, to seal an owner's
 * message for relay, hand it to helpers, record stored receipts and returns, and then finish it on
 * the native side. Every operation runs inside access.current for the source's route, and through
 * current() it first realigns the spool with the vault's control state. Work on an already
 * prepared entry also runs inside the vault's reservation for that source and original digest.
 * Prepared and Offered carry the entry along with its source, original and reservation, and most
 * steps return a copy holding the updated entry, so callers must pass the latest value to the next
 * call.
 */
package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.NearbyParcelCrypto

/** Source queue for sealed stranger relay. */
class SealedSourceQueue(
    private val vault: SealedCredentialVault,
    private val spool: SealedRelaySpool,
    private val access: SealedCredentialVault.Access,
) {
    /**
     * Both stores must share one scope. Calling status() here runs the access check and the first
     * alignment during construction, so anything they throw surfaces from the constructor.
     */
    init {
        require(vault.scope == spool.scope)
        status()
    }

    fun status(): SealedRelaySpool.Status = current { spool.status() }

    internal fun localView(): SealedRelaySpool.LocalView = current { spool.localView() }

    fun pending(limit: Int = 8): List<SealedRelaySpool.Source> =
        current { spool.pendingSources(limit) }

    fun defer(source: SealedRelaySpool.Source): Unit = current { spool.deferSource(source) }

    /** Restores a prepared source whose stored permit matches the reserved one. */
    fun restore(source: SealedRelaySpool.Source): Prepared? = current(source) {
        // restoreSource yields the stored entry first and its original packet second. A null from
        // the spool means nothing is restored.
        val restored = spool.restoreSource(source) ?: return@current null
        // The reservation is looked up from the stored original's digest. The check below then
        // throws IllegalStateException if the permit held by the vault decodes differently from
        // the one sealed into the parcel.
        val reservation = vault.reservation(source.route(), source, restored.second.digest())
        vault.withReservation(
            reservation = reservation,
            route = source.route(),
            source = source,
            originalHash = restored.second.digest()
        ) { permit ->
            check(
                SealedRelayPermit.decode(permit).permit ==
                    SealedRelayPermit.decode(restored.first.parcel.permit).permit
            )
            Prepared(restored.first, source, restored.second, reservation)
        }
    }

    /** Stops stranger sealing and realigns the spool with the vault's control state. */
    fun disable(): Unit = access.current(null) {
        // This bypasses current(), so alignment happens after sealing is switched off rather than
        // before, and the access call gets a null route.
        vault.setEnabled(false)
        spool.align(vault.control())
    }

    /** Seals an own message for relay under a reserved ticket. */
    fun prepare(
        ticket: SealedCredentialVault.Ticket,
        source: SealedRelaySpool.Source,
        original: NearbyPacket,
        crypto: NearbyParcelCrypto,
    ): Prepared = current(source) {
        // The packet must be this scope owner's MESSAGE, with conversation, context and message
        // ids equal to the source's. Otherwise IllegalArgumentException is thrown before any
        // ticket is reserved.
        require(
            original.kind == NearbyPacket.Kind.MESSAGE &&
                original.sender == vault.scope.owner &&
                original.conversationId == source.chat &&
                original.contextId == source.context &&
                original.messageId == source.message
        )
        check(spool.status().enabled)
        // The reservation binds the ticket to the route, source and original digest. withPermit
        // then supplies the permit, the sender key pair and the payload that spool.prepare uses as
        // the source and receipt keys.
        val reservation = vault.reserve(ticket, source.route(), source, original.digest())
        vault.withPermit(
            reservation = reservation,
            route = source.route(),
            source = source,
            originalHash = original.digest()
        ) { permit, sender, payload ->
            val entry = spool.prepare(
                source = source,
                packet = original,
                token = permit,
                sourceKey = sender.`private`,
                receiptKey = payload,
                crypto = crypto,
            )
            Prepared(entry, source, original, reservation)
        }
    }

    /** Prepares with an available ticket, or returns null when none is free. */
    fun prepareAvailable(
        source: SealedRelaySpool.Source,
        original: NearbyPacket,
        crypto: NearbyParcelCrypto,
    ): Prepared? = current(source) {
        // A null ticket ends the call early. Otherwise prepare enters current() again, so access
        // and alignment run a second time, nested.
        val ticket = vault.availableTicket(source.route(), source) ?: return@current null
        prepare(ticket, source, original, crypto)
    }

    /** Claims the entry under this source's reservation. */
    fun claim(prepared: Prepared): Prepared? = selected(prepared) {
        // A null claim from the spool passes straight through. A non-null one replaces only the
        // entry in the copy.
        spool.claim(prepared.entry, prepared.source)?.let { prepared.copy(entry = it) }
    }

    /** Resolves a peer route for the entry's handoff target. */
    fun handoffRoute(
        prepared: Prepared,
        freshIdentity: SealedCredentialVault.Ticket,
    ): SealedPeerRoute? = current(prepared.source) {
        // A missing handoff target returns null before any route is resolved with the fresh
        // identity ticket.
        val target = selected(prepared) { spool.handoffTarget(prepared.entry, prepared.source) }
            ?: return@current null
        SealedPeerRoute.resolve(vault, target, freshIdentity)
    }

    fun offer(
        prepared: Prepared,
        identity: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
    ): Offered? = current(prepared.source) {
        val helperIdentity = vault.identity(identity)
        // The helper identity behind the ticket must be the connection's local identity. Otherwise
        // IllegalArgumentException is thrown and no offer is built.
        require(SealedHelperIdentity.decode(helperIdentity).identity == connection.local)
        vault.withPermit(
            reservation = prepared.reservation,
            route = prepared.source.route(),
            source = prepared.source,
            originalHash = prepared.original.digest()
        ) { _, sender, _ ->
            val handoffValue = spool.offerHandoff(prepared.entry, prepared.source, connection, helperIdentity) { offer ->
                StrangerRelayPermit.sign(sender.`private`, offer)
            } ?: return@withPermit null
            Offered(prepared.copy(entry = handoffValue.entry), handoffValue, identity)
        }
    }

    fun stored(
        offered: Offered,
        connection: SealedDiscoveryHandshake.Connection,
        receipt: SealedHandoff.Stored,
    ): Prepared? = current(offered.prepared.source) {
        // The identity is checked again, and the prepared entry must equal the handoff's entry. A
        // stale or mismatched Offered is therefore rejected before the spool sees the receipt.
        require(SealedHelperIdentity.decode(vault.identity(offered.identity)).identity == connection.local)
        require(offered.prepared.entry == offered.handoff.entry)
        selected(offered.prepared) {
            spool.handoffStored(offered.handoff, offered.prepared.source, connection, receipt)
                ?.let { offered.prepared.copy(entry = it) }
        }
    }

    fun receipt(prepared: Prepared, receipt: SealedRelayReceipt): Prepared? = selected(prepared) {
        spool.receipt(prepared.entry, receipt, prepared.source)?.let { prepared.copy(entry = it) }
    }

    /** Accepts a return control after checking the helper identity against the connection. */
    fun acceptReturn(
        identity: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
        request: SealedControl.Request,
    ): SealedControl.Stored = current {
        // The verifier is built from the scope's authority and issuer key, and it resolves the
        // helper identity from the token and the helper value the vault supplies.
        val verifier = SealedRelayTrust(vault.scope.authority, vault.scope.issuerPublic)
        vault.withIdentity(identity) { token, helper, helperSigner ->
            require(verifier.identity(token, helper) == connection.local)
            val source = spool.sourceHashForReturn(request)
            // The spool's result is discarded here. The acknowledgement is built afterwards, so it
            // is only produced if acceptControl returns without throwing.
            spool.acceptControl(request, connection, source)
            SealedControl.Stored.afterCommit(
                request = request,
                exchange = connection,
                trust = verifier,
                now = helper,
                sign = helperSigner,
            )
        }
    }

    fun acceptReturn(
        prepared: Prepared,
        identity: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
        request: SealedControl.Request,
    ): Returned = current {
        // Only a RETURN whose parcel id matches this entry's parcel is accepted.
        require(request.kind == SealedControl.Kind.RETURN && request.parcelId == prepared.entry.parcel.id())
        val verifier = SealedRelayTrust(vault.scope.authority, vault.scope.issuerPublic)
        vault.withIdentity(identity) { token, helper, helperSigner ->
            require(verifier.identity(token, helper) == connection.local)
            // A null from the spool leaves Returned.prepared null, but an acknowledgement is still
            // signed and returned.
            val returned = spool.acceptControl(request, connection, prepared.source.key())?.let {
                prepared.copy(entry = it)
            }
            val acknowledgement = SealedControl.Stored.afterCommit(
                request = request,
                exchange = connection,
                trust = verifier,
                now = helper,
                sign = helperSigner,
            )
            Returned(returned, acknowledgement)
        }
    }

    /** Hands the authenticated receipt to the native side, then completes the entry. */
    fun acknowledge(
        prepared: Prepared,
        crypto: NearbyParcelCrypto,
        acceptNative: (original: NearbyPacket, receipt: NearbyPacket) -> Unit,
    ): Boolean {
        // The two spool steps run in separate selected() calls, with acceptNative outside both. If
        // acceptNative throws, completeAfterNative never runs.
        val receipt = selected(prepared) {
            spool.authenticatedReceipt(prepared.entry, prepared.source, prepared.original, crypto)
        } ?: return false
        acceptNative(prepared.original, receipt)
        // The result is whatever the spool reports for completion. A missing authenticated receipt
        // has already returned false above.
        return selected(prepared) { spool.completeAfterNative(prepared.entry, prepared.source) }
    }

    fun cancel(source: SealedRelaySpool.Source): Boolean = current {
        val entry = spool.sourceForCancellation(source)
        // Any failure while building the cancellation becomes null, and spool.cancel is still
        // called with the source.
        val cancellation = entry?.let { runCatching { vault.cancellation(source, it.parcel) }.getOrNull() }
        spool.cancel(source, cancellation)
    }

    /**
     * Only the entry is public. Source, original and reservation stay internal so that selected()
     * can reopen the same reservation later.
     */
    data class Prepared internal constructor(
        val entry: SealedRelaySpool.Entry,
        internal val source: SealedRelaySpool.Source,
        internal val original: NearbyPacket,
        internal val reservation: SealedCredentialVault.Reservation,
    )

    /**
     * The ticket is kept so that stored() can recheck the helper identity against the connection.
     */
    data class Offered internal constructor(
        val prepared: Prepared,
        val handoff: SealedRelaySpool.Outgoing,
        internal val identity: SealedCredentialVault.Ticket,
    )

    data class Returned internal constructor(
        val prepared: Prepared?,
        val acknowledgement: SealedControl.Stored,
    )

    /**
     * A null source means the access call receives no route. Alignment runs before every
     * operation, so the spool reflects the vault's latest control state.
     */
    private fun <T> current(source: SealedRelaySpool.Source? = null, operation: () -> T): T =
        access.current(source?.route()) {
            spool.align(vault.control())
            operation()
        }

    /**
     * The reservation is reopened with the original's digest computed afresh. Operations on a
     * Prepared whose original or source no longer match therefore fail in the vault.
     */
    private fun <T> selected(prepared: Prepared, operation: () -> T): T = current(prepared.source) {
        vault.withReservation(
            reservation = prepared.reservation,
            route = prepared.source.route(),
            source = prepared.source,
            originalHash = prepared.original.digest(),
        ) { operation() }
    }

    /**
     * The route uses chat, context and revision only, so different messages in the same chat
     * revision share one route.
     */
    private fun SealedRelaySpool.Source.route() = SealedCredentialVault.Route(chat, context, revision)
}
