package com.welrilio.messenger.nearby.relay

import android.content.Context
import com.welrilio.messenger.nearby.RelayClock
import com.welrilio.messenger.nearby.RelayEnvelope
import java.util.UUID

internal class SealedRelaySpool(
    context: Context,
    initialNow: RelayClock,
    private val trust: SealedRelayTrust
) : AutoCloseable {
    private val db = SealedQueueDatabase(context, initialNow)

    companion object {
        private fun uuid(value: String) {
            // The round trip accepts only the canonical lowercase hyphenated form, so two
            // spellings of one UUID can never both pass.
            require(UUID.fromString(value).toString() == value)
        }

        private fun digest(text: String) = RelayEnvelope.digest(text.toByteArray())

        private fun Any?.long() = (this as Number).toLong()
    }

    enum class State { READY, RECEIPT, CANCELLED, DONE }

    // The reserved size covers the encoded body, a fixed per-entry overhead and any extra custody bytes.
    private fun store(
        parcel: SealedRelayParcel, p: SealedRelayPermit, source: String?,
        original: String?, peer: String, now: RelayClock, extraReserved: Long, expires: Long
    ): Entry {
        val bytes = parcel.encode()
        db.exec(
            "INSERT INTO sealed_items(permit,grant_hash,parcel_id,source,original_hash,peer," +
                "state,expires,boot,elapsed_end,body,reserved) VALUES(?,?,?,?,?,?,'READY',?,?,?,?,?)",
            listOf(
                p.id, p.digest(), parcel.id(), source, original, peer, p.expires,
                now.boot, Math.addExact(now.elapsed, expires - now.wall), bytes,
                bytes.size.toLong() + 25773 + extraReserved
            )
        )
        return requireNotNull(entry(p.id))
    }

    // Accepts a parcel handed over by a nearby peer. A repeated handoff of a known permit must
    // match the stored custody path and the same upstream peer.
    internal fun acceptHandoff(
        request: SealedHandoff.Request, connection: SealedDiscoveryHandshake.Connection, localIdentity: String
    ): Entry = transaction {
        requireEnabled(); require(trust.identity(
            localIdentity, it.wall) == connection.local)
        val verified = request.verify(connection, trust, it.wall, false)
        val parcel = request.parcel; val p = trust.permit(parcel.permit, it.wall)
        val row = db.query(
            "SELECT grant_hash,parcel_id,source FROM sealed_items WHERE permit=?",
            listOf(p.id)
        ).firstOrNull()
        if (row != null) {
            // A null source marks a parcel received by handoff. A known permit must keep its grant
            // hash and parcel id, or the repeated handoff is rejected.
            require(row[0] == p.digest() && row[1] == parcel.id() && row[2] == null) {
                "Permit equivocation"
            };
            val entry = requireNotNull(entry(p.id)) { "Parcel retired" }
            val chainBytes = requireNotNull(custody(p.id)?.get(0) as ByteArray?) {
                "Missing authenticated custody"
            }
            val stored = SealedCustodyChain.decode(chainBytes)
                .verifyHolder(entry.parcel, trust, localIdentity, it.wall)
            require(stored.id == verified.id) { "Different custody path for this permit" }
            val upstream = db.query(
                "SELECT upstream FROM sealed_custody WHERE permit=?", 
                listOf(p.id)
            )[0][0] as String
            require(
                trust.identity(upstream, it.wall) == connection.peer
            ) { "Custody upstream changed" }
            // A valid repeat returns the stored entry without storing, reserving or extending
            // anything again.
            pinLocal(p.id, localIdentity, it); return@transaction entry
        }
        val peer = digest(connection.peer.publicKey)
        // Checks the same total that store reserves. For a 1000-byte body that is 1000 + 25773 +
        // 9592 = 36365 bytes.
        capacity(peer, parcel.encode().size.toLong() + 25773 + 9592L)
        val entry = store(
            parcel, p, null, null, peer, it, 9592L, 
            verified.expires
        )
        // The custody row must exist before pinLocal. On a new row local_identity is still null,
        // and the pinned holder is read from this incoming chain; without it the check in pinLocal
        // fails.
        db.exec(
            "INSERT INTO sealed_custody(permit,incoming,upstream) VALUES(?,?,?)",
            listOf(p.id, request.chain.encode(), connection.peerCertificate)
        ); pinLocal(p.id, localIdentity, it, capacityReserved = true)
        // MIN only ever shortens the deadline. Here it is capped at the peer certificate's expiry.
        db.exec(
            "UPDATE sealed_items SET elapsed_end=MIN(elapsed_end,?) WHERE permit=?",
            listOf(Math.addExact(it.elapsed, connection.peer.expires - it.wall), p.id)
        )
        entry
    }

    private fun custody(permit: String) = db.query(
        "SELECT incoming,successor,stored,internet FROM sealed_custody WHERE permit=?",
        listOf(permit)
    ).firstOrNull()
    /**
     * With no hops, the holder is the chain's first certificate.
     */
    private fun holderToken(path: SealedCustodyChain) =
        path.hops.lastOrNull()?.next ?: path.first
    /**
     * A pinned local_identity wins. Otherwise the holder of the incoming chain stands in.
     */
    private fun localIdentity(permit: String) = db.query(
        "SELECT local_identity FROM sealed_items WHERE permit=?", listOf(permit))
        .firstOrNull()?.get(0) as String? ?: custody(permit)?.get(0)?.let {
            holderToken(SealedCustodyChain.decode(it as ByteArray))
        }
    // Pins the local holder certificate of a permit; its bytes are reserved once unless the
    // caller already reserved them.
    private fun pinLocal(
        permit: String, certificate: String, now: RelayClock,
        newSource: Boolean = false, capacityReserved: Boolean = false
    ) {
        val identity = trust.identity(certificate, now.wall)
        val pinned = localIdentity(permit)
        if (pinned != null) {
            // Certificates are compared by resolved identity. The first pinned certificate is kept
            // even when a newer one matches.
            require(trust.identity(pinned, now.wall) == identity) {
                "Local custody identity changed"
            }
        } else check(newSource) { "Missing original custody identity" }
        // The 700 extra bytes are charged only when local_identity is first set.
        if (!capacityReserved && db.query(
                "SELECT local_identity FROM sealed_items WHERE permit=?",
                listOf(permit)
            )[0][0] == null
        ) {
            byteCapacity(700L); db.exec(
                "UPDATE sealed_items SET reserved=reserved+700 WHERE permit=?",
                listOf(permit)
            )
        }
        db.exec(
            "UPDATE sealed_items SET local_identity=?,elapsed_end=MIN(elapsed_end,?) WHERE permit=?",
            listOf(
                pinned ?: certificate, Math.addExact(now.elapsed, identity.expires - now.wall), permit
            )
        )
    }
    // Returns the local holder, the pending successor and the upstream holders of a ready entry,
    // or null when the entry can no longer be handed off.
    internal fun handoffTarget(selected: Entry, source: Source?): PeerTarget? = transaction(source) { now ->
        requireEnabled(); if (!same(selected, source) || selected.state != State.READY) return@transaction null
        val row = custody(selected.permitId);
        // Once a successor has stored the parcel, or an internet exit is chosen, the entry is no
        // longer offered.
        if (row != null && (row[2].long() != 0L || row[3].long() != 0L)) return@transaction null
        val incoming = row?.get(0)
            as ByteArray?; val path =
            incoming?.let { SealedCustodyChain.decode(it) }
        // Locally sourced entries must have no incoming chain. Relayed ones must have one that
        // verifies now.
        if (source == null) requireNotNull(
            path
        ).verify(
            selected.parcel, trust, now.wall
        ) else check(path == null)
        val local = localIdentity(selected.permitId)
        check(row == null || local != null) { "Missing original custody identity" }; local?.let { trust.identity(it, now.wall) }
        val successor = row?.get(1)?.let { SealedCustodyChain.decode(it as ByteArray) }
            ?.also { chain ->
                chain.verify(selected.parcel, trust, now.wall)
            }?.let { holderToken(it) }
        // The order is the upstream certificate, then the chain's first holder, then each hop's
        // next holder.
        val upstreams = if (path == null) emptyList() else listOf(
            db.query(
                "SELECT upstream FROM sealed_custody WHERE permit=?",
                listOf(selected.permitId)
            )[0][0] as String, 
            path.first
        ) + path.hops.map { it.next }
        upstreams.forEach { trust.identity(it, now.wall) }
        PeerTarget(local, successor, upstreams)
    }

    internal fun offerHandoff(
        selected: Entry, source: Source?, connection: SealedDiscoveryHandshake.Connection,
        localCertificate: String, sign: (ByteArray) -> String
    ): Outgoing? = transaction(source) { now ->
        requireEnabled(); if (!same(selected, source) || selected.state != State.READY) return@transaction null
        SealedHandoff.current(connection, trust, now.wall); require(trust.identity(localCertificate, now.wall) == connection.local)
        val row = custody(selected.permitId);
        check(row == null || row[3].long() == 0L) {
            "Internet exit already selected"
        }; check(row == null ||
            row[2].long() == 0L) {
                "Successor already acknowledged custody"
            }
        // Matches the reserved += 9592 below. It is charged only when the custody row is first
        // created.
        if (row == null) byteCapacity(9592L)
        val incoming = row?.get(0)
            as ByteArray?; val path = incoming?.let { SealedCustodyChain.decode(it) }
        if (source == null) {
            val c = checkNotNull(path) {
                "No authenticated incoming custody"
            }.verify(selected.parcel, trust, now.wall);
            require(c.holder == connection.local);
            val up =
                trust.identity(
                    db.query(
                        "SELECT upstream FROM sealed_custody WHERE permit=?",
                        listOf(selected.permitId)
                    )[0][0] as String, now.wall
                ); 
                // Both the id and the public key must differ, so neither alone can route data back
                // upstream.
                require(
                    connection.peer.id != up.id &&
                        connection.peer.publicKey != up.publicKey
                ) {
                "Cannot hand data back to its upstream"
            }
        } else check(path == null)
        // A stored successor chain is reused, so every retry offers the same chain. A new one is
        // authorized at the origin or delegated when relaying.
        val successor = (row?.get(1) as ByteArray?)?.let { SealedCustodyChain.decode(it) }
            ?: if (source != null) SealedCustodyChain.authorize(
                selected.parcel, trust, connection.peerCertificate,
                now.wall, sign
            )
            else requireNotNull(path).delegate(selected.parcel, trust, connection.peerCertificate, now.wall, sign)
        val request = SealedHandoff.Request.create(selected.parcel, successor, connection, trust, now.wall, sign)
        // newSource holds only for a local source's first offer.
        pinLocal(selected.permitId, localCertificate, now, source != null && row == null, row == null)
        db.exec(
            "UPDATE sealed_items SET elapsed_end=MIN(elapsed_end,?) WHERE permit=?",
            listOf(
                Math.addExact(now.elapsed, successor.verify(selected.parcel, trust, now.wall).expires - now.wall),
                selected.permitId
            )
        )
        if (row == null) {
            db.exec(
                "INSERT INTO sealed_custody(permit,successor) VALUES(?,?)",
                listOf(selected.permitId, successor.encode())
            )
            db.exec(
                "UPDATE sealed_items SET reserved=reserved+? WHERE permit=?",
                listOf(9592L, selected.permitId)
            )
        } else if (row[1] == null) {
            db.exec(
                "UPDATE sealed_custody SET successor=? WHERE permit=?",
                listOf(successor.encode(), selected.permitId)
            )
        }
        // The counter is bumped with an overflow check and copied to the row. version also
        // increases.
        val a = Math.addExact(number("attempt"), 1L); put("attempt", a)
        db.exec(
            "UPDATE sealed_items SET attempt=?,version=version+1 WHERE permit=?",
            listOf(a, selected.permitId)
        )
        Outgoing(requireNotNull(entry(selected.permitId)), request)
    }

    internal fun handoffStored(
        outgoing: Outgoing, source: Source?, connection: SealedDiscoveryHandshake.Connection,
        receipt: SealedHandoff.Stored
    ): Entry? = transaction(source) { now ->
        requireEnabled(); if (!same(outgoing.entry, source)) return@transaction null
        require(
            outgoing.request.parcel ==
                outgoing.entry.parcel
        ); receipt.verify(outgoing.request, connection, trust, now.wall)
        val row = requireNotNull(custody(outgoing.entry.permitId))
        // The receipt counts only for the successor chain currently recorded. An Outgoing built
        // before that chain changed is rejected.
        require(
            (row[1] as ByteArray).contentEquals(
                outgoing.request.chain.encode()
            )
        ); db.exec("UPDATE sealed_custody SET stored=1 WHERE permit=?", listOf(outgoing.entry.permitId))
        db.exec(
            "UPDATE sealed_items SET version=version+1 WHERE permit=?",
            listOf(outgoing.entry.permitId)
        ); entry(outgoing.entry.permitId)
    }

}
