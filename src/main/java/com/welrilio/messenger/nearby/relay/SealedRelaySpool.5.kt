package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.RelayEnvelope
import java.util.UUID

class SealedRelaySpool(
    private val db: SealedQueueDatabase,
    private val trust: SealedRelayTrust
) : AutoCloseable {
    /** Selects pending cancel and return controls, lowest attempt first. */
    internal fun pendingControls(limit: Int = 16): List<ControlSelection> =
        transaction {
            requireEnabled()
            // Bounds the batch to 1..32; anything else throws.
            require(limit in 1..32)
            // Cancels are picked when not yet sent and a successor chain exists; returns only for
            // relayed items (no source) holding a body, a receipt and an incoming chain, not yet
            // returned.
            db.query(
                "SELECT i.permit,CASE WHEN c.cancel IS NOT NULL THEN 'CANCEL' ELSE 'RETURN' END FROM sealed_items i LEFT JOIN sealed_controls c ON i.permit=c.permit LEFT JOIN sealed_custody k ON i.permit=k.permit WHERE (i.state='CANCELLED' AND c.cancel IS NOT NULL AND c.next IS NOT NULL AND c.sent=0) OR (i.source IS NULL AND i.state='RECEIPT' AND i.body IS NOT NULL AND i.receipt IS NOT NULL AND k.incoming IS NOT NULL AND COALESCE(c.returned,0)=0) ORDER BY i.attempt,i.rowid LIMIT ?",
                listOf(limit)
            ).mapNotNull {
                controlSelection(
                    it[0] as String,
                    SealedControl.Kind.valueOf(it[1] as String)
                )
            }
        }
    
    /** Reselects and resolves one verified control obligation. */
    internal fun controlTarget(selected: ControlSelection): PeerTarget? =
        transaction {
            requireEnabled()
            // A selection that changed since pendingControls (state, attempt or row) yields null
            // instead of a target.
            if (controlSelection(selected.permitId, selected.kind) != selected) {
                return@transaction null
            }
            val local = requireNotNull(localIdentity(selected.permitId)) {
                "Missing original custody identity"
            }
            trust.identity(local, it.wall)
            val peer = if (selected.kind == SealedControl.Kind.CANCEL) {
                val (cancelBytes, nextBytes) = requireNotNull(control(selected.permitId))
                val cancel = SealedControl.Cancel.decode(cancelBytes as ByteArray)
                cancel.verify(trust, it.wall)
                val next = SealedCustodyChain.decode(nextBytes as ByteArray)
                next.verifyReference(
                    cancel.permit,
                    cancel.parcelId,
                    trust,
                    it.wall
                )
                holderToken(next)
            } else {
                val entry = requireNotNull(entry(selected.permitId))
                val (incomingBytes, _) = requireNotNull(custody(selected.permitId))
                SealedCustodyChain.decode(incomingBytes as ByteArray)
                    .verifyHolder(entry.parcel, trust, local, it.wall)
                db.query(
                    "SELECT upstream FROM sealed_custody WHERE permit=?",
                    listOf(selected.permitId)
                )[0][0] as String
            }
            trust.identity(peer, it.wall)
            PeerTarget(local, peer)
        }
    
    /** Signs one outbound control request and bumps its attempt counter. */
    internal fun offerControl(
        selected: ControlSelection,
        c: SealedDiscoveryHandshake.Connection,
        sign: (ByteArray) -> String
    ): ControlOutgoing? = transaction {
        requireEnabled()
        if (controlSelection(selected.permitId, selected.kind) != selected) {
            return@transaction null
        }
        require(
            trust.identity(requireNotNull(localIdentity(selected.permitId)), it.wall) ==
                c.local
        ) { "Local control identity changed" }
        val permitId: String
        val parcelId: String
        val chain: SealedCustodyChain
        val subject: ByteArray
        if (selected.kind == SealedControl.Kind.CANCEL) {
            val (cancelBytes, nextBytes) = requireNotNull(control(selected.permitId))
            val cancel = SealedControl.Cancel.decode(cancelBytes as ByteArray)
            permitId = cancel.permit
            parcelId = cancel.parcelId
            chain = SealedCustodyChain.decode(nextBytes as ByteArray)
            subject = cancel.encode()
        } else {
            val entry = requireNotNull(entry(selected.permitId))
            val (incomingBytes, _) = requireNotNull(custody(selected.permitId))
            chain = SealedCustodyChain.decode(incomingBytes as ByteArray)
            val upstream = db.query(
                "SELECT upstream FROM sealed_custody WHERE permit=?",
                listOf(selected.permitId)
            )[0][0] as String
            // Return requests go only to the upstream recorded when custody was taken.
            require(trust.identity(upstream, it.wall) == c.peer) {
                "Return peer differs from stored upstream"
            }
            permitId = entry.parcel.permit
            parcelId = entry.parcel.id()
            subject = requireNotNull(entry.receipt).encode()
        }
        val request = SealedControl.Request.create(
            selected.kind,
            permitId,
            parcelId,
            chain,
            subject,
            c,
            trust,
            it.wall,
            sign
        )
        // Throws on overflow instead of wrapping the attempt counter.
        val attempt = Math.addExact(number("attempt"), 1L)
        put("attempt", attempt)
        db.exec(
            "UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?",
            listOf(
                attempt,
                selected.permitId
            )
        )
        // Reselected after the attempt bump so the selection handed back carries the updated row,
        // which controlStored compares for equality.
        ControlOutgoing(
            requireNotNull(controlSelection(selected.permitId, selected.kind)),
            request
        )
    }
    
    /** Commits a durable authenticated destination control acknowledgement. */
    internal fun controlStored(
        outgoing: ControlOutgoing,
        c: SealedDiscoveryHandshake.Connection,
        ack: SealedControl.Stored
    ): Boolean = transaction {
        requireEnabled()
        val selected = outgoing.selected
        if (controlSelection(selected.permitId, selected.kind) != selected) {
            return@transaction false
        }
        require(
            selected.kind == outgoing.request.kind &&
                trust.permit(outgoing.request.permit, it.wall).id == selected.permitId
        )
        require(
            db.query(
                "SELECT parcel_id FROM sealed_items WHERE permit=?",
                listOf(selected.permitId)
            )[0][0] == outgoing.request.parcelId
        )
        ack.verify(outgoing.request, c, trust, it.wall)
        // Ensures a control row exists, so the returned=1 update below always has a row to hit
        // even when no cancel was ever stored.
        db.exec(
            "INSERT OR IGNORE INTO sealed_controls(permit) VALUES(?)",
            listOf(selected.permitId)
        )
        // Cancel drops the whole control row so the item leaves the pending cancel query, and
        // clears the reservation; a return only sets returned=1, which the COALESCE filter in
        // pendingControls then excludes.
        if (selected.kind == SealedControl.Kind.CANCEL) {
            db.exec(
                "DELETE FROM sealed_controls WHERE permit=?",
                listOf(selected.permitId)
            )
            db.exec(
                "UPDATE sealed_items SET reserved=0,version=version+1 WHERE permit=?",
                listOf(selected.permitId)
            )
        } else {
            db.exec(
                "UPDATE sealed_controls SET returned=1 WHERE permit=?",
                listOf(selected.permitId)
            )
            db.exec(
                "UPDATE sealed_items SET version=version+1 WHERE permit=?",
                listOf(selected.permitId)
            )
        }
        true
    }
    
    /** Maps a terminal return to its authoring source only on the authored hop. */
    internal fun sourceHashForReturn(request: SealedControl.Request): String =
        transaction {
            requireEnabled()
            require(request.kind == SealedControl.Kind.RETURN)
            val permit = trust.permit(request.permit, it.wall)
            val row = db.query(
                "SELECT grant_hash,parcel_id,source FROM sealed_items WHERE permit=?",
                listOf(permit.id)
            ).singleOrNull()
            requireNotNull(row)
            require(
                row[0] == permit.digest() &&
                    row[1] == request.parcelId
            )
            // Throws for relayed items, so only the authoring hop gets a source hash.
            row[2] as String? ?: throw IllegalArgumentException("Not a locally authored parcel")
        }
    
    /** Verifies and records a pull cancel or terminal receipt. */
    internal fun acceptControl(
        request: SealedControl.Request,
        c: SealedDiscoveryHandshake.Connection,
        sourceHash: String? = null
    ): Entry? = transaction {
        requireEnabled()
        val verified = request.verify(c, trust, it.wall, false)
        val permit = trust.permit(request.permit, it.wall)
        val row = db.query(
            "SELECT grant_hash,parcel_id,source,state FROM sealed_items WHERE permit=?",
            listOf(permit.id)
        ).firstOrNull()
        if (row != null) {
            require(
                trust.identity(requireNotNull(localIdentity(permit.id)), it.wall) ==
                    c.local
            ) { "Local control identity changed" }
        }
        if (request.kind == SealedControl.Kind.RETURN) {
            requireNotNull(row) { "Unknown receipt" }
            require(
                row[0] == permit.digest() &&
                    row[1] == request.parcelId &&
                    row[2] == sourceHash
            )
            // A source hash is required exactly when the verified chain has a single holder, i.e.
            // on the hop that authored the parcel; relayed hops must pass none.
            require((sourceHash != null) == (verified.holders.size == 1))
            val current = entry(permit.id)
            if (current == null) {
                // The entry is already gone, so a late or repeated receipt is accepted only if the
                // item ended as DONE or CANCELLED.
                check(row[3] in listOf("DONE", "CANCELLED"))
                return@transaction null
            }
            val nextBytes = requireNotNull(custody(permit.id)?.get(1) as ByteArray?) {
                "No authorized successor"
            }
            val next = SealedCustodyChain.decode(nextBytes)
            // The stored successor chain must resolve to the same custody id the request was
            // verified against.
            require(next.verify(current.parcel, trust, it.wall).id == verified.id)
            // A receipt already stored makes a repeated return a no-op that yields the current
            // entry.
            if (current.receipt != null) return@transaction current
            db.exec(
                "UPDATE sealed_items SET state='RECEIPT',receipt=?,version=version+1 WHERE permit=?",
                listOf(request.receipt().encode(), permit.id)
            )
            return@transaction entry(permit.id)
        }
        require(sourceHash == null)
        // A cancel for an unknown permit stores a CANCELLED row counted against the sending peer's
        // capacity, so the parcel is refused if it arrives later.
        if (row == null) {
            val peer = digest(c.peer.publicKey)
            capacity(peer, 0)
            db.exec(
                "INSERT INTO sealed_items(permit,grant_hash,parcel_id,peer,state,expires,boot,elapsed_end,reserved,local_identity) VALUES(?,?,?,?,'CANCELLED',?,?,?,0,?)",
                listOf(
                    permit.id,
                    permit.digest(),
                    request.parcelId,
                    peer,
                    permit.expires,
                    it.boot,
                    Math.addExact(it.elapsed, verified.expires - it.wall),
                    holderToken(request.chain)
                )
            )
        } else {
            // A cancel may only target a relayed item (no local source) for the same grant and
            // parcel.
            require(
                row[0] == permit.digest() &&
                    row[1] == request.parcelId &&
                    row[2] == null
            )
            val current = entry(permit.id)
            if (current != null) {
                val incomingBytes = requireNotNull(custody(permit.id)?.get(0) as ByteArray?)
                val incoming = SealedCustodyChain.decode(incomingBytes)
                // Only the holder recorded on the incoming chain may cancel a live entry.
                require(incoming.verify(current.parcel, trust, it.wall).id == verified.id)
                stop(permit.id, request.cancel(), it)
            }
        }
        null
    }

    companion object {
        private fun uuid(value: String) {
            // Rejects non-canonical forms such as upper case or unpadded groups, since toString
            // always prints the lowercase padded form.
            require(UUID.fromString(value).toString() == value)
        }
    
        private fun digest(text: String) = RelayEnvelope.digest(text.toByteArray())
    
        /**
         * Throws on null or a non-numeric value.
         */
        private fun Any?.long() = (this as Number).toLong()
    }
}
