package com.welrilio.messenger.nearby.relay

import com.welrilio.messenger.nearby.NearbyPacket
import com.welrilio.messenger.nearby.NearbyParcelCrypto
import com.welrilio.messenger.nearby.RelayEnvelope
import java.security.KeyPair
import java.security.PrivateKey
import java.util.UUID
import kotlin.text.Charsets

class SealedRelaySpool(
    private val db: SealedQueueDatabase,
    private val scope: Scope,
    private val trust: SealedRelayTrust,
    private val limits: Limits
) : AutoCloseable {
    companion object {
        /**
         * UUID.fromString accepts non-canonical spellings, so the round-trip comparison admits
         * only the exact canonical string.
         */
        private fun uuid(value: String) = require(UUID.fromString(value).toString() == value)
        private fun digest(text: String) = RelayEnvelope.digest(text.toByteArray(Charsets.UTF_8))
        /**
         * A null or non-numeric column fails here instead of being read as zero.
         */
        private fun Any?.long(): Long = (this as Number).toLong()
    }
    enum class State { READY, RECEIPT, CANCELLED, DONE }
    private fun capacity(peer: String?, reserved: Long) {
        check(rows() < limits.rows) { "Sealed queue full" }
        byteCapacity(reserved)
        if (peer != null) check(db.query("SELECT COUNT(*) FROM sealed_items WHERE peer=?", listOf(peer))[0][0].long() < limits.perPeer) { "Sealed peer budget full" }
    }
    /**
     * Only the byte budget is checked, not the row or per-peer counts, so reservations can also
     * grow on an existing row.
     */
    private fun byteCapacity(reserved: Long) {
        require(reserved >= 0L)
        val used = db.query("SELECT COALESCE(SUM(reserved),0) FROM sealed_items")[0][0].long()
        // Subtracting avoids the overflow that used + reserved could hit. For example, with a
        // 1000-byte budget and 900 used, at most 100 more fit.
        check(reserved <= limits.bytes - used) { "Sealed queue byte budget full" }
    }
    private fun entry(permit: String): Entry? = db.query(
        "SELECT body,receipt,state,version,source FROM sealed_items WHERE permit=? AND body IS NOT NULL", listOf(permit)
    ).firstOrNull()?.let {
        Entry(permit, SealedRelayParcel.decode(it[0] as ByteArray), (it[1] as ByteArray?)?.let(SealedRelayReceipt::decode),
            State.valueOf(it[2] as String), number("generation"), it[3].long(), it[4] as String?, scope.key())
    }
    /**
     * A selection stays valid only if the spool, source and generation still match and the row
     * re-read now equals it.
     */
    private fun same(selected: Entry, source: Source?) = selected.spool == scope.key() &&
        selected.source == source?.key() && selected.generation == number("generation") && entry(selected.permitId) == selected
    fun prepare(source: Source, packet: NearbyPacket, token: String, sourceKey: PrivateKey, receiptKey: KeyPair, crypto: NearbyParcelCrypto): Entry {
        require(packet.sender == scope.owner && packet.conversationId == source.chat && packet.contextId == source.context &&
            packet.messageId == source.message)
        // The digest and the stored original come from the same encoding, so validateOriginal
        // compares like with like.
        return prepare(source, RelayEnvelope.digest(packet.encode()), token, packet.encode()) {
            SealedRelayEndpoint.seal(packet, token, sourceKey, receiptKey, crypto, trust, it)
        }
    }
    internal fun prepare(source: Source, originalHash: String, token: String, original: ByteArray? = null, seal: (Long) -> SealedRelayParcel) =
        transaction(source) { now ->
        requireEnabled(); require(originalHash.matches(SealedRelayPermit.HEX)); original?.let {
            validateOriginal(source, NearbyPacket.decode(it), originalHash)
        }
        // Once a source is withdrawn it can never be prepared again.
        check(db.query("SELECT 1 FROM sealed_withdrawn WHERE source=?", listOf(source.key())).isEmpty()) {
            "Source withdrawn"
        }
        // Preparing an already-stored source returns its existing entry if the hash still matches.
        // If the body has been cleared, it throws instead of sealing again.
        db.query("SELECT permit,original_hash FROM sealed_items WHERE source=?", listOf(source.key())).firstOrNull()?.let {
            check(it[1] == originalHash) { "Original message changed" }
            return@transaction entry(it[0] as String)
                ?.also { row -> original?.let { packet -> rememberSource(row.permitId, source, packet) } }
                ?: throw IllegalArgumentException("Source already retired")
        }
        val permit = trust.permit(token, now.wall)
        // Each permit binds at most one item.
        check(db.query("SELECT 1 FROM sealed_items WHERE permit=?", listOf(permit.id)).isEmpty()) { "Permit already bound" }
        capacity("own", 52508L)
        // Sealing runs only after the capacity checks pass.
        val parcel = seal(now.wall)
        // The sealed parcel must verify back to the permit that was issued for this token.
        check(trust.verify(parcel, now.wall) == permit) { "Seal changed permit" }
        val row = store(parcel, permit, source.key(), originalHash, "own", now, 0L, permit.expires)
        original?.let { packet -> rememberSource(row.permitId, source, packet) }
        row
    }
    private fun validateOriginal(source: Source, original: NearbyPacket, hash: String) = require(
        original.kind == NearbyPacket.Kind.MESSAGE && original.sender == scope.owner &&
            original.conversationId == source.chat && original.contextId == source.context &&
            original.messageId == source.message && original.digest() == hash
    )
    private fun rememberSource(permit: String, source: Source, original: ByteArray) {
        val stored = readSource(permit)
        // A repeat call must carry exactly the same source and packet bytes. Otherwise it fails
        // without writing anything.
        if (stored != null) {
            check(stored.first == source && stored.second.encode().contentEquals(original))
            return
        }
        // For example, a 1000-byte packet reserves 1256 bytes. The cost is added to the item's
        // reserved total, so the byte budget includes it.
        val cost = original.size.toLong() + 256
        byteCapacity(cost)
        db.exec("INSERT INTO sealed_sources(permit,chat,context,revision,message,packet) VALUES(?,?,?,?,?,?)",
            listOf(permit, source.chat, source.context, source.revision, source.message, original))
        db.exec("UPDATE sealed_items SET reserved=reserved+? WHERE permit=?", listOf(cost, permit))
    }
    private fun readSource(permit: String): Pair<Source, NearbyPacket>? = db.query(
        "SELECT s.chat,s.context,s.revision,s.message,s.packet,i.source,i.original_hash FROM sealed_sources s JOIN sealed_items i ON i.permit=s.permit WHERE s.permit=? AND i.body IS NOT NULL",
        listOf(permit)
    ).firstOrNull()?.let {
        val source = Source(it[0] as String, it[1] as String, it[2].long(), it[3] as String)
        val packet = NearbyPacket.decode(it[4] as ByteArray)
        check(source.key() == it[5])
        validateOriginal(source, packet, it[6] as String)
        source to packet
    }
    internal fun pendingSources(limit: Int) = transaction(null) {
        // Rows are ordered by attempt, then insertion, so deferred sources come after ones not yet
        // tried.
        require(limit in 1..8)
        requireEnabled()
        db.query(
            "SELECT i.permit FROM sealed_items i JOIN sealed_sources s ON s.permit=i.permit WHERE i.source IS NOT NULL AND i.body IS NOT NULL ORDER BY i.attempt,i.rowid LIMIT ?",
            listOf(limit)
        ).map { requireNotNull(readSource(it[0] as String)).first }
    }
    internal fun localView() = transaction(null) {
        // Only relayed items (source IS NULL) are counted. Our own items are listed below instead.
        val counts = db.query(
            "SELECT (SELECT COUNT(*) FROM sealed_items WHERE source IS NULL AND body IS NOT NULL AND state='READY'),(SELECT COUNT(*) FROM sealed_items WHERE source IS NULL AND body IS NOT NULL AND state='RECEIPT')"
        ).single()
        LocalView(
            counts[0].long().toInt(), counts[1].long().toInt(),
            db.query(
                "SELECT s.chat,s.context,s.revision,s.message,i.state,COALESCE(c.stored,0),i.expires FROM sealed_items i JOIN sealed_sources s ON s.permit=i.permit LEFT JOIN sealed_custody c ON c.permit=i.permit WHERE i.body IS NOT NULL ORDER BY i.rowid LIMIT 256"
            ).map { row ->
                LocalItem(
                    Source(row[0] as String, row[1] as String, row[2].long(), row[3] as String),
                    State.valueOf(row[4] as String), row[5].long() == 1L, row[6].long()
                )
            }
        )
    }
    internal fun restoreSource(source: Source): Pair<Entry, NearbyPacket>? = transaction(source) {
        requireEnabled()
        val permit = db.query("SELECT permit FROM sealed_items WHERE source=? AND body IS NOT NULL", listOf(source.key()))
            .firstOrNull()?.get(0) as String? ?: return@transaction null
        val packet = readSource(permit) ?: return@transaction null
        check(packet.first == source)
        requireNotNull(entry(permit)) to packet.second
    }
    internal fun deferSource(source: Source) = transaction(null) {
        // addExact throws rather than wrapping. Each deferral takes a new, highest counter value,
        // which sends this source to the back of pendingSources.
        val attempt = Math.addExact(number("attempt"), 1L)
        put("attempt", attempt)
        db.exec("UPDATE sealed_items SET attempt=? WHERE source=? AND body IS NOT NULL",
            listOf(attempt, source.key()))
        Unit
    }
    fun source(source: Source) = transaction(source) {
        requireEnabled()
        db.query("SELECT permit FROM sealed_items WHERE source=?", listOf(source.key())).firstOrNull()?.first()
            ?.let { entry(it as String) }
    }
    internal fun accept(parcel: SealedRelayParcel, helperIdentity: String, authorizeHandoff: () -> Unit) = transaction(null) { now ->
        requireEnabled()
        val permit = trust.verify(parcel, now.wall)
        val identity = trust.identity(helperIdentity, now.wall)
        // Handoff is authorized only after both the parcel and the helper identity verify.
        authorizeHandoff()
        // A replayed permit is accepted only with the same grant and parcel and only when it is
        // not one of our own items. Anything else is equivocation.
        db.query("SELECT grant_hash,parcel_id,source FROM sealed_items WHERE permit=?", listOf(permit.id)).firstOrNull()?.let { old ->
            check(old[0] == permit.digest() && old[1] == parcel.id() && old[2] == null) { "Permit equivocation" }
            return@transaction requireNotNull(entry(permit.id)) { "Parcel retired" }
        }
        val custodyDue = permit.expires
        // The per-peer budget is keyed by the digest of the helper's public key.
        val carrier = digest(identity.publicKey)
        capacity(carrier, parcel.encode().size.toLong() + 25773)
        store(parcel, permit, null, null, carrier, now, 0L, custodyDue)
    }
}
