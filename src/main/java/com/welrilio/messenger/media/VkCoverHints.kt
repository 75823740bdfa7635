package com.welrilio.messenger.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Cover addresses seen for VK tracks in this process, keyed by track key ("owner_id"). */
object VkCoverHints {
    private val mutableUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    val urls: StateFlow<Map<String, String>> = mutableUrls.asStateFlow()

    fun remember(track: VkTrack, cover: String?) {
        if (cover == null || !allowedVkStream(cover)) return
        synchronized(this) {
            // The map keeps the newest 500 hints.
            mutableUrls.value = (mutableUrls.value - track.key + (track.key to cover)).entries.toList()
                .takeLast(500).associate { it.key to it.value }
        }
    }
}

/** The largest album thumb of a VK API audio object. */
internal fun vkCoverFromJson(item: JSONObject): String? =
    item.optJSONObject("album")?.optJSONObject("thumb")?.let { thumb ->
        listOf("photo_1200", "photo_600", "photo_300", "photo_270", "photo_135")
            .firstNotNullOfOrNull { thumb.optString(it).takeIf(String::isNotBlank) }
    }

/** The VK track key in a selection key ("vk:owner_id"); null for other tracks. */
fun vkCoverTrackKey(trackKey: String): String? =
    trackKey.removePrefix("vk:").takeIf { trackKey.startsWith("vk:") && it.matches(Regex("-?[1-9][0-9]{0,14}_[1-9][0-9]{0,14}")) }

/** Decoded covers per device id and track, kept in memory only. */
object VkCoverCache {
    private val bitmaps = LruCache<String, Bitmap>(32)

    fun cached(userId: String, key: String): Bitmap? = bitmaps.get("$userId|$key")

    suspend fun load(context: Context, userId: String, key: String, url: String?): Bitmap? {
        cached(userId, key)?.let { return it }
        if (url == null || !allowedVkStream(url)) return null
        return withContext(Dispatchers.IO) {
            runCatching {
                val connection = URI(url).toURL().openConnection() as HttpURLConnection
                try {
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 15_000
                    check(connection.responseCode == 200)
                    val bytes = connection.inputStream.use { it.readNBytes(2 * 1024 * 1024 + 1) }
                    check(bytes.size <= 2 * 1024 * 1024)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()?.also { bitmaps.put("$userId|$key", it) }
        }
    }
}
