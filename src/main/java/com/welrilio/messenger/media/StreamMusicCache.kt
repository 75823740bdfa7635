/*
 * Hands out one media3 SimpleCache per owner UUID, each in its own cache-dir folder and capped at
 * 128 MiB by least-recently-used eviction.
 */
package com.welrilio.messenger.media

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.util.LinkedHashMap
import java.util.UUID

/** Кэш стрима музыки для каждого владельца с LRU-вытеснением. */
object StreamMusicCache {
    private const val LIMIT = 128L * 1024 * 1024
    private val caches = LinkedHashMap<String, SimpleCache>()

    @Synchronized
    fun get(context: Context, owner: String): SimpleCache {
        require(UUID.fromString(owner).toString() == owner)
        // Instances are kept for the life of the process because SimpleCache allows only one
        // instance per folder; nothing here ever releases them.
        return caches.getOrPut(owner) {
            SimpleCache(File(context.cacheDir, "music-stream-$owner"),
            LeastRecentlyUsedCacheEvictor(LIMIT), StandaloneDatabaseProvider(context))
        }
    }
}
