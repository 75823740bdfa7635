/*
 * Defines the playlist manifest, a name and a list of track selections, and its versioned JSON
 * form {"v":1,"name":…,"tracks":[bodies]}. Both encode() and decode() run validate(), so a
 * manifest that breaks the limits is never written or accepted.
 */
package com.welrilio.messenger.media

import org.json.JSONArray
import org.json.JSONObject

data class PlaylistManifest(
    val name: String,
    val tracks: List<MusicSelection>
) {
    fun validate() {
        // The name must be unchanged by ShumotekaCatalog.playlistName.
        require(name == ShumotekaCatalog.playlistName(name))
        require(tracks.size <= MAX_TRACKS)
        // No two selections may share a key.
        require(tracks.map(MusicSelection::key).toSet().size == tracks.size)
        require(tracks.sumOf { it.music?.size?.toLong() ?: 0L } <= MAX_AUDIO_BYTES)
        tracks.forEach { selection ->
            require((selection.music != null) != (selection.vk != null))
            val musicText = selection.music?.body().orEmpty()
            val vkText = selection.vk?.body().orEmpty()
            require(
                Music.parse(musicText) != null ||
                    VkTrack.parse(vkText) != null
            )
        }
    }

    fun encode(): ByteArray {
        validate()
        val value = JSONObject()
            .put("v", 1)
            .put("name", name)
            .put(
                "tracks",
                JSONArray(tracks.map { selection ->
                    selection.music?.body()
                        ?: requireNotNull(selection.vk).body()
                })
            )
        return value.toString().toByteArray(Charsets.UTF_8).also {
            // The encoded JSON may not exceed MAX_BYTES (16 MiB).
            require(it.size <= MAX_BYTES)
        }
    }

    companion object {
        const val MAX_TRACKS = 10_000
        const val MAX_BYTES = 16 * 1024 * 1024
        /**
         * 512 MiB cap on the total music size.
         */
        const val MAX_AUDIO_BYTES = 512L * 1024L * 1024L

        fun decode(bytes: ByteArray): PlaylistManifest {
            require(bytes.size in 1..MAX_BYTES)
            val text = bytes.toString(Charsets.UTF_8)
            // Invalid UTF-8 decodes to replacement characters, so re-encoding differs and the
            // bytes are rejected.
            require(text.toByteArray(Charsets.UTF_8).contentEquals(bytes))
            val root = playlistJson(text)
            // Missing or extra top-level keys are rejected.
            require(root.keys().asSequence().toSet() == setOf("v", "name", "tracks"))
            // Only the integer 1 passes; a string or a non-integer number fails.
            require(root.get("v") == 1)
            val array = root.getJSONArray("tracks")
            require(array.length() <= MAX_TRACKS)
            val manifest = PlaylistManifest(
                name = root.getString("name"),
                tracks = List(array.length()) { index ->
                    val body = array.getString(index)
                    // Music-prefixed bodies are capped at 4,000 characters and their JSON part
                    // goes through playlistJson; the returned value is not kept.
                    if (body.startsWith("shumim-music-v1:")) {
                        require(body.length <= 4_000)
                        playlistJson(
                            body.removePrefix("shumim-music-v1:")
                        )
                    }
                    // Music is tried first, then VkTrack; if neither parses, requireNotNull throws
                    // IllegalArgumentException.
                    Music.parse(body)?.let(::MusicSelection)
                        ?: MusicSelection(vk = requireNotNull(VkTrack.parse(body)))
                }
            )
            manifest.validate()
            return manifest
        }
    }
}
