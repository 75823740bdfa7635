/*
 * Keeps a shelf's saved tracks offline. Attachment-backed music is copied into the shelf's
 * attachment storage, and streamed tracks are downloaded into a media cache per storage directory,
 * with cache keys scoped by a digest of the track key. download fills a record, present and the
 * read helpers check it, and remove deletes it. Downloads run one at a time under a global mutex
 * and also take a per-track mutex that remove shares, so remove waits for a running download of
 * the same track. Before each commit the shelf's generation is re-checked, so a request that was
 * superseded stores nothing.
 */
package com.welrilio.messenger.media

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.AtomicFile
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.hls.offline.HlsDownloader
import androidx.media3.exoplayer.offline.Downloader
import androidx.media3.exoplayer.offline.ProgressiveDownloader
import com.welrilio.messenger.network.PendingEnrollment
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object ShumotekaOffline {
    /**
     * Keyed by storage directory path, so each shelf directory gets exactly one SimpleCache
     * instance, opened on first use and reused afterwards.
     */
    private val caches = linkedMapOf<String, SimpleCache>()
    /**
     * Holds the downloader currently running for each owner:key id, so cancel and cancelAccount
     * can stop it from outside the download coroutine.
     */
    internal val transfers = ConcurrentHashMap<String, Downloader>()
    /**
     * Taken by every download before its track lock, so only one download runs at a time across
     * all owners.
     */
    private val serial = Mutex()
    /**
     * Entries are created on demand and never removed; download and remove for the same owner and
     * key share one mutex.
     */
    private val trackLocks = ConcurrentHashMap<String, Mutex>()
    private fun trackLock(owner: String, key: String): Mutex = trackLocks.getOrPut(id(owner, key)) { Mutex() }
    internal fun id(owner: String, key: String) = "$owner:$key"
    /**
     * Every cache key for a track starts with this digest plus a colon, which lets present and
     * remove find a track's entries with a prefix scan of the shared cache.
     */
    private fun prefix(key: String) = "${Photo.digest(key.toByteArray(Charsets.UTF_8))}:"

    /**
     * Synchronized because the lookup-or-create on the plain linked map must not run concurrently;
     * checkCurrent runs first, so a shelf that is no longer current never opens a cache.
     */
    @Synchronized
    @OptIn(UnstableApi::class)
    private fun cache(context: Context, shelf: Shumoteka): SimpleCache {
        shelf.checkCurrent()
        val path = shelf.storage.directory.path
        return caches.getOrPut(path) {
            SimpleCache(
                File(shelf.storage.directory, "streams"),
                NoOpCacheEvictor(),
                StandaloneDatabaseProvider(context)
            )
        }
    }

    /**
     * Builds a data source factory over the shelf's cache that rewrites each cache key to the
     * track prefix plus the spec's own key, or its URI if it has none. This way one cache can hold
     * many tracks' segments without collisions.
     */
    @OptIn(UnstableApi::class)
    internal fun factory(
        context: Context,
        shelf: Shumoteka,
        key: String,
        upstream: DataSource.Factory? = null
    ): CacheDataSource.Factory {
        val scope = prefix(key)
        return CacheDataSource.Factory()
            .setCache(cache(context, shelf))
            .setCacheKeyFactory { spec -> scope + (spec.key ?: spec.uri.toString()) }
            .setUpstreamDataSourceFactory(upstream)
    }

    fun present(context: Context, shelf: Shumoteka, row: ShumotekaRecord): Boolean {
        // A record counts only once it is complete and its shelf is still current; an unfinished
        // or stale record is reported absent even if data exists.
        if (!shelf.current() || !row.complete) return false
        val music = row.entry.selection.music
        if (music != null) {
            val file = shelf.storage.attachment(music)
            // A length check only; musicBytes additionally verifies the SHA-256 before handing out
            // the content.
            return file.isFile && file.length() == music.size.toLong()
        }
        // Stream tracks count as present as soon as any cache key carries the track prefix,
        // without checking how many bytes are cached.
        if (row.streamUri != null) return cache(context, shelf).keys.any { it.startsWith(prefix(row.entry.key)) }
        return false
    }

    fun hasMusic(context: Context, owner: String, music: Music): Boolean =
        runCatching {
            val shelf = Shumoteka.forOwner(context, owner)
            val row = shelf.record(MusicSelection(music).key)
            row != null && row.entry.selection.music == music && present(context, shelf, row)
        }.getOrDefault(false)

    fun musicBytes(context: Context, owner: String, music: Music): ByteArray? {
        val shelf = Shumoteka.forOwner(context, owner)
        return try {
            val row = shelf.record(MusicSelection(music).key) ?: return null
            if (row.entry.selection.music != music || !present(context, shelf, row)) return null
            val bytes = AtomicFile(shelf.storage.attachment(music)).readFully()
            // A size or digest mismatch throws here and falls into the generic catch, so a corrupt
            // file is reported as null.
            require(bytes.size.toLong() == music.size.toLong() && Photo.digest(bytes) == music.sha256)
            // Checked after reading, so content read while the shelf was being replaced is not
            // returned.
            shelf.checkCurrent()
            bytes
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // May itself throw when the shelf is stale, so callers see that error rather than a
            // null for a shelf that is gone.
            shelf.checkCurrent()
            null
        }
    }

    data class PlaybackSource(val uri: String, val factory: CacheDataSource.Factory)

    fun playbackSource(context: Context, owner: String, track: VkTrack): PlaybackSource? {
        val shelf = Shumoteka.forOwner(context, owner)
        return try {
            val row = shelf.record(MusicSelection(vk = track).key) ?: return null
            if (!present(context, shelf, row)) return null
            // present already guarantees a stream URI for a VK record without music; the returned
            // factory reads with the track's scoped keys.
            PlaybackSource(requireNotNull(row.streamUri), factory(context, shelf, row.entry.key))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            shelf.checkCurrent()
            null
        }
    }

    fun cancel(owner: String, key: String) {
        transfers[id(owner, key)]?.cancel()
    }

    fun cancelAccount(owner: String) {
        // Matches the owner:key format built by id, so every transfer of this owner is cancelled.
        transfers.filterKeys { it.startsWith("$owner:") }.values.forEach(Downloader::cancel)
    }

    suspend fun remove(context: Context, shelf: Shumoteka, row: ShumotekaRecord): Unit = trackLock(shelf.owner, row.entry.key).withLock {
        shelf.checkCurrent()
        row.entry.selection.music?.let { AtomicFile(shelf.storage.attachment(it)).delete() }
        if (row.entry.selection.vk != null) {
            val active = cache(context, shelf)
            // Collects the keys into a list before removing, so the cache's key set is not changed
            // while it is being iterated.
            active.keys.filter { it.startsWith(prefix(row.entry.key)) }.forEach(active::removeResource)
        }
    }

    @OptIn(UnstableApi::class)
    suspend fun download(context: Context, shelf: Shumoteka, key: String, generation: Long): Unit = serial.withLock {
        trackLock(shelf.owner, key).withLock {
        withContext(Dispatchers.IO) {
        val row = shelf.record(key) ?: return@withContext
        // The generation guard means a download that was queued but then superseded or withdrawn
        // does nothing.
        if (!shelf.requested(key, generation)) return@withContext
        row.entry.selection.music?.let { music ->
            val files = PhotoFiles(context, shelf.owner)
            if (!files.exists(music)) {
                requestMaterialDownload(context, shelf.owner, music)
                // Polls up to 20 times at 500 ms, about ten seconds. Once the file appears, the
                // remaining iterations return at once without delaying. Each poll also aborts if
                // the shelf stopped being current.
                repeat(20) {
                    if (files.exists(music)) return@repeat
                    delay(500)
                    shelf.checkCurrent()
                }
                if (!files.exists(music)) throw IOException("Attachment is still downloading")
            }
            val bytes = files.bytes(music)
            try {
                // Shares the commit lock with enrollment, and re-checks currency and generation
                // inside it, so a save cannot interleave with a shelf switch.
                synchronized(PendingEnrollment.commitLock) {
                    shelf.checkCurrent()
                    if (shelf.requested(key, generation)) {
                        shelf.storage.saveAttachment(music, bytes)
                        shelf.finish(key, bytes.size.toLong(), generation)
                    }
                }
            } finally {
                // Zeroes the plaintext copy whether or not it was saved.
                bytes.fill(0)
            }
            return@withContext
        }

        val track = requireNotNull(row.entry.selection.vk)
        // Tries the guest API first. On a VkMusicFailure it falls back to the web API, but only
        // when a session is stored; the session supplier yields it only while the stored session
        // is unchanged. The resolved URI is recorded on the shelf under this generation.
        suspend fun resolve(): Pair<String, VkWebSession?> {
            val access = VkWebMusicAccess(context)
            val stored = access.load()
            val value = cancellableMusicRequest { cancellation ->
                try {
                    VkGuestMusicApi { request -> vkGuestTrackRequest(request, cancellation) }.resolve(track) to null
                } catch (failure: VkMusicFailure) {
                    if (stored == null) throw failure
                    VkWebMusicApi({ access.load()?.takeIf { it == stored } }) { session, request ->
                        vkWebMusicRequest(session, request, cancellation)
                    }.resolve(track) to stored
                }
            }
            shelf.checkCurrent()
            shelf.setStream(key, value.first, generation)
            return value
        }

        // Starts from the previously resolved URI with no session, so a stored URI is tried before
        // any network resolve.
        var vk = row.streamUri to (null as VkWebSession?)
        if (vk.first == null) vk = resolve()
        repeat(2) { attempt ->
            if (!shelf.requested(key, generation)) return@withContext
            var lastNotification = 0L
            var committed = 0L
            try {
                val stream = requireNotNull(vk.first)
                // HTTP requests use the session's user agent and music domain when a web session
                // resolved the URI, and the guest defaults otherwise. The lambda re-checks the
                // generation on every request.
                val upstream = DataSource.Factory {
                    ShumotekaHttpDataSource(
                        vk.second?.userAgent ?: "shumIM/guest-audio (Android)",
                        "https://${vk.second?.musicDomain() ?: "vk.com"}/"
                    ) {
                        shelf.requested(key, generation)
                    }
                }
                val item = MediaItem.fromUri(stream)
                // The owner's stream cache is read but not written, because the write sink is
                // null. Audio already cached for playback is reused, and new bytes go only into
                // the shelf cache through the outer factory.
                val writer = CacheDataSource.Factory()
                    .setCache(com.welrilio.messenger.media.StreamMusicCache.get(context, shelf.owner))
                    .setCacheKeyFactory { spec -> spec.uri.toString() }
                    .setCacheWriteDataSinkFactory(null)
                    .setUpstreamDataSourceFactory(upstream)
                val cache = factory(context, shelf, key, writer)
                // The URI path decides the downloader: a case-insensitive .m3u8 suffix means an
                // HLS playlist, anything else is fetched as one progressive file.
                val downloader = if (Uri.parse(stream).path.orEmpty().endsWith(".m3u8", true)) {
                    HlsDownloader(item, cache)
                } else {
                    ProgressiveDownloader(item, cache)
                }
                transfers[id(shelf.owner, key)] = downloader
                try {
                    // Media3's downloader is blocking; run it interruptibly so cancelling the coroutine
                    // interrupts the download.
                    kotlinx.coroutines.runInterruptible(Dispatchers.IO) {
                        downloader.download { length, downloaded, percentDecimal ->
                            committed = downloaded
                            val now = SystemClock.elapsedRealtime()
                            // Throttles shelf updates to one every 200 ms. Total is omitted when
                            // length is negative (unknown). Progress turns a percentage into a
                            // fraction, for example 42.5 becomes 0.425, and is dropped when not
                            // finite or negative.
                            if (now - lastNotification >= 200) {
                                lastNotification = now
                                shelf.updateDownload(
                                    key,
                                    ShumotekaDownload(
                                        phase = ShumotekaDownloadPhase.DOWNLOADING,
                                        bytes = downloaded,
                                        total = length.takeIf { it >= 0 },
                                        progress = percentDecimal.takeIf { it.isFinite() && it >= 0f }?.div(100f)
                                    ),
                                    generation
                                )
                            }
                        }
                    }
                    // A cancellation that arrives just as the blocking download returns still
                    // stops here, before finish.
                    coroutineContext.ensureActive()
                    if (shelf.requested(key, generation)) shelf.finish(key, committed, generation)
                    return@withContext
                } finally {
                    // Two-argument remove clears the entry only if it still maps to this
                    // downloader, so a newer transfer for the same id stays registered.
                    transfers.remove(id(shelf.owner, key), downloader)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Walks the cause chain for the first HTTP failure, because the downloader may
                // wrap it.
                val status = generateSequence<Throwable>(failure) { it.cause }
                    .filterIsInstance<ShumotekaHttpFailure>()
                    .firstOrNull()
                    ?.status
                // Only the first attempt may retry, and only on 401, 403, 404 or 410. For example,
                // an expired stored URI answering 403 triggers one fresh resolve; a second
                // failure, or any other status, propagates.
                if (attempt != 0 || status !in setOf(401, 403, 404, 410)) {
                    throw failure
                }
                vk = resolve()
            }
        }
        }
        }
    }
}
