package com.welrilio.messenger.media

import android.text.Html
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads VK's audio answers. A track is an array: 0 id, 1 owner, 2 stream address, 3 title,
 * 4 artist, 5 duration in seconds, 13 the "/"-joined hashes, 14 the cover addresses.
 */
internal object VkWebMusicParser {
    /** The reload id of a track as its page shows it. */
    data class TrackPage(val reloadId: String)

    fun plainText(value: String): String = Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    fun track(raw: JSONArray): VkTrack? = VkTrack.create(
        raw.optLong(1), raw.optLong(0), plainText(raw.optString(4)), plainText(raw.optString(3)), raw.optInt(5),
    )?.also { track ->
        raw.optString(14).split(',').lastOrNull { it.startsWith("https://") }?.let { VkCoverHints.remember(track, it) }
    }

    fun search(body: String): List<VkTrack> = buildList {
        tracks(payload(body)) { raw -> track(raw)?.let(::add) }
    }.distinctBy(VkTrack::key)

    fun trackPage(page: String, track: VkTrack): TrackPage? = Regex("data-audio=\"([^\"]{1,65536})\"").findAll(page)
        .mapNotNull { runCatching { JSONArray(plainText(it.groupValues[1])) }.getOrNull() }
        .firstOrNull { it.optLong(0) == track.id && it.optLong(1) == track.owner }
        ?.let { raw ->
            val hashes = raw.optString(13).split('/')
            val action = hashes.getOrNull(2).orEmpty()
            val url = hashes.getOrNull(5).orEmpty()
            if (action.isBlank() || url.isBlank()) null else TrackPage("${track.key}_${action}_$url")
        }

    /** The plain stream address of [track] in a reload answer. */
    fun stream(body: String, track: VkTrack, userId: Long): String {
        var found: String? = null
        tracks(payload(body)) { raw ->
            if (found == null && raw.optLong(0) == track.id && raw.optLong(1) == track.owner) found = raw.optString(2)
        }
        val url = found?.takeIf { it.isNotBlank() }
            ?: throw VkMusicFailure(uiText(R.string.copy_262c49774714, "Аудиопоток недоступен. Попробуй другой трек"))
        // Addresses that still need the account's unmasking ([userId]) are not played.
        if (!allowedVkStream(url) || url.contains("audio_api_unavailable")) {
            throw VkMusicFailure(uiText(R.string.copy_74e332c9203d, "Адрес аудиопотока не поддерживается"))
        }
        return url
    }

    private fun payload(body: String): Any = runCatching {
        JSONObject(body.trim().removePrefix("<!--")).get("payload")
    }.getOrElse { throw VkMusicFailure(uiText(R.string.copy_4d9fa665986e, "Не удалось прочитать ответ музыкального сервиса")) }

    /** Walks the answer and hands over every array shaped like a track. */
    private fun tracks(value: Any?, depth: Int = 0, found: (JSONArray) -> Unit) {
        if (depth > 8) return
        when (value) {
            is JSONArray -> if (value.length() > 5 && value.opt(0) is Number && value.opt(1) is Number && value.opt(3) is String) {
                found(value)
            } else {
                for (index in 0 until minOf(value.length(), 1000)) tracks(value.opt(index), depth + 1, found)
            }
            is JSONObject -> value.keys().forEach { tracks(value.opt(it), depth + 1, found) }
        }
    }
}

/** Resolves a track's stream without an account, through VK's guest audio endpoint. */
internal class VkGuestMusicApi(private val request: (String) -> String) {
    fun resolve(track: VkTrack): String = VkWebMusicParser.stream(request(track.key), track, 0L)
}
