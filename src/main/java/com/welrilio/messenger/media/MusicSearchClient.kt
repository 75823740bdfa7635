/*
 * Runs rate-limited music searches through a replaceable request function and keeps a small
 * per-instance cache keyed by normalised query words. A cache hit returns at once. A miss waits on
 * a mutex shared by all instances, is spaced from the previous search, runs the request under
 * cancellation, then caches the parsed result.
 */
package com.welrilio.messenger.media

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MusicSearchClient(private val exchange: (String, VkMusicRequestCancellation) -> String = ::vkGuestSearchRequest) {
    private data class Cached(val time: Long, val value: MusicSearchResults)

    private val cache = LinkedHashMap<String, Cached>()

    suspend fun search(query: String): MusicSearchResults {
        val clean = query.trim()
        require(clean.length in 2..160 && clean.none(Char::isISOControl))
        /**
         * A query that yields no search words returns empty results without using the cache or
         * network.
         */
        val key = musicSearchWords(clean).joinToString(" ").ifBlank { return MusicSearchResults(emptyList(), emptyList()) }
        // Cached results stay valid for ten minutes.
        cache[key]?.takeIf { System.nanoTime() - it.time < 600_000_000_000L }?.let { return it.value }
        searchGate.withLock {
            // Searches from all clients are spaced at least 2.1 seconds apart.
            val wait = 2_100_000_000L - (System.nanoTime() - lastSearch)
            // Nanoseconds become milliseconds, rounded up: if the last search was 0.5 s ago,
            // 1_600_000_000 ns remain and the delay is 1601 ms.
            if (wait > 0L) delay(wait / 1_000_000L + 1L)
            currentCoroutineContext().ensureActive()
            lastSearch = System.nanoTime()
            val result = cancellableMusicRequest { VkGuestSearch.parse(exchange(clean, it), clean) }
            // A search cancelled during the request is not cached.
            currentCoroutineContext().ensureActive()
            cache[key] = Cached(System.nanoTime(), result)
            // Drop the oldest entries beyond twelve.
            while (cache.size > 12) cache.remove(cache.keys.first())
            return result
        }
    }

    companion object {
        private val searchGate = Mutex()
        private var lastSearch = 0L
    }
}
