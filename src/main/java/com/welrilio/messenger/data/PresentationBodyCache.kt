/*
 * Caches decoded values in two access-ordered LRU tiers: a recent tier filled by keepRecent reads
 * and a history tier for everything else, each with half of the entry and byte budgets. open looks
 * in both tiers under the lock, decodes outside it, then stores the result weighted by key length
 * plus valueBytes. Entries demoted from recent fall into history, which evicts its least recently
 * used entries. A generation counter, bumped by every clear, lets open discard results decoded
 * across a clear or disable.
 */
package com.welrilio.messenger.data

// In-memory cache for decoded row bodies. Cache identity always includes the
// encrypted body.
internal class PresentationBodyCache<T>(
    private val maxEntries: Int = 1024,
    private val maxBytes: Long = 4L * 1024 * 1024,
    private val maxRecentChats: Int = 12,
    private val recentPerChat: Int = 32,
    private val valueBytes: (T) -> Long = { 64L },
) {
    init {
        require(
            maxEntries >= 2 &&
                maxBytes >= 2 &&
                maxRecentChats > 0 &&
                recentPerChat > 0,
        )
    }

    internal data class Size(
        val entries: Int,
        val bytes: Long,
    )

    private data class Key(
        val scope: String,
        val chat: String,
        val id: String,
        val ciphertext: String,
    )

    private data class Entry<T>(
        val value: T,
        val bytes: Long,
    )

    private val lock = Any()
    // Integer halving gives history any odd remainder, so maxEntries 5 yields 2 recent and 3
    // history slots. The init check keeps each limit at least 1.
    private val recentLimit = maxEntries / 2
    private val historyLimit = maxEntries - recentLimit
    private val recentByteLimit = maxBytes / 2
    private val historyByteLimit = maxBytes - recentByteLimit
    private var generation = 0L
    private var recentBytes = 0L
    private var historyBytes = 0L
    // Access order makes keys.first() the least recently used key, and even the plain lookup in
    // open moves a key to the end.
    private val recent = LinkedHashMap<Key, Entry<T>>(16, .75f, true)
    private val history = LinkedHashMap<Key, Entry<T>>(16, .75f, true)
    private val recentChats = LinkedHashMap<String, Unit>(16, .75f, true)
    private var enabled = true

    fun clear(): Unit = synchronized(lock) { clearLocked() }

    fun setEnabled(value: Boolean) {
        synchronized(lock) {
            enabled = value
            if (!value) {
                clearLocked()
            }
        }
    }

    private fun clearLocked() {
        generation += 1
        recent.clear()
        history.clear()
        recentChats.clear()
        recentBytes = 0
        historyBytes = 0
    }

    internal fun size(): Size = synchronized(lock) {
        Size(
            entries = recent.size + history.size,
            bytes = recentBytes + historyBytes,
        )
    }

    fun open(
        scope: String,
        chat: String,
        id: String,
        ciphertext: String,
        presentation: Boolean,
        keepRecent: Boolean = false,
        cacheAccess: (Boolean) -> Unit = {},
        decode: () -> T,
    ): T {
        if (!presentation) {
            return decode()
        }
        val key = Key(scope, chat, id, ciphertext)
        // Stays null when the cache is disabled, so the generation check below also refuses to
        // store.
        var observedGeneration: Long? = null
        val hit = synchronized(lock) {
            if (!enabled) {
                null
            } else {
                val found = recent[key] ?: history[key]
                observedGeneration = generation
                // A keepRecent hit goes back through putRecent, which lifts an entry found in
                // history into the recent tier.
                found?.also { if (keepRecent) putRecent(key, it) }?.value
            }
        }
        if (hit != null) {
            cacheAccess(true)
            return hit
        }
        cacheAccess(false)
        val value = decode()
        // Each char counts Char.SIZE_BYTES (2), plus 192 bytes on top. Key lengths summing to 108
        // give 408, and the default valueBytes raises the weight to 472.
        val keyBytes = (scope.length + chat.length + id.length + ciphertext.length)
            .toLong() * Char.SIZE_BYTES + 3 * 64L
        val weight = keyBytes + valueBytes(value).coerceAtLeast(0)
        synchronized(lock) {
            // Skip storing when the cache was cleared or disabled while decoding.
            if (!enabled || observedGeneration != generation) {
                return@synchronized
            }
            val entry = Entry(value, weight)
            if (keepRecent) {
                putRecent(key, entry)
            } else if (key !in recent) {
                putHistory(key, entry)
            }
        }
        return value
    }

    private fun putRecent(key: Key, entry: Entry<T>) {
        // An entry over half the byte budget is not cached at all, not even in history.
        if (entry.bytes > recentByteLimit) {
            return
        }
        history.remove(key)?.also { historyBytes -= it.bytes }
        recent.remove(key)?.also { recentBytes -= it.bytes }
        recentChats.put(key.chat, Unit)
        recent[key] = entry
        recentBytes += entry.bytes
        // Dropping a chat demotes all of its recent entries. The current chat was just touched, so
        // it is never the one dropped.
        while (recentChats.size > maxRecentChats) {
            val oldest = recentChats.keys.first()
            recentChats.remove(oldest)
            recent.keys.filter { it.chat == oldest }.forEach(::demote)
        }
        // Removes this chat's oldest entries first. The count can only exceed recentPerChat when
        // there are two or more, so the new entry, which is last, survives.
        while (recent.keys.count { it.chat == key.chat } > recentPerChat) {
            demote(recent.keys.first { it.chat == key.chat })
        }
        while (recent.size > recentLimit || recentBytes > recentByteLimit) {
            demote(recent.keys.first())
        }
    }

    private fun demote(key: Key) {
        val entry = recent.remove(key) ?: return
        recentBytes -= entry.bytes
        putHistory(key, entry)
    }

    private fun putHistory(key: Key, entry: Entry<T>) {
        // Because the entry fits this byte limit and historyLimit is at least 1, the loop below
        // never evicts the entry just added.
        if (entry.bytes > historyByteLimit) {
            return
        }
        history.remove(key)?.also { historyBytes -= it.bytes }
        history[key] = entry
        historyBytes += entry.bytes
        while (history.size > historyLimit || historyBytes > historyByteLimit) {
            val oldest = history.keys.first()
            history.remove(oldest)?.also { historyBytes -= it.bytes }
        }
    }
}
