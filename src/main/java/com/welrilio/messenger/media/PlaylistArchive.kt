/*
 * Packs a playlist into a zip archive and unpacks it again. The archive holds a JSON manifest as
 * its first entry, then one uncompressed entry per local track, in track order. index builds an
 * Index from a PlaylistManifest by reading each local track's bytes to record their size and
 * digest. write asks for those bytes again through a callback and refuses any that no longer
 * match, while read checks every entry against the manifest before handing its bytes to a
 * callback. index and write pass their own output through decode, so nothing is produced that
 * read's manifest checks would reject.
 */
package com.welrilio.messenger.media

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object PlaylistArchive {
    const val MIME = "application/zip"
    const val EXTENSION = "shumplaylist"
    private const val MANIFEST = "playlist.json"

    /**
     * Metadata for a track carried inside the archive: path is its zip entry name, size is its
     * byte count, and sha256 must equal Photo.digest of those bytes as 64 lowercase hex
     * characters.
     */
    data class Audio(
        val path: String,
        val title: String,
        val artist: String,
        val mime: String,
        val duration: Int,
        val size: Int,
        val sha256: String,
    )

    /**
     * decode and index only ever set one of the two fields; encode writes the vk form if both are
     * set and fails in requireNotNull if neither is.
     */
    data class Entry(
        val vk: VkTrack? = null,
        val audio: Audio? = null,
    )

    data class Index(val name: String, val entries: List<Entry>) {
        fun encode(): ByteArray {
            // Emits exactly the top-level and per-track key sets that decode demands; vk tracks
            // are stored as the string from VkTrack.body().
            val document = JSONObject()
                .put("format", "shumim-playlist")
                .put("version", 1)
                .put("name", name)
                .put(
                    "tracks",
                    JSONArray(
                        entries.map { entry ->
                            entry.vk?.let { JSONObject().put("vk", it.body()) }
                                ?: requireNotNull(entry.audio).let { local ->
                                    JSONObject()
                                        .put("file", local.path)
                                        .put("title", local.title)
                                        .put("artist", local.artist)
                                        .put("mime", local.mime)
                                        .put("duration", local.duration)
                                        .put("size", local.size)
                                        .put("sha256", local.sha256)
                                }
                        },
                    ),
                )
            return document.toString().toByteArray(Charsets.UTF_8)
        }

        /**
         * Recomputed from a fresh encoding on every access, so it changes whenever the name or any
         * entry changes.
         */
        val fingerprint: String
            get() = Photo.digest(encode())
    }

    fun index(
        manifest: PlaylistManifest,
        readAudio: (Music) -> ByteArray,
    ): Index {
        manifest.validate()
        // Paths use the position in the whole track list, counting vk tracks, so the third track
        // is audio/2.bin even if it is the only local one; decode enforces the same numbering.
        val entries = manifest.tracks.mapIndexed { index, selection ->
            selection.vk?.let { Entry(vk = it) } ?: run {
                val track = requireNotNull(selection.music)
                var audio = readAudio(track)
                try {
                    Entry(
                        audio = Audio(
                            path = "audio/$index.bin",
                            title = track.title,
                            artist = track.artist,
                            mime = track.mime,
                            duration = track.durationMs,
                            size = audio.size,
                            sha256 = Photo.digest(audio),
                        ),
                    )
                } finally {
                    // Runs even if building the entry throws, so the track's bytes are cleared
                    // either way.
                    audio.fill(0)
                }
            }
        }
        // Round-trips the new index through decode, so limits such as 20 MiB per file or 512 MiB
        // in total fail here rather than on import.
        return Index(manifest.name, entries).also { decode(it.encode()) }
    }

    fun write(
        output: OutputStream,
        index: Index,
        readAudio: (Int) -> ByteArray,
    ) {
        val metadata = index.encode()
        // Validation happens before anything is written to output, so a bad index leaves the
        // stream untouched.
        decode(metadata)
        ZipOutputStream(output).use { zip ->
            zip.setLevel(Deflater.NO_COMPRESSION)
            // The manifest has to come first because read rejects an archive whose first entry has
            // any other name.
            zip.putNextEntry(ZipEntry(MANIFEST))
            zip.write(metadata)
            zip.closeEntry()
            index.entries.forEachIndexed { trackIndex, entry ->
                val audio = entry.audio ?: return@forEachIndexed
                // vk entries are skipped above, so readAudio is only called for local tracks, with
                // their position in the full list.
                val bytes = readAudio(trackIndex)
                try {
                    // Refuses bytes that changed since the index was built, so the stored entries
                    // match the digests in the archive's own manifest.
                    require(bytes.size == audio.size && Photo.digest(bytes) == audio.sha256)
                    zip.putNextEntry(ZipEntry(audio.path))
                    zip.write(bytes)
                    zip.closeEntry()
                } finally {
                    bytes.fill(0)
                }
            }
        }
    }

    fun read(
        input: InputStream,
        onAudio: (Audio, ByteArray) -> MusicSelection,
    ): Pair<Index, List<MusicSelection>> {
        // Caps the raw archive bytes taken from input at 544 MiB; going past it throws from inside
        // the zip reader.
        val limited = LimitedInput(input, 544L * 1024 * 1024)
        ZipInputStream(limited).use { zip ->
            val first = zip.nextEntry
            require(first?.name == MANIFEST)
            // Reading is capped at decode's own 16 MiB ceiling, so a larger manifest fails while
            // it is being read.
            val index = decode(zip.readBounded(16 * 1024 * 1024))
            zip.closeEntry()
            // Local entries must appear in the archive in manifest order; vk entries consume no
            // zip entry.
            val selections = index.entries.map { entry ->
                entry.vk?.let { MusicSelection(vk = it) } ?: run {
                    val audio = requireNotNull(entry.audio)
                    val next = requireNotNull(zip.nextEntry)
                    // ZipInputStream reports size -1 when the local header does not carry it, so
                    // the declared size is only compared when present; the content check below
                    // covers the rest.
                    require(
                        !next.isDirectory && next.name == audio.path &&
                            (next.size < 0 || next.size == audio.size.toLong()),
                    )
                    // Reading at most audio.size bytes makes an oversized entry fail instead of
                    // being buffered in full.
                    val bytes = zip.readBounded(audio.size)
                    try {
                        require(bytes.size == audio.size && Photo.digest(bytes) == audio.sha256)
                        zip.closeEntry()
                        // The callback gets the buffer that is zero-filled as soon as it returns,
                        // so it must copy anything it keeps; its result becomes this track's
                        // selection.
                        onAudio(audio, bytes)
                    } finally {
                        bytes.fill(0)
                    }
                }
            }
            // Any entry after the last listed track makes the whole import fail.
            require(zip.nextEntry == null) { "Unexpected playlist file" }
            return index to selections
        }
    }

    internal fun decode(bytes: ByteArray): Index {
        require(bytes.size in 1..16 * 1024 * 1024)
        val text = String(bytes, Charsets.UTF_8)
        // Malformed UTF-8 decodes to replacement characters that re-encode differently, so this
        // rejects a manifest that is not valid UTF-8.
        require(text.toByteArray(Charsets.UTF_8).contentEquals(bytes))
        val root = playlistJson(text)
        val keys = root.keys().asSequence().toSet()
        // Exact key sets, here and per track, mean unknown fields are rejected rather than
        // ignored.
        require(keys == setOf("format", "version", "name", "tracks"))
        // get returns the raw value, so version must be the integer 1; 1.0 or "1" fails.
        require(root.getString("format") == "shumim-playlist" && root.get("version") == 1)
        val name = root.getString("name")
        // The name must already be in the form ShumotekaCatalog.playlistName returns, so it is
        // never silently altered.
        require(ShumotekaCatalog.playlistName(name) == name)
        val tracks = root.getJSONArray("tracks")
        require(tracks.length() <= 10_000)
        var audioBytes = 0L
        // Holds both vk:<key> strings and audio paths, so a repeated VK track is rejected.
        val paths = HashSet<String>()
        val entries = List(tracks.length()) { index ->
            val track = tracks.getJSONObject(index)
            if (track.has("vk")) {
                require(track.keys().asSequence().toSet() == setOf("vk"))
                val vk = requireNotNull(VkTrack.parse(track.getString("vk")))
                require(paths.add("vk:${vk.key}"))
                Entry(vk = vk)
            } else {
                val trackKeys = track.keys().asSequence().toSet()
                require(
                    trackKeys == setOf(
                        "file",
                        "title",
                        "artist",
                        "mime",
                        "duration",
                        "size",
                        "sha256",
                    ),
                )
                val audio = Audio(
                    path = track.getString("file"),
                    title = track.getString("title"),
                    artist = track.getString("artist"),
                    mime = track.getString("mime"),
                    duration = track.getInt("duration"),
                    size = track.getInt("size"),
                    sha256 = track.getString("sha256"),
                )
                // A local track at array position 4 may only use audio/4.bin, matching how index
                // numbers paths.
                require(audio.path == "audio/$index.bin" && paths.add(audio.path))
                // getInt coerces, so a duration of 2000.5 or a size of "5" would get past it;
                // comparing the raw value insists on a JSON integer.
                require(track.get("duration") == audio.duration && track.get("size") == audio.size)
                // Duration must lie between 100 and 1,800,000, and each file between 1 byte and 20
                // MiB.
                require(audio.duration in 100..1_800_000 && audio.size in 1..20 * 1024 * 1024)
                require(audio.mime in Music.MIME_TYPES)
                require(Regex("[a-f0-9]{64}").matches(audio.sha256))
                require(
                    audio.title.isNotBlank() && audio.title.isSafeText() &&
                        audio.artist.isSafeText(),
                )
                // A Long total cannot overflow even for 10,000 files of 20 MiB; all local tracks
                // together are capped at 512 MiB.
                audioBytes += audio.size
                require(audioBytes <= 512L * 1024 * 1024)
                Entry(audio = audio)
            }
        }
        return Index(name, entries)
    }

    // Short label without control or line-separator characters that survives a UTF-8 round trip.
    private fun String.isSafeText() =
        length <= 160 && all { !it.isISOControl() && it != '\u2028' && it != '\u2029' } &&
            toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8) == this

    // Fails as soon as more than the given number of bytes has been read.
    private class LimitedInput(
        private val input: InputStream,
        private var remaining: Long,
    ) : InputStream() {
        override fun read(): Int {
            val byte = input.read()
            // Only real bytes are counted, and a byte that arrives when remaining is already 0
            // throws.
            if (byte >= 0) require(remaining-- > 0)
            return byte
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // Asks for at most one byte past the limit so an overrun shows: with 10 left and an
            // 8,192-byte request, up to 11 are read, and an 11th drives remaining to -1 and
            // throws.
            val count = input.read(buffer, offset, minOf(length.toLong(), remaining + 1).toInt())
            if (count > 0) {
                remaining -= count
                require(remaining >= 0)
            }
            return count
        }

        override fun close() = input.close()
    }

    // Reads the rest of the stream, failing if it holds more than [limit] bytes.
    private fun InputStream.readBounded(limit: Int): ByteArray {
        val bytes = ByteArrayOutputStream(minOf(limit, DEFAULT_BUFFER_SIZE))
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        try {
            while (true) {
                // Requesting limit minus size plus one lets a single extra byte prove the data is
                // too long: with limit 100 and 100 held, one byte is requested and any byte read
                // fails below.
                val count = read(buffer, 0, minOf(buffer.size, limit - bytes.size() + 1))
                if (count < 0) return bytes.toByteArray()
                // A stream may return 0 even for a non-zero request; a single-byte read then
                // decides between end of data and more data.
                if (count == 0) {
                    val byte = read()
                    if (byte < 0) return bytes.toByteArray()
                    require(bytes.size() < limit)
                    bytes.write(byte)
                } else {
                    require(bytes.size().toLong() + count <= limit)
                    bytes.write(buffer, 0, count)
                }
            }
        } finally {
            // Only the scratch buffer is cleared here; the returned array belongs to the caller.
            buffer.fill(0)
        }
    }
}
