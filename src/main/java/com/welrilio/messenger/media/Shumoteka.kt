/*
 * Keeps one music library per account: a catalog of tracks and playlists that is read from
 * ShumotekaStorage once, cached in memory and republished through StateFlows after every change.
 * All edits run through changeCatalog, which writes the catalog to storage before it updates the
 * cache and the flows. Offline downloads run as WorkManager jobs keyed by owner and track. A
 * per-record generation counter ties each job to the request that started it, so callbacks from
 * stale work change nothing. Every read and write first checks that the instance is still current
 * for the signed-in device and that the instance has not been closed.
 */
package com.welrilio.messenger.media

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.welrilio.messenger.AccountStorage
import com.welrilio.messenger.R
import com.welrilio.messenger.data.MessageDatabase
import com.welrilio.messenger.data.socialSnapshot
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.network.DeviceIdentity
import com.welrilio.messenger.network.NetworkConfig
import com.welrilio.messenger.network.PendingEnrollment
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Built only through the companion, which keeps one instance per owner until deactivateAccount
 * removes and closes it.
 */
internal class Shumoteka private constructor(
    context: Context,
    val owner: String
) {
    private val app = context.applicationContext
    /**
     * The storage is bound to this owner and to the encryption server id from the build config.
     */
    internal val storage = ShumotekaStorage(
        context = app,
        owner = owner,
        server = NetworkConfig.fromBuild().encryptionServerId
    )
    /**
     * Guards records, playlists, pauseJobs and the published flows; changeCatalog and schedule
     * take PendingEnrollment.commitLock before it, never after.
     */
    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Created on first use of taste, so an instance that never reads it builds no store.
     */
    private val tasteDelegate = lazy { MusicTasteStore(storage, TasteCurrentCheck(this), scope) }
    internal val taste: MusicTasteStore by tasteDelegate
    /**
     * Discovery runs on its own main-thread scope, so deactivate can cancel it separately from the
     * IO scope.
     */
    private val discoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val discoveryDelegate = lazy {
        musicDiscovery(app, this, discoveryScope)
    }
    internal val discovery by discoveryDelegate
    @Volatile
    private var closed = false
    /**
     * Null until the first successful loadLocked; after that it is the cached copy that every
     * change replaces.
     */
    private var records: List<ShumotekaRecord>? = null
    private var playlists: List<ShumotekaPlaylist> = emptyList()
    /**
     * Holds the latest pause job for each track key, so later pause, save and playlist downloads
     * can wait for it to finish.
     */
    private val pauseJobs = linkedMapOf<String, Job>()
    private val mutableEntries = MutableStateFlow<List<ShumotekaEntry>>(emptyList())
    private val mutablePlaylists = MutableStateFlow<List<ShumotekaPlaylist>>(emptyList())
    private val mutableDownloads = MutableStateFlow<Map<String, ShumotekaDownload>>(emptyMap())
    private val mutableLoaded = MutableStateFlow(false)
    private val mutableError = MutableStateFlow<String?>(null)

    val entries: StateFlow<List<ShumotekaEntry>> = mutableEntries.asStateFlow()
    val playlistEntries: StateFlow<List<ShumotekaPlaylist>> = mutablePlaylists.asStateFlow()
    val downloads: StateFlow<Map<String, ShumotekaDownload>> = mutableDownloads.asStateFlow()
    val loaded: StateFlow<Boolean> = mutableLoaded.asStateFlow()
    val error: StateFlow<String?> = mutableError.asStateFlow()

    init {
        // The first load starts in the background, and loaded stays false until it settles.
        scope.launch { retryLoad() }
    }

    /**
     * Loads the catalog and re-enqueues each record that was requested but not completed, using
     * KEEP so work already queued for that name stays in place. Once records are cached, a retry
     * does not read storage again, but it still runs the resume step.
     */
    suspend fun retryLoad() = withContext(Dispatchers.IO) {
        if (!current()) return@withContext
        mutableLoaded.value = false
        try {
            val resume = synchronized(lock) {
                checkCurrent()
                loadLocked()
                    .filter { it.requested && !it.complete }
                    .map { it.entry.key to it.generation }
            }
            mutableError.value = null
            resume.forEach { (key, generation) -> schedule(key, generation) }
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            // No error is shown if the account changed while loading, because the instance is then
            // stale.
            if (current()) {
                mutableError.value = uiText(
                    R.string.shumoteka_storage_error,
                    "Не удалось открыть Шумотеку. Попробуй ещё раз"
                )
            }
        } finally {
            // Set in finally, so the UI stops waiting whether the load succeeded or failed, unless
            // the account changed meanwhile.
            if (current()) mutableLoaded.value = true
        }
    }

    /**
     * Returns false after deactivate, during logout, or once the device identity no longer matches
     * the owner this instance was built for.
     */
    internal fun current(): Boolean =
        !closed && !AccountStorage.loggingOut(app) && DeviceIdentity(app).id == owner

    internal fun checkCurrent() {
        check(current()) { "Account changed" }
    }

    /**
     * The caller must hold lock. A storage read failure propagates with records still null, so the
     * next call tries the read again.
     */
    private fun loadLocked(): List<ShumotekaRecord> {
        records?.let { return it }
        val catalog = storage.read()
        val loaded = catalog.records
        playlists = catalog.playlists
        // Checked again after the read, which may be slow, so data from one account is never
        // published into an instance whose account has changed.
        checkCurrent()
        mutableError.value = null
        records = loaded
        publishLocked(loaded)
        mutableLoaded.value = true
        return loaded
    }

    /**
     * Rebuilds the downloads map from the records, so keys that are no longer in the catalog drop
     * out. A complete record always shows SAVED with total equal to bytes. Otherwise any live
     * state such as QUEUED or a progress value is kept. Failing that, a requested record shows
     * PAUSED and any other record shows the default state.
     */
    private fun publishLocked(found: List<ShumotekaRecord>) {
        mutablePlaylists.value = playlists
        mutableEntries.value = found.map { it.entry }
        mutableDownloads.value = found.associate { record ->
            record.entry.key to when {
                record.complete -> ShumotekaDownload(
                    phase = ShumotekaDownloadPhase.SAVED,
                    bytes = record.bytes,
                    total = record.bytes
                )
                else -> mutableDownloads.value[record.entry.key]
                    ?: when {
                        record.requested -> ShumotekaDownload(
                            phase = ShumotekaDownloadPhase.PAUSED,
                            bytes = record.bytes
                        )
                        else -> ShumotekaDownload()
                    }
            }
        }
    }

    internal fun change(update: (List<ShumotekaRecord>) -> List<ShumotekaRecord>) {
        changeCatalog { value -> value.withRecords(update(value.records)) }
    }

    /**
     * Storage is written before the cache, so if write throws, records, playlists and the flows
     * keep their old values. If the account changes during the write, the second check throws, and
     * nothing is published.
     */
    private fun changeCatalog(update: (ShumotekaCatalog) -> ShumotekaCatalog) {
        synchronized(PendingEnrollment.commitLock) {
            synchronized(lock) {
                checkCurrent()
                val updated = update(ShumotekaCatalog(loadLocked(), playlists))
                storage.write(updated)
                checkCurrent()
                mutableError.value = null
                records = updated.records
                playlists = updated.playlists
                publishLocked(updated.records)
            }
        }
    }

    suspend fun createPlaylist(name: String): String =
        withContext(Dispatchers.IO) {
            // The id is generated before the change, so the caller gets the id that is stored in
            // the catalog.
            UUID.randomUUID().toString().also { id ->
                changeCatalog { it.create(name, id) }
            }
        }

    suspend fun renamePlaylist(id: String, name: String) = withContext(Dispatchers.IO) {
        changeCatalog { it.rename(id, name) }
    }

    suspend fun deletePlaylist(id: String) = withContext(Dispatchers.IO) {
        changeCatalog { it.delete(id) }
    }

    suspend fun addToPlaylists(keys: List<String>, ids: Set<String>) =
        withContext(Dispatchers.IO) {
            changeCatalog { it.addTracks(keys, ids) }
        }

    suspend fun addToPlaylists(entry: ShumotekaEntry, ids: Set<String>) =
        withContext(Dispatchers.IO) {
            checkCurrent()
            // The record is built outside the locks because resolveSourceLabel may open the
            // message database.
            val stored = ShumotekaRecord(
                entry.copy(
                    sourceLabel = resolveSourceLabel(entry.selection, entry.sourceLabel),
                    addedAt = System.currentTimeMillis()
                )
            )
            changeCatalog { it.addSelection(stored, ids) }
        }

    suspend fun removeFromPlaylist(id: String, key: String) = withContext(Dispatchers.IO) {
        changeCatalog { it.removeTrack(id, key) }
    }

    suspend fun moveInPlaylist(id: String, key: String, before: String?) =
        withContext(Dispatchers.IO) {
            changeCatalog { it.moveTrack(id, key, before) }
        }

    /**
     * Marks every playlist track that needs downloading as requested under a new generation, shows
     * it as QUEUED, and returns the job that enqueues the work. requireNotNull throws
     * IllegalArgumentException if the playlist does not exist.
     */
    suspend fun downloadPlaylist(id: String): Job = withContext(Dispatchers.IO) {
        val tracks = synchronized(lock) {
            loadLocked()
            val playlist = requireNotNull(playlists.find { it.id == id })
            playlist.trackKeys.toSet()
        }
        // Waits for pending pause jobs on these tracks; otherwise a pause finishing later could
        // clear the new request.
        synchronized(lock) { tracks.mapNotNull { pauseJobs[it] } }.forEach { it.join() }
        val scheduled = mutableListOf<ShumotekaRecord>()
        changeCatalog { catalog ->
            val playlist = requireNotNull(catalog.playlists.find { it.id == id })
            val selected = playlist.trackKeys.toHashSet()
            catalog.withRecords(
                catalog.records.map { record ->
                    if (record.entry.key !in selected || record.requested) return@map record
                    // A complete record whose file is still present is left alone. A complete
                    // record whose file is gone is downloaded again.
                    if (record.complete &&
                        ShumotekaOffline.present(app, this@Shumoteka, record)
                    ) {
                        record
                    } else {
                        record
                            .copy(
                                requested = true,
                                complete = false,
                                generation = Math.addExact(record.generation, 1L)
                            )
                            .also(scheduled::add)
                    }
                }
            )
        }
        scheduled.forEach { record ->
            updateDownload(
                record.entry.key,
                ShumotekaDownload(ShumotekaDownloadPhase.QUEUED, record.bytes),
                record.generation
            )
        }
        scope.launch { downloadPlaylistPending(scheduled) }
    }

    internal fun record(key: String): ShumotekaRecord? = synchronized(lock) {
        checkCurrent()
        loadLocked().firstOrNull { it.entry.key == key }
    }

    internal fun hasPlaylist(id: String): Boolean = synchronized(lock) {
        checkCurrent()
        loadLocked()
        playlists.any { it.id == id }
    }

    /**
     * Builds a shareable manifest of the playlist's tracks in playlist order and validates it
     * before returning, so an invalid manifest throws here.
     */
    internal fun playlistSnapshot(id: String): PlaylistManifest = synchronized(lock) {
        checkCurrent()
        val found = loadLocked()
        val playlist = requireNotNull(playlists.find { it.id == id })
        PlaylistManifest(
            name = playlist.name,
            tracks = playlist
                .entries(found.map { it.entry })
                .map(ShumotekaEntry::selection)
        ).also(PlaylistManifest::validate)
    }

    /**
     * Imports a received manifest under the given id. If a playlist with that id already exists,
     * the catalog is left unchanged, and the id is still returned. guard runs after validation and
     * before any write, so it can abort the install by throwing.
     */
    internal fun installPlaylist(
        id: String,
        manifest: PlaylistManifest,
        saved: Set<String>,
        guard: () -> Unit = {}
    ): String {
        manifest.validate()
        guard()
        changeCatalog { catalog ->
            if (catalog.playlists.any { it.id == id }) return@changeCatalog catalog
            val records = manifest.tracks.map { selection ->
                ShumotekaRecord(
                    entry = ShumotekaEntry(
                        selection = selection,
                        sourceLabel = manifest.name,
                        addedAt = System.currentTimeMillis()
                    ),
                    complete = selection.key in saved,
                    bytes = if (selection.key in saved) selection.music?.size?.toLong() ?: 0L else 0L
                )
            }
            catalog.importPlaylist(id, manifest.name, records)
        }
        return id
    }

    suspend fun add(selection: MusicSelection, sourceLabel: String? = null) =
        withContext(Dispatchers.IO) {
            checkCurrent()
            val label = resolveSourceLabel(selection, sourceLabel)
            change { list ->
                if (list.any { it.entry.key == selection.key }) return@change list
                listOf(
                    ShumotekaRecord(
                        ShumotekaEntry(
                            selection = selection,
                            sourceLabel = label,
                            addedAt = System.currentTimeMillis()
                        )
                    )
                ) + list
            }
        }

    private fun resolveSourceLabel(
        selection: MusicSelection,
        sourceLabel: String?
    ): String? {
        sourceLabel?.trim()
            ?.take(256)
            ?.filter { it == ' ' || !Character.isISOControl(it) }
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }
        val music = selection.music ?: return null
        return MessageDatabase(app, owner).use { database ->
            database.socialSnapshot()
                ?.conversations
                ?.firstOrNull { it.conversationId == music.conversationId }
                ?.title
        }
    }

    suspend fun remove(key: String) {
        // Offline data is cleared before the record is dropped, because removeOffline needs the
        // record to find the files.
        removeOffline(key)
        withContext(Dispatchers.IO) { change { list -> list.filterNot { it.entry.key == key } } }
    }

    /**
     * Waits for any pending pause, then starts a new download generation and enqueues with REPLACE
     * so any old job is replaced. Example: a record at generation 3 moves to 4, and a later
     * finish(key, bytes, 3) from old work has no effect.
     */
    suspend fun saveOffline(key: String) = withContext(Dispatchers.IO) {
        val pausing = synchronized(lock) { pauseJobs[key] }
        pausing?.join()
        // Returns quietly if the track is not in the library.
        val before = record(key) ?: return@withContext
        if (before.complete && ShumotekaOffline.present(app, this@Shumoteka, before)) {
            return@withContext
        }
        // Captured from inside the change lambda. It stays 0 only if the record disappeared
        // between record() and change.
        var generation = 0L
        change { list ->
            list.map { record ->
                if (record.entry.key != key) record else {
                    generation = Math.addExact(record.generation, 1L)
                    record.copy(requested = true, complete = false, generation = generation)
                }
            }
        }
        updateDownload(
            key,
            ShumotekaDownload(ShumotekaDownloadPhase.QUEUED, before.bytes),
            generation
        )
        schedule(key, generation, replace = true)
    }

    /**
     * Stops work for the track at once, then records the pause in a background job chained after
     * any earlier pause for the same key.
     */
    fun cancelDownload(key: String) {
        ShumotekaOffline.cancel(owner, key)
        WorkManager.getInstance(app).cancelUniqueWork(workName(owner, key))
        val job = synchronized(lock) {
            val previous = pauseJobs[key]
            // Started lazily so the job is stored in pauseJobs while still under the lock, before
            // it can run.
            scope.launch(start = CoroutineStart.LAZY) {
                previous?.join()
                try {
                    val record = record(key) ?: return@launch
                    // A record that is no longer requested, for example because it finished or was
                    // removed, is left as it is.
                    if (!record.requested) return@launch
                    pauseRequest(key, record.generation)
                    updateDownload(
                        key,
                        ShumotekaDownload(ShumotekaDownloadPhase.PAUSED, record.bytes),
                        record.generation
                    )
                } catch (failure: CancellationException) {
                    throw failure
                } catch (_: Exception) {
                    // The catalog and download state keep their previous values.
                }
            }.also { pauseJobs[key] = it }
        }
        job.start()
    }

    /**
     * The generation is bumped before work is cancelled, so a worker that is still running finds
     * its generation stale and cannot mark the track complete.
     */
    suspend fun removeOffline(key: String) = withContext(Dispatchers.IO) {
        val record = record(key) ?: return@withContext
        var generation = 0L
        change { list ->
            list.map { item ->
                if (item.entry.key != key) item else {
                    generation = Math.addExact(item.generation, 1L)
                    item.copy(requested = false, complete = false, generation = generation)
                }
            }
        }
        ShumotekaOffline.cancel(owner, key)
        WorkManager.getInstance(app).cancelUniqueWork(workName(owner, key))
        // Files are removed using the record read before the change.
        ShumotekaOffline.remove(app, this@Shumoteka, record)
        change { list ->
            list.map { item ->
                if (item.entry.key == key && item.generation == generation) {
                    item.copy(streamUri = null, bytes = 0L)
                } else {
                    item
                }
            }
        }
        updateDownload(key, ShumotekaDownload(), generation)
    }

    /**
     * allowedVkStream must accept the URI, or require throws IllegalArgumentException. The URI is
     * stored only while this generation's request is still active.
     */
    internal fun setStream(key: String, uri: String, generation: Long) {
        require(allowedVkStream(uri))
        change { list ->
            list.map { record ->
                if (record.entry.key == key && record.requested &&
                    record.generation == generation
                ) {
                    record.copy(streamUri = uri)
                } else {
                    record
                }
            }
        }
    }

    /**
     * Unlike finish and setStream, this needs only the generation to match, not an active request.
     */
    internal fun pauseRequest(key: String, generation: Long) {
        change { list ->
            list.map { record ->
                if (record.entry.key == key && record.generation == generation) {
                    record.copy(requested = false)
                } else {
                    record
                }
            }
        }
    }

    /**
     * Applies only if the request for this generation is still active, so late results from
     * cancelled or replaced work are dropped.
     */
    internal fun finish(key: String, bytes: Long, generation: Long) {
        change { list ->
            list.map { record ->
                if (record.entry.key == key && record.requested &&
                    record.generation == generation
                ) {
                    record.copy(requested = false, complete = true, bytes = bytes)
                } else {
                    record
                }
            }
        }
    }

    /**
     * A null generation accepts any record with this key. A state for a key that is not in the
     * catalog, or for a stale generation, is ignored.
     */
    internal fun updateDownload(
        key: String,
        state: ShumotekaDownload,
        generation: Long? = null
    ) {
        synchronized(lock) {
            if (!current() || loadLocked().none {
                    it.entry.key == key &&
                        (generation == null || it.generation == generation)
                }) return
            mutableDownloads.value = mutableDownloads.value + (key to state)
        }
    }

    /**
     * Returns false when the instance is stale, the key is missing or the generation differs, so
     * callers can use it to decide whether to keep working.
     */
    internal fun requested(key: String, generation: Long? = null): Boolean {
        if (!current()) return false
        val record = record(key) ?: return false
        return record.requested && (generation == null || record.generation == generation)
    }

    /**
     * Does nothing unless the record is still requested under this generation. KEEP leaves an
     * existing job with the same unique name in place, and REPLACE cancels that job and queues the
     * new one.
     */
    internal fun schedule(key: String, generation: Long, replace: Boolean = false) {
        synchronized(PendingEnrollment.commitLock) {
            if (!current() || !requested(key, generation)) return
            val request = OneTimeWorkRequestBuilder<ShumotekaDownloadWorker>()
                .setInputData(workDataOf("owner" to owner, "track" to key, "generation" to generation))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .addTag(workTag(owner))
                .build()
            WorkManager.getInstance(app).enqueueUniqueWork(
                workName(owner, key),
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request
            )
        }
    }

    /**
     * After closed is set, current() returns false, so every later call either becomes a no-op or
     * fails its check.
     */
    private fun deactivate() {
        synchronized(lock) {
            closed = true
            // isInitialized avoids creating discovery just to close it.
            if (discoveryDelegate.isInitialized()) discovery.close()
            discoveryScope.cancel()
            scope.cancel()
            mutableEntries.value = emptyList()
            mutablePlaylists.value = emptyList()
            mutableDownloads.value = emptyMap()
            mutableError.value = null
        }
    }

    internal companion object {
        private val instances = linkedMapOf<String, Shumoteka>()

        @Synchronized
        fun get(context: Context): Shumoteka {
            val owner = DeviceIdentity(context).id
            check(!AccountStorage.loggingOut(context))
            // One instance per device identity; the same owner always gets the same instance until
            // deactivateAccount.
            return instances.getOrPut(owner) { Shumoteka(context, owner) }
        }

        internal fun forOwner(context: Context, owner: String): Shumoteka {
            // The owner is checked before get and again afterwards, since the identity may change
            // between the two calls.
            check(DeviceIdentity(context).id == owner && !AccountStorage.loggingOut(context))
            val shumoteka = get(context)
            check(shumoteka.owner == owner && shumoteka.current())
            return shumoteka
        }

        private fun workTag(owner: String): String = "shumoteka-offline:$owner"

        /**
         * The unique work name combines the owner tag with Photo.digest of the key, so each track
         * of each owner has at most one job.
         */
        private fun workName(owner: String, key: String): String =
            "${workTag(owner)}:${Photo.digest(key.toByteArray())}"

        @Synchronized
        fun deactivateAccount(context: Context, owner: String) {
            ShumotekaOffline.cancelAccount(owner)
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag(owner))
            // Removing the instance makes the next get for this owner build a fresh one that reads
            // storage again.
            instances.remove(owner)?.deactivate()
        }
    }
}

