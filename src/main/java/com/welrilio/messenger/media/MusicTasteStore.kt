/*
 * Keeps a per-track listen and skip history as JSON in ShumotekaStorage, loaded lazily and then
 * cached in memory. Reads and updates run on the IO dispatcher under one mutex. Both paths check
 * current() and return nothing or skip writing while it is false.
 */
package com.welrilio.messenger.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class MusicTasteStore(
    private val storage: ShumotekaStorage,
    private val current: () -> Boolean,
    private val scope: CoroutineScope,
) {
    /**
     * Serializes cache access and storage writes between snapshot and record coroutines.
     */
    private val mutex = Mutex()
    /**
     * Null until the first read; after that the list is reused without touching storage.
     */
    private var loaded: List<MusicTaste>? = null

    // Any malformed or out-of-range stored data yields an empty list, which is cached.
    private fun read(): List<MusicTaste> {
        loaded?.let { return it }
        return runCatching {
            val raw = storage.readTaste() ?: return@runCatching emptyList()
            // Payloads over 512 KiB are rejected before parsing, and the error falls through to
            // the empty result.
            require(raw.length <= 512 * 1024)
            val root = JSONObject(raw)
            require(root.getInt("version") == 1)
            val values = root.getJSONArray("tracks")
            // At most 256 tracks, the same cap record applies when writing.
            require(values.length() <= 256)
            List(values.length()) { index ->
                val item = values.getJSONObject(index)
                MusicTaste(
                    MusicSeed(item.getString("artist"), item.getString("title")),
                    item.getInt("listened"),
                    item.getInt("skipped"),
                    item.getLong("at")
                ).also {
                    require(it.seed.valid() && it.listened in 0..1000 && it.skipped in 0..1000 && it.lastAt >= 0)
                }
            }
        }.getOrDefault(emptyList()).also { loaded = it }
    }
    /**
     * Returns a copy of the cached list, or an empty list without reading storage when current()
     * is false.
     */
    suspend fun snapshot(): List<MusicTaste> = withContext(Dispatchers.IO) {
        mutex.withLock { if (current()) read().toList() else emptyList() }
    }

    /**
     * Returns immediately and updates in a coroutine on scope. A skip adds one to skipped, and
     * anything else adds one to listened, each capped at 1000, so 999 listens become 1000 and then
     * stay there.
     */
    fun record(selection: MusicSelection, skipped: Boolean) {
        val seed = selection.discoverySeed()
        if (!seed.valid()) return
        scope.launch(Dispatchers.IO) {
            mutex.withLock {
                if (!current()) return@withLock
                val values = read()
                val previous = values.find { it.seed.identity == seed.identity }
                    ?: MusicTaste(seed)
                val updated = previous.copy(
                    listened = (previous.listened + if (skipped) 0 else 1).coerceAtMost(1000),
                    skipped = (previous.skipped + if (skipped) 1 else 0).coerceAtMost(1000),
                    lastAt = System.currentTimeMillis()
                )
                // Most recent entry first, capped at 256 tracks.
                val next = (listOf(updated) + values.filterNot { it.seed.identity == seed.identity }).take(256)
                runCatching {
                    // current() is checked again after the merge, so nothing is written if it
                    // turned false meanwhile; a failed write is swallowed and leaves the cache
                    // unchanged.
                    if (current()) storage.writeTaste(
                        JSONObject()
                            .put("version", 1)
                            .put("tracks", JSONArray(next.map {
                                JSONObject()
                                    .put("artist", it.seed.artist)
                                    .put("title", it.seed.title)
                                    .put("listened", it.listened)
                                    .put("skipped", it.skipped)
                                    .put("at", it.lastAt)
                            }))
                            .toString()
                    )
                    if (current()) loaded = next
                }
            }
        }
    }
}
