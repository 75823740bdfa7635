/*
 * Caches one built history packet per request on disk, in a no-backup directory keyed by server
 * and owner, so a repeated prepare returns the same bytes instead of building them again. prepare
 * runs entirely under a lock shared by every instance. It authorizes the caller, checks the
 * request is still live and prunes expired or vanished entries. It then either validates and
 * returns the stored entry, or calls create and saves the result with AtomicFile. authorize runs
 * again after each later step, and read caps the file size before parsing JSON.
 */
package com.welrilio.messenger.network

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.json.JSONObject

class BrowserHistoryPacketStore(
    context: Context,
    server: String,
    owner: String,
    private val credential: String
) {
    data class Saved(
        val bytes: ByteArray,
        val messages: Int,
        val omitted: Int
    )

    /**
     * The directory name is a hash of "server|owner", so each server and owner pair gets its own
     * cache.
     */
    private val directory = File(
        context.noBackupFilesDir,
        "browser-history/" + BrowserDeviceRoster.hash(
            "$server|$owner".toByteArray(Charsets.UTF_8)
        )
    )

    fun prepare(
        request: BrowserHistoryArchive.Request,
        authorize: () -> Unit,
        create: () -> Saved
    ): Saved {
        synchronized(guard) {
            authorize()
            request.requireLive(System.currentTimeMillis())
            check(directory.isDirectory || directory.mkdirs())
            val file = File(directory, "${request.id}.json")
            val atomic = AtomicFile(file)
            // Stripping AtomicFile's .bak and .new suffixes makes a file, its backup and its
            // in-progress copy count as one id.
            val ids = directory.listFiles().orEmpty()
                .map { it.name.removeSuffix(".bak").removeSuffix(".new") }
                .toSet()
            // More than four distinct ids fails the call outright rather than being pruned.
            check(ids.size <= 4) { "history_cache_invalid" }
            // Drop entries that vanished or have expired
            ids.forEach { name ->
                check(Regex("[0-9a-f-]{36}\\.json").matches(name)) { "history_cache_invalid" }
                val entry = AtomicFile(File(directory, name))
                // An id seen only as a .new leftover has neither a base file nor a backup, so it
                // is deleted here.
                if (!entry.baseFile.exists() && !File(entry.baseFile.path + ".bak").exists()) {
                    entry.delete()
                } else if (read(entry).getLong("expiresAt") <= System.currentTimeMillis()) {
                    // Entries whose expiresAt is at or before now are removed.
                    entry.delete()
                }
            }
            // AtomicFile.openRead restores from .bak when that file exists, so a surviving backup
            // alone still gives a hit.
            val stored = when {
                atomic.baseFile.exists() -> read(atomic)
                File(atomic.baseFile.path + ".bak").exists() -> read(atomic)
                else -> null
            }
            if (stored != null) {
                BrowserDeviceRoster.exact(
                    stored,
                    "id", "commitment", "credential", "expiresAt", "sha256",
                    "packet", "messages", "omitted"
                )
                // A hit must match this request's id, credential, commitment digest and expiry;
                // any mismatch fails with history_cache_changed rather than rebuilding.
                check(
                    stored.getString("id") == request.id &&
                        stored.getString("credential") == credential &&
                        stored.getString("commitment") == request.digest() &&
                        stored.getLong("expiresAt") == request.expiresAt
                ) { "history_cache_changed" }
                val bytes = Base64.getDecoder().decode(stored.getString("packet"))
                // The packet must fit the same size bounds used on write, start with byte 1 and
                // match its stored hash, and both counts must be in range.
                check(
                    bytes.size in 30 until 2097182 &&
                        bytes[0] == 1.toByte() &&
                        BrowserDeviceRoster.hash(bytes) == stored.getString("sha256") &&
                        stored.getInt("messages") in 0..500 &&
                        stored.getInt("omitted") in 0..1_000_000
                ) { "history_cache_invalid" }
                authorize()
                return Saved(
                    bytes,
                    stored.getInt("messages"),
                    stored.getInt("omitted")
                )
            }
            // Ids are counted again after pruning: three remaining entries allow a new one, four
            // fail with history_export_pending.
            val pending = directory.listFiles().orEmpty()
                .map { it.name.removeSuffix(".bak").removeSuffix(".new") }
                .toSet()
            check(pending.size < 4) { "history_export_pending" }
            // create runs under the shared lock, so concurrent prepares in the process run one
            // after another.
            val saved = create()
            check(saved.bytes.size in 30 until 2097182)
            // Authorization and liveness are checked again after create, so a request that lapsed
            // while building is not saved.
            authorize()
            request.requireLive(System.currentTimeMillis())
            val json = JSONObject()
                .put("id", request.id)
                .put("commitment", request.digest())
                .put("credential", credential)
                .put("expiresAt", request.expiresAt)
                .put("sha256", BrowserDeviceRoster.hash(saved.bytes))
                .put("packet", Base64.getEncoder().encodeToString(saved.bytes))
                .put("messages", saved.messages)
                .put("omitted", saved.omitted)
                .toString().toByteArray(Charsets.UTF_8)
            // Keeping the JSON within MAX_FILE lets read accept it later.
            check(json.size <= MAX_FILE)
            val parent = checkNotNull(atomic.baseFile.parentFile)
            check(parent.isDirectory || parent.mkdirs())
            // finishWrite commits the whole file; failWrite discards the partial write and the
            // error is rethrown.
            val stream = atomic.startWrite()
            try {
                stream.write(json)
                atomic.finishWrite(stream)
            } catch (error: Throwable) {
                atomic.failWrite(stream)
                throw error
            }
            authorize()
            return saved
        }
    }

    private fun read(file: AtomicFile): JSONObject {
        // The length is checked first, and the loop checks again because the bytes read may come
        // from the backup.
        check(file.baseFile.length() <= MAX_FILE) { "history_cache_invalid" }
        return file.openRead().use { stream ->
            val out = ByteArrayOutputStream()
            val copied = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = stream.read(copied)
                if (count < 0) break
                check(out.size() + count <= MAX_FILE) { "history_cache_invalid" }
                out.write(copied, 0, count)
            }
            JSONObject(out.toByteArray().toString(Charsets.UTF_8))
        }
    }

    companion object {
        /**
         * The lock lives in the companion, so it is shared across all store instances.
         */
        private val guard = Any()
        /**
         * 3 * 1024 * 1024 = 3,145,728 bytes.
         */
        private const val MAX_FILE = 3 * 1024 * 1024
    }
}
