package com.welrilio.messenger.media

import org.json.JSONObject

/**
 * A VK track shared by reference. The body is the track's page address, followed on the next line
 * by its artist, title and duration (seconds) as JSON.
 */
data class VkTrack(
    val owner: Long,
    val id: Long,
    val artist: String,
    val title: String,
    val duration: Int,
) {
    /** VK's "owner_id" form, as audio_ids and audio.getById take it. */
    val key: String get() = "${owner}_$id"

    fun body(): String = "$PREFIX$key\n" +
        JSONObject().put("artist", artist).put("title", title).put("duration", duration)

    companion object {
        const val PREFIX = "https://vk.com/audio"
        private const val MAX_DURATION = 3 * 60 * 60
        private val KEY = Regex("-?[1-9][0-9]{0,14}_[1-9][0-9]{0,14}")

        fun parse(body: String): VkTrack? {
            if (!body.startsWith(PREFIX) || body.length > 1000) return null
            return runCatching {
                val key = body.removePrefix(PREFIX).substringBefore('\n')
                val json = JSONObject(body.substringAfter('\n'))
                require(body.contains('\n') && KEY.matches(key) && json.length() == 3)
                create(key.substringBefore('_').toLong(), key.substringAfter('_').toLong(),
                    json.getString("artist"), json.getString("title"), json.getInt("duration"))
                    ?.takeIf { it.body() == body }
            }.getOrNull()
        }

        /** An audio object of the VK API (owner_id, id, artist, title, duration). */
        fun fromJson(item: JSONObject): VkTrack? = runCatching {
            create(item.getLong("owner_id"), item.getLong("id"), item.optString("artist"),
                item.getString("title"), item.optInt("duration"))
        }.getOrNull()

        internal fun create(owner: Long, id: Long, artist: String, title: String, duration: Int): VkTrack? =
            VkTrack(owner, id, artist.trim(), title.trim(), duration).takeIf {
                KEY.matches(it.key) && it.title.label(true) && it.artist.label(false) &&
                    it.duration in 1..MAX_DURATION
            }

        private fun String.label(required: Boolean) = length <= 160 && (!required || isNotBlank()) &&
            none { it.isISOControl() || it == '\u2028' || it == '\u2029' }
    }
}
