/*
 * Converts saved media records to and from a versioned JSON document: json and parse handle one
 * record, and encode and decode handle the whole list under version 1. Any malformed, oversized or
 * duplicate record makes decode throw rather than skip it.
 */
package com.welrilio.messenger.media

import org.json.JSONArray
import org.json.JSONObject

data class ShumotekaRecord(
    val entry: ShumotekaEntry,
    val requested: Boolean = false,
    val complete: Boolean = false,
    val streamUri: String? = null,
    val bytes: Long = 0,
    val generation: Long = 0,
) {
    /**
     * Stores the Music body when present, otherwise the VK body; with neither set, requireNotNull
     * throws.
     */
    fun json(): JSONObject = JSONObject()
        .put("track", entry.selection.music?.body() ?: requireNotNull(entry.selection.vk).body())
        .put("source", entry.sourceLabel)
        .put("added", entry.addedAt)
        .put("requested", requested)
        .put("complete", complete)
        .put("stream", streamUri)
        .put("bytes", bytes)
        .put("generation", generation)

    companion object {
        fun parse(j: JSONObject): ShumotekaRecord {
            val raw = j.getString("track")
            // Music is tried first, so text that both parsers accept becomes a Music selection.
            val selection = Music.parse(raw)?.let { MusicSelection(it, null) }
                ?: VkTrack.parse(raw)?.let { MusicSelection(null, it) }
                ?: error("Invalid saved music")
            // A missing, empty or literal "null" value means no source.
            val source = j.optString("source").takeIf { it.isNotEmpty() && it != "null" }
            require(source == null ||
                source.length <= 256 &&
                source.none(Char::isISOControl))
            val stream = j.optString("stream").takeIf { it.isNotEmpty() && it != "null" }
            // A stream URI is only kept for VK selections that pass allowedVkStream.
            require(stream == null || selection.vk != null && allowedVkStream(stream))
            val entry = ShumotekaEntry(selection, source, j.getLong("added").also {
                require(it >= 0)
            })
            // Missing flags read as false and missing counts read as 0.
            return ShumotekaRecord(
                entry = entry,
                requested = j.optBoolean("requested"),
                complete = j.optBoolean("complete"),
                streamUri = stream,
                bytes = j.optLong("bytes").also { require(it >= 0) },
                generation = j.optLong("generation").also { require(it >= 0) },
            )
        }

        fun encode(records: List<ShumotekaRecord>): String =
            JSONObject()
                .put(
                    "version",
                    1)
                .put("tracks", JSONArray(records.map(ShumotekaRecord::json)))
                .toString()

        fun decode(raw: String): List<ShumotekaRecord> {
            // The size is checked before any parsing is done.
            require(raw.length <= 16777216)
            val json = JSONObject(raw)
            require(json.getInt("version") == 1)
            val array = json.getJSONArray("tracks")
            require(array.length() <= 10000)
            val records = (0 until array.length()).map { parse(array.getJSONObject(it)) }
            // Any repeated entry key rejects the whole list.
            require(records.map { it.entry.key }.distinct().size == records.size)
            return records
        }
    }
}
