/*
 * Runs relay handoff, internet-delivery and control operations against a spool, each inside the
 * access context after the spool is realigned with the vault's current control state. Operations
 * with a peer go through a session: it unlocks an identity from a ticket, requires that identity
 * to be the connection's local end, and calls SealedHandoff.current before the work runs. The
 * accept methods commit the incoming item to the spool first, and only then sign the stored
 * receipt they return. The vault and the spool must share one scope.
 */
package com.welrilio.messenger.nearby.relay

class SealedHelperQueue(
    private val vault: SealedCredentialVault,
    private val spool: SealedRelaySpool,
    private val access: SealedCredentialVault.Access
) {
    /**
     * Built from the vault's scope authority and issuer key; the same instance checks session
     * identities and mints stored receipts.
     */
    private val trust = SealedRelayTrust(vault.scope.authority, vault.scope.issuerPublic)
    init {
        // Construction throws IllegalArgumentException when the scopes differ, so the trust above,
        // built from the vault's scope, also fits the spool.
        require(vault.scope == spool.scope)
    }

    /**
     * Wraps each spool call. Aligning to vault.control() before every block means spool work
     * always runs against the vault's present control state; the block's result is returned
     * unchanged.
     */
    private fun <T> current(block: () -> T): T = access.current(null) {
        spool.align(vault.control())
        block()
    }

    private fun <T> session(
        ticket: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
        block: (String, Long, (ByteArray) -> String) -> T
    ) = current {
        // The ticket unlocks a token, a time and a signer. The require rejects a ticket whose
        // identity, as trust derives it at that time, is not the connection's local identity.
        vault.withIdentity(ticket) { token, time, sign ->
            require(trust.identity(token, time) == connection.local)
            // Called before the block, so anything it throws stops the operation before the spool
            // is touched.
            SealedHandoff.current(connection, trust, time)
            block(token, time, sign)
        }
    }

    // Commit the incoming handoff before signing the stored receipt.
    fun accept(
        ticket: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
        request: SealedHandoff.Request
    ) = session(ticket, connection) { token, time, sign ->
        spool.acceptHandoff(request, connection, token)
        // Runs only after acceptHandoff returns, so a commit that throws never produces a signed
        // receipt.
        SealedHandoff.Stored.afterCommit(request, connection, trust, time, sign)
    }

    /**
     * Returns at most limit entries, 16 by default.
     */
    fun pending(limit: Int = 16) = current { spool.pendingHandoffs(limit) }
    internal fun currentCarried(selected: SealedRelaySpool.Entry) =
        current { spool.currentCarried(selected) }

    internal fun recipientPage(after: String, limit: Int) =
        current { spool.recipientPage(after, limit) }

    internal fun recipientCursor() = current { spool.recipientCursor() }

    internal fun saveRecipientCursor(after: String) = current { spool.saveRecipientCursor(after) }

    internal fun recipientProgress(entry: SealedRelaySpool.Entry, revision: String) =
        current { spool.recipientProgress(entry, revision) }

    internal fun saveRecipientProgress(entry: SealedRelaySpool.Entry, revision: String, position: Int) =
        current { spool.saveRecipientProgress(entry, revision, position) }

    internal fun checkRecipientWork() = current {
        // Throws IllegalStateException unless the spool is enabled and its clock is not blocked.
        spool.status().let { check(it.enabled && !it.clockBlocked) }
    }

    fun handoffRoute(selected: SealedRelaySpool.Entry) = current<SealedPeerRoute?> {
        // A null target gives a null route; otherwise the target is resolved to a peer route
        // through the vault.
        spool.handoffTarget(selected, null)
            ?.let { SealedPeerRoute.resolve(vault, it) }
    }

    fun offer(
        ticket: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
        selected: SealedRelaySpool.Entry
    ) = session(ticket, connection) { token, _, sign ->
        spool.offerHandoff(selected, null, connection, token, sign)
    }

    fun stored(
        ticket: SealedCredentialVault.Ticket,
        connection: SealedDiscoveryHandshake.Connection,
        outgoing: SealedRelaySpool.Outgoing,
        receipt: SealedHandoff.Stored
    ) = session(ticket, connection) { _, _, _ ->
        spool.handoffStored(outgoing, null, connection, receipt)
    }

    fun receipt(selected: SealedRelaySpool.Entry, receipt: SealedRelayReceipt) =
        current { spool.receipt(selected, receipt) }

    fun internetIdentity(selected: SealedRelaySpool.Entry) =
        current<SealedCredentialVault.Ticket?> {
            // Null when the spool holds no internet identity for the entry; otherwise the vault
            // turns it into a ticket.
            spool.internetIdentity(selected)?.let { vault.identityTicket(it) }
        }

    fun pendingInternet(limit: Int = 16) =
        current { spool.pendingInternet(limit) }

    internal fun pendingInternetWork(limit: Int) =
        current { spool.pendingInternetWork(limit) }

    internal fun deferInternet(selected: SealedRelaySpool.Entry) =
        current { spool.deferInternet(selected) }

    fun offerInternet(
        ticket: SealedCredentialVault.Ticket,
        selected: SealedRelaySpool.Entry
    ) = current {
        // Unlike session, this skips the connection identity check, since internet delivery has no
        // peer connection.
        vault.withIdentity(ticket) { local, _, sign ->
            spool.offerInternet(selected, local, sign)
        }
    }

    fun internetCurrent(
        ticket: SealedCredentialVault.Ticket,
        outgoing: SealedRelaySpool.InternetOutgoing
    ) = current {
        vault.withIdentity(ticket) { local, _, _ ->
            spool.internetCurrent(outgoing, local)
        }
    }

    fun internetResult(
        ticket: SealedCredentialVault.Ticket,
        outgoing: SealedRelaySpool.InternetOutgoing,
        receipt: SealedRelayReceipt? = null
    ) = current {
        vault.withIdentity(ticket) { local, _, _ ->
            spool.internetResult(outgoing, local, receipt)
        }
    }

    fun pendingInternetCancellations(limit: Int = 16) =
        current { spool.pendingInternetCancellations(limit) }

    fun internetCancelled(
        ticket: SealedCredentialVault.Ticket,
        outgoing: SealedRelaySpool.InternetOutgoing
    ) = current {
        vault.withIdentity(ticket) { local, _, _ ->
            spool.internetCancelled(outgoing, local)
        }
    }

    fun claimInternetCancellation(selected: SealedRelaySpool.InternetCancellation) =
        current { spool.claimInternetCancellation(selected) }

    fun internetCancellationCurrent(selected: SealedRelaySpool.InternetCancellation) =
        current { spool.internetCancellationCurrent(selected) }

    fun internetCancellationStored(selected: SealedRelaySpool.InternetCancellation) =
        current { spool.internetCancellationStored(selected) }

    fun pendingControls(limit: Int = 16) =
        current { spool.pendingControls(limit) }

    fun controlRoute(selected: SealedRelaySpool.ControlSelection) =
        current<SealedPeerRoute?> {
            // A missing control target gives a null route, as in handoffRoute.
            spool.controlTarget(selected)
                ?.let { SealedPeerRoute.resolve(vault, it) }
        }

    fun offerControl(
        ticket: SealedCredentialVault.Ticket,
        c: SealedDiscoveryHandshake.Connection,
        selected: SealedRelaySpool.ControlSelection
    ) = session(ticket, c) { _, _, sign ->
        spool.offerControl(selected, c, sign)
    }

    // Commit receival before minting the storage receipt.
    fun acceptControl(
        ticket: SealedCredentialVault.Ticket,
        c: SealedDiscoveryHandshake.Connection,
        request: SealedControl.Request
    ) = session(ticket, c) { _, time, sign ->
        spool.acceptControl(request, c)
        // Same order as accept: the control request is committed before the stored acknowledgement
        // is signed.
        SealedControl.Stored.afterCommit(request, c, trust, time, sign)
    }

    fun controlStored(
        ticket: SealedCredentialVault.Ticket,
        c: SealedDiscoveryHandshake.Connection,
        outgoing: SealedRelaySpool.ControlOutgoing,
        ack: SealedControl.Stored
    ) = session(ticket, c) { _, _, _ ->
        spool.controlStored(outgoing, c, ack)
    }
}
