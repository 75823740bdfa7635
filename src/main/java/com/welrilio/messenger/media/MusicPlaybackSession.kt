/*
 * Stores a resumable music playback state (queue snapshot, current track key, position, duration,
 * optional origin) and turns it into a versioned JSON string and back. encode validates first,
 * then writes each track as a record, the play order as keys, and the scalar fields. decode
 * rebuilds the play order by looking up each key among the decoded tracks, then validates the
 * session before returning it.
 */
package com.welrilio.messenger.media

import org.json.JSONArray
import org.json.JSONObject

data class MusicPlaybackSession(
    val queue: MusicQueueSnapshot<MusicSelection>,
    val currentKey: String,
    val positionMs: Int,
    val durationMs: Int,
    val origin: MusicQueueOrigin?
) {
    /**
     * first throws if currentKey matches no track, a case validate rejects.
     */
    val selection: MusicSelection get() = queue.original.first { it.key == currentKey }

    fun validate() {
        // The restored queue is discarded; the call runs only for the checks restore applies to
        // the snapshot.
        MusicPlaybackQueue(MusicSelection::key).restore(queue)
        require(queue.original.any { it.key == currentKey })
        // Position may equal duration: with duration 200000, positions 0 through 200000 pass, and
        // a duration of 0 fails.
        require(durationMs > 0 && positionMs in 0..durationMs)
        origin?.source?.let { source ->
            require(source.length <= 256 && !source.any(Char::isISOControl))
        }
    }

    fun encode(): String {
        validate()
        return JSONObject()
            .put("version", 1)
            .put("tracks", JSONArray(queue.original.map { ShumotekaRecord(ShumotekaEntry(it, addedAt = 0L)).json() }))
            .put("order", JSONArray(queue.ordered.map(MusicSelection::key)))
            .put("shuffle", queue.shuffled)
            .put("current", currentKey)
            .put("position", positionMs)
            .put("duration", durationMs)
            .put("origin", origin?.let { JSONObject().put("source", it.source).put("shuffled", it.shuffled) })
            .toString()
    }

    companion object {
        fun decode(raw: String): MusicPlaybackSession {
            // The 16 MiB character cap is checked before any parsing.
            require(raw.length <= 16 * 1024 * 1024)
            val json = JSONObject(raw)
            require(json.getInt("version") == 1)
            val tracks = json.getJSONArray("tracks")
            require(tracks.length() in 1..10_000)
            val original = buildList {
                for (index in 0 until tracks.length()) {
                    add(ShumotekaRecord.parse(tracks.getJSONObject(index)).entry.selection)
                }
            }
            val byKey = original.associateBy(MusicSelection::key)
            val order = json.getJSONArray("order")
            require(order.length() == original.size)
            val shuffled = json.getBoolean("shuffle")
            val ordered = List(order.length()) {
                // An order key that names no track fails here; with duplicate track keys, byKey
                // keeps the last track.
                byKey[order.getString(it)] ?: throw IllegalArgumentException("Required value was null.")
            }
            val queue = MusicQueueSnapshot(original, ordered, shuffled)
            return MusicPlaybackSession(
                queue = queue,
                currentKey = json.getString("current"),
                positionMs = json.getInt("position"),
                durationMs = json.getInt("duration"),
                origin = json.optJSONObject("origin")?.let {
                    MusicQueueOrigin(
                        source = it.optString("source").takeUnless { source -> source.isEmpty() || source == "null" },
                        shuffled = it.getBoolean("shuffled")
                    )
                }
            ).also(MusicPlaybackSession::validate)
        }
    }
}