/**
 * Waits for the previous pause, then turns off the request under a bumped generation. The PAUSED
 * state keeps the byte count currently shown for the track.
 */
internal suspend fun Shumoteka.cancelDownloadPaused(previous: Job?, key: String) {
    previous?.join()
    // Failures here are swallowed, and the catalog and download state keep whatever values they
    // had reached.
    runCatching {
        // Bumping the generation invalidates any work still running for the old one.
        change { list -> list.map { item -> if (item.entry.key == key) item.copy(requested = false, generation = Math.addExact(item.generation, 1L)) else item } }
        updateDownload(key, ShumotekaDownload(ShumotekaDownloadPhase.PAUSED, downloads.value[key]?.bytes ?: 0L))
    }
}

/**
 * Enqueues each record with REPLACE. A record that fails to schedule shows PAUSED for its own
 * generation and does not stop the rest.
 */
internal suspend fun Shumoteka.downloadPlaylistPending(pending: List<ShumotekaRecord>) {
        for (item in pending) {
            try {
                schedule(item.entry.key, item.generation, replace = true)
            } catch (failure: CancellationException) {
                throw failure
            } catch (_: Exception) {
                updateDownload(
                    item.entry.key,
                    ShumotekaDownload(ShumotekaDownloadPhase.PAUSED, item.bytes),
                    item.generation
                )
            }
        }
}
