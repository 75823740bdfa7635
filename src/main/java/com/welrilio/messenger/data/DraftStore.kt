/*
 * Keeps per-conversation draft text in account-specific SharedPreferences, stamping each saved
 * value with a random token and an increasing revision so holders of a DraftSnapshot can tell
 * whether it is still current. Allocation reserves a revision in an in-memory RevisionState,
 * writeLocked commits text, token and revision in one edit, and the confirm and clear calls record
 * which revision is durable. After protect assigns a scope, non-empty text is sealed through
 * CryptoStore with associated data binding owner, conversation, revision and token. In-memory
 * state is shared per preferences file through the companion map, and most entry points serialize
 * on that shared StoreState while each conversation's reservation has its own lock.
 */
package com.welrilio.messenger.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.mlslab.CryptoStore
import com.welrilio.messenger.network.DeviceIdentity
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * accountId defaults to the device identity id and fixes both the preferences file and the owner
 * stamped into, and checked against, every snapshot.
 */
class DraftStore(
    context: Context,
    accountId: String = DeviceIdentity(context).id,
) {
    /**
     * Snapshots with the same owner, chat, token and revision share one key, so internLocked can
     * hand back a single live instance and the consumed flag set on it is seen by later lookups.
     */
    private data class SnapshotKey(
        val owner: String,
        val chat: String,
        val token: String,
        val revision: Long,
    )

    // Weakly held so that snapshots nobody references any more can be reclaimed.
    private class SnapshotReference(
        val key: SnapshotKey,
        snapshot: DraftSnapshot,
        queue: ReferenceQueue<DraftSnapshot>,
    ) : WeakReference<DraftSnapshot>(snapshot, queue)

    /**
     * revisions is concurrent because revisionState runs outside the state lock; snapshots is a
     * plain map guarded by synchronizing on the map itself inside internLocked.
     */
    private class StoreState {
        val revisions = ConcurrentHashMap<String, RevisionState>()
        val snapshots = LinkedHashMap<SnapshotKey, SnapshotReference>()
        val reclaimed = ReferenceQueue<DraftSnapshot>()
    }

    /**
     * issued is the highest revision handed out, confirmed the highest known to be committed, and
     * latestEdit the newest revision allocated for an edit rather than for cleanup; legacyToken is
     * set only for an old draft lacking revision metadata.
     */
    private class RevisionState(
        issued: Long,
        confirmed: Long,
        val legacyToken: String?,
    ) {
        @Volatile var issued: Long = issued
        var confirmed: Long = confirmed
        var latestEdit: Long = issued
    }

    private val appContext = context.applicationContext
    private val owner = accountId
    private val preferenceName = AccountStorage.draftsName(context, accountId)
    private val preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
    /**
     * Keying by canonical no-backup path plus preferences name makes every DraftStore for the same
     * account and context share reservations and interned snapshots.
     */
    private val state = states.computeIfAbsent(
        appContext.noBackupFilesDir.canonicalPath + ":" + preferenceName,
    ) { StoreState() }

    private fun checkBinding(snapshot: DraftSnapshot, conversationId: String) {
        check(snapshot.owner == owner && snapshot.conversationId == conversationId) {
            "Draft belongs to another account or chat"
        }
    }

    /**
     * Drains collected references first; remove(key, value) deletes only if the map still holds
     * that exact reference, so a newer entry under the same key survives. An existing live
     * snapshot must equal the new one and is returned in its place.
     */
    private fun internLocked(
        snapshot: DraftSnapshot,
        conversationId: String,
    ): DraftSnapshot = synchronized(state.snapshots) {
        checkBinding(snapshot, conversationId)
        while (true) {
            val collected = state.reclaimed.poll() as? SnapshotReference ?: break
            state.snapshots.remove(collected.key, collected)
        }
        val key = SnapshotKey(owner, conversationId, snapshot.token, snapshot.revision)
        state.snapshots[key]?.get()?.let {
            check(it == snapshot) { "Immutable draft revision changed" }
            return@synchronized it
        }
        state.snapshots[key] = SnapshotReference(key, snapshot, state.reclaimed)
        snapshot
    }

    fun read(conversationId: String = "11111111-1111-4111-8111-111111111111"): String =
        readSnapshot(conversationId).text

    /**
     * Runs action under the same monitor as reads and writes, so a caller can combine several
     * steps atomically.
     */
    internal fun <T> withSnapshotLock(action: () -> T): T = synchronized(state) { action() }

    internal fun newSnapshot(value: String, conversationId: String): DraftSnapshot = allocateLocked(value, conversationId)

    internal fun emptySnapshot(id: String): DraftSnapshot =
        DraftSnapshot("", "", 0L, owner, id)

    /**
     * True only when unconsumed and the revision equals both issued and latestEdit; e.g. snapshot
     * 5 becomes stale once any allocation raises issued to 6.
     */
    internal fun isLatestSnapshot(snapshot: DraftSnapshot): Boolean {
        if (snapshot.owner != owner || snapshot.revision <= 0L) return false
        val reservation = revisionState(snapshot.conversationId)
        synchronized(reservation) {
            return !snapshot.consumed && reservation.issued == snapshot.revision && reservation.latestEdit == snapshot.revision
        }
    }

    /**
     * Check and bump happen under one reservation lock, so of two callers holding the same
     * expected snapshot only the first succeeds. Unlike allocateLocked it neither consults nor
     * writes preferences; e.g. expected 4 with issued 4 yields revision 5.
     */
    internal fun compareAndReplaceSnapshot(expected: DraftSnapshot, value: String): DraftSnapshot? {
        if (expected.owner != owner || expected.revision <= 0L) return null
        val conversationId = expected.conversationId
        val reservation = revisionState(conversationId)
        val revision = synchronized(reservation) {
            if (expected.consumed || reservation.issued != expected.revision || reservation.latestEdit != expected.revision) return null
            // addExact throws on overflow instead of wrapping to a negative revision.
            val next = Math.addExact(reservation.issued, 1L)
            reservation.issued = next
            reservation.latestEdit = next
            next
        }
        val snapshot = DraftSnapshot(value, UUID.randomUUID().toString(), revision, owner, conversationId)
        return internLocked(snapshot, conversationId)
    }

    /**
     * The next revision is max(issued, committed)+1, e.g. issued 3 with 7 committed gives 8. With
     * consumedThrough set, this is a cleanup allocation: it fails if an edit newer than the
     * consumed revision exists and leaves latestEdit untouched.
     */
    private fun allocateLocked(
        value: String,
        conversationId: String,
        consumedThrough: Long? = null,
    ): DraftSnapshot {
        val reservation = revisionState(conversationId)
        val revision = synchronized(reservation) {
            check(consumedThrough == null || reservation.latestEdit <= consumedThrough) {
                "A newer draft is awaiting persistence"
            }
            val next = Math.addExact(
                maxOf(reservation.issued, preferences.getLong(revisionKey(conversationId), 0L)),
                1L,
            )
            reservation.issued = next
            if (consumedThrough == null) reservation.latestEdit = next
            next
        }
        return DraftSnapshot(
            text = value,
            token = UUID.randomUUID().toString(),
            revision = revision,
            owner = owner,
            conversationId = conversationId,
        ).let { internLocked(it, conversationId) }
    }

    internal fun readSnapshot(conversationId: String): DraftSnapshot =
        synchronized(state) { readLocked(conversationId) }

    private fun readLocked(conversationId: String): DraftSnapshot {
        val reservation = revisionState(conversationId)
        val storageKey = key(conversationId)
        val stored = preferences.getString(storageKey, "").orEmpty()
        val protectionScope = preferences.getString("protected:$conversationId", null)
        val committedToken = preferences.getString(tokenKey(conversationId), null)
        val committedRevision = preferences.getLong(revisionKey(conversationId), 0L)
        val hasRevisionIdentity = committedToken != null || committedRevision != 0L
        // Token and revision must be both absent, or a canonical UUID string with a positive
        // revision; UUID.fromString throws on malformed input.
        check(!hasRevisionIdentity || (
            committedToken != null &&
                committedRevision > 0L &&
                UUID.fromString(committedToken).toString() == committedToken
            ))
        // Unprotected text must not carry either sealed prefix; v2 records open with token-bound
        // associated data, v1 records with the older per-conversation string, and anything else is
        // rejected.
        val text = when {
            protectionScope == null -> {
                check(!stored.startsWith(PROTECTED_PREFIX) && !stored.startsWith(PROTECTED_V2_PREFIX)) {
                    "Draft protection metadata is missing"
                }
                stored
            }
            stored.isEmpty() -> ""
            stored.startsWith(PROTECTED_V2_PREFIX) -> {
                check(hasRevisionIdentity) { "Draft revision metadata is missing" }
                open(conversationId, protectionScope, stored.removePrefix(PROTECTED_V2_PREFIX), committedToken!!, committedRevision)
            }
            stored.startsWith(PROTECTED_PREFIX) ->
                open(conversationId, protectionScope, stored.removePrefix(PROTECTED_PREFIX), null, 0L)
            else -> error("Protected draft envelope is missing")
        }

        // Records already in current form are returned as stored; v1 records fall through and are
        // rewritten below.
        if (hasRevisionIdentity && (protectionScope == null || stored.isEmpty() || stored.startsWith(PROTECTED_V2_PREFIX))) {
            return internLocked(
                DraftSnapshot(text, committedToken!!, committedRevision, owner, conversationId),
                conversationId,
            )
        }

        // Draft text without revision metadata is migrated under a one-time legacy token.
        if (!hasRevisionIdentity && text.isEmpty()) {
            return DraftSnapshot("", "", 0L, owner, conversationId)
        }
        val migrated = if (hasRevisionIdentity) {
            DraftSnapshot(text, committedToken!!, committedRevision, owner, conversationId)
        } else {
            // Revision 1 matches the issued value revisionState assigns to historical drafts, so
            // writeLocked's revision check passes; rewriting under the current scope reseals the
            // text as v2.
            DraftSnapshot(
                text,
                requireNotNull(reservation.legacyToken),
                1L,
                owner,
                conversationId,
            )
        }
        val migratedWritten = writeLocked(migrated, conversationId, protectionScope)
        check(migratedWritten)
        return internLocked(migrated, conversationId)
    }

    fun write(value: String, conversationId: String = "11111111-1111-4111-8111-111111111111") {
        writeSnapshot(newSnapshot(value, conversationId), conversationId)
    }

    /**
     * Reads the scope at write time, so text written after protect is sealed.
     */
    internal fun writeSnapshot(snapshot: DraftSnapshot, conversationId: String): Boolean =
        synchronized(state) {
            val protectionScope = preferences.getString("protected:$conversationId", null)
            writeLocked(snapshot, conversationId, protectionScope)
        }

    /**
     * Returns false for a revision older than the committed one; an equal revision is accepted
     * only with the same token, which lets protect and migration rewrite a record in place. Empty
     * text is stored as plain "" even under protection.
     */
    private fun writeLocked(
        snapshot: DraftSnapshot,
        conversationId: String,
        protectionScope: String?,
    ): Boolean {
        checkBinding(snapshot, conversationId)
        check(
            snapshot.revision > 0L &&
                snapshot.revision <= revisionState(conversationId).issued,
        )
        val committedRevision = preferences.getLong(revisionKey(conversationId), 0L)
        if (snapshot.revision < committedRevision) return false
        check(
            snapshot.revision != committedRevision ||
                preferences.getString(tokenKey(conversationId), null) == snapshot.token
            ) { "Draft revision identity changed" }
        if (protectionScope == null) {
            val committed = preferences.getString(key(conversationId), "").orEmpty()
            // An unprotected write must never replace an encrypted record.
            check(!committed.startsWith(PROTECTED_PREFIX) && !committed.startsWith(PROTECTED_V2_PREFIX))
        }
        val committedText = if (protectionScope == null || snapshot.text.isEmpty()) {
            snapshot.text
        } else {
            seal(conversationId, protectionScope, snapshot)
        }
        val editor = preferences.edit()
            .putString(key(conversationId), committedText)
            .putString(tokenKey(conversationId), snapshot.token)
            .putLong(revisionKey(conversationId), snapshot.revision)
            // A fresh value makes every commit an actual write.
            .putString(attemptKey(conversationId), UUID.randomUUID().toString())
        // Re-putting the scope keeps it in the same commit as the sealed text.
        protectionScope?.let { editor.putString("protected:$conversationId", it) }
        check(editor.commit()) { "Draft was not saved" }
        // confirmed rises only after commit reports success.
        revisionState(conversationId).confirmed = snapshot.revision
        return true
    }

    /**
     * No-op when confirmed already covers the snapshot; otherwise rereads the record (possibly
     * migrating it), requires it to be at least as new, commits a fresh attempt value and sets
     * confirmed to the stored revision, which may exceed the snapshot's.
     */
    internal fun confirmThrough(snapshot: DraftSnapshot, id: String) {
        synchronized(state) {
            checkBinding(snapshot, id)
            val reservation = revisionState(id)
            check(snapshot.revision > 0L && snapshot.revision <= reservation.issued)
            if (reservation.confirmed >= snapshot.revision) return
            val committed = readLocked(id)
            check(committed.revision >= snapshot.revision) { "Draft revision is not saved" }
            check(preferences.edit().putString(attemptKey(id), UUID.randomUUID().toString()).commit()) {
                "Draft was not saved"
            }
            reservation.confirmed = committed.revision
        }
    }

    /**
     * Marks the interned instance, so a later wasConsumed with an equal snapshot sees the flag.
     */
    internal fun rememberConsumed(snapshot: DraftSnapshot, id: String) {
        synchronized(state) {
            internLocked(snapshot, id).consumed = true
        }
    }

    internal fun wasConsumed(snapshot: DraftSnapshot, id: String): Boolean = synchronized(state) {
        // Revision 0 placeholders are never interned and always report false.
        snapshot.revision > 0L && internLocked(snapshot, id).consumed
    }

    internal fun confirmedRevision(id: String): Long = synchronized(state) {
        revisionState(id).confirmed
    }

    /**
     * If the stored record is exactly the consumed snapshot, an empty draft is written under a
     * cleanup revision; e.g. consumed 5 stored as 5 gives cleared 6, confirmed 6 passes the final
     * check. A newer stored revision is confirmed instead; an older one writes nothing and fails
     * unless confirmed already exceeds it.
     */
    internal fun clearConsumed(snapshot: DraftSnapshot, id: String) {
        synchronized(state) {
            checkBinding(snapshot, id)
            val committed = readLocked(id)
            when {
                committed.token == snapshot.token && committed.revision == snapshot.revision -> {
                    val cleared = allocateLocked("", id, consumedThrough = snapshot.revision)
                    val scope = preferences.getString("protected:$id", null)
                    check(writeLocked(cleared, id, scope))
                }
                committed.revision > snapshot.revision ->
                    // A newer revision is already saved; confirm it instead.
                    confirmThrough(committed, id)
            }
            check(revisionState(id).confirmed > snapshot.revision) {
                "Consumed draft cleanup is not durable"
            }
        }
    }

    /**
     * A scope, once set, cannot change. With no revisioned draft only the scope is recorded;
     * otherwise the current snapshot is rewritten with the same token and revision so it is sealed
     * under the scope.
     */
    fun protect(conversationId: String, scope: String) {
        synchronized(state) {
            val existing = preferences.getString("protected:$conversationId", null)?.also {
                check(it == scope) { "Draft protection context changed" }
            }
            if (existing == null) {
                val snapshot = readLocked(conversationId)
                if (snapshot.revision == 0L) {
                    check(
                        preferences.edit()
                            .putString("protected:$conversationId", scope)
                            .putString(attemptKey(conversationId), UUID.randomUUID().toString())
                            .commit(),
                    )
                } else {
                    check(writeLocked(snapshot, conversationId, scope))
                }
            }
        }
    }

    /**
     * The sealed bytes are Base64 without line wrapping behind the v2 prefix, and use closes the
     * CryptoStore afterwards.
     */
    private fun seal(conversationId: String, protectionScope: String, snapshot: DraftSnapshot): String =
        CryptoStore(appContext, protectionScope).use { store ->
            PROTECTED_V2_PREFIX + Base64.encodeToString(
                store.localSeal(
                    aad(conversationId, snapshot.token, snapshot.revision),
                    snapshot.text.toByteArray(Charsets.UTF_8),
                ),
                Base64.NO_WRAP,
            )
        }

    /**
     * A null token selects the v1 associated data, matching records written before revision
     * metadata existed.
     */
    private fun open(
        conversationId: String,
        protectionScope: String,
        payload: String,
        token: String?,
        revision: Long,
    ): String = CryptoStore(appContext, protectionScope).use { store ->
        store.localOpen(token?.let { aad(conversationId, it, revision) } ?: "draft:$conversationId", Base64.decode(payload, Base64.NO_WRAP))
            .toString(Charsets.UTF_8)
    }

    /**
     * Changing this format would leave existing v2 records unopenable.
     */
    private fun aad(conversationId: String, token: String, revision: Long): String =
        "draft-v2:$owner:$conversationId:$revision:$token"

    /**
     * Skipped, returning false, for protected or sealed drafts or when through does not pass the
     * stored watermark; e.g. watermark 10 rejects 10 but 11 clears the draft and stores 11.
     */
    fun forgetDeletedHistory(
        conversationId: String,
        through: Long,
    ): Boolean = synchronized(state) {
        if (preferences.contains("protected:$conversationId")) return@synchronized false
        val current = preferences.getString(key(conversationId), "").orEmpty()
        if (current.startsWith(PROTECTED_PREFIX) || current.startsWith(PROTECTED_V2_PREFIX)) {
            return@synchronized false
        }
        val deletedKey = "deleted:$conversationId"
        if (through <= preferences.getLong(deletedKey, 0L)) return@synchronized false
        writeLocked(newSnapshot("", conversationId), conversationId, null)
        check(preferences.edit()
            .putLong(deletedKey, through)
            .commit())
        true
    }

    /**
     * The empty draft is written under the current scope before scope and watermark are removed;
     * revision metadata stays, so later revisions keep increasing.
     */
    fun clearConversation(conversationId: String) {
        synchronized(state) {
            writeLocked(newSnapshot("", conversationId), conversationId, preferences.getString("protected:$conversationId", null))
            check(preferences.edit()
                .remove("protected:$conversationId")
                .remove("deleted:$conversationId")
                .commit())
        }
    }

    /**
     * The default conversation id keeps its own preference key; others use a prefixed key.
     */
    private fun key(conversationId: String) =
        if (conversationId == "11111111-1111-4111-8111-111111111111") "first_chat" else "conversation_$conversationId"
    private fun tokenKey(conversationId: String) = "snapshot-token:$conversationId"
    private fun revisionKey(conversationId: String) = "snapshot-revision:$conversationId"
    private fun attemptKey(conversationId: String) = "snapshot-write:$conversationId"

    /**
     * Built once per conversation per StoreState from stored metadata. A non-empty draft with no
     * stored revision gets issued 1 and a fresh legacy token for readLocked's migration, while
     * confirmed stays 0.
     */
    private fun revisionState(conversationId: String): RevisionState = state.revisions.computeIfAbsent(conversationId) {
        val committedRevision = preferences.getLong(revisionKey(conversationId), 0L)
        check(committedRevision >= 0L)
        val hasHistoricalDraft = committedRevision == 0L && preferences.getString(key(conversationId), "").orEmpty().isNotEmpty()
        RevisionState(
            issued = if (hasHistoricalDraft) 1L else committedRevision,
            confirmed = committedRevision,
            legacyToken = if (hasHistoricalDraft) UUID.randomUUID().toString() else null,
        )
    }

    /**
     * The prefixes mark sealed v1 and v2 records.
     */
    companion object {
        private const val PROTECTED_PREFIX = "shumim-draft-v1:"
        private const val PROTECTED_V2_PREFIX = "shumim-draft-v2:"

        // Shared by all stores backed by the same preferences file.
        private val states = ConcurrentHashMap<String, StoreState>()
    }
}
