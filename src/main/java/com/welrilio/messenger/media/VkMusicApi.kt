/*
 * Searches music tracks and resolves a chosen track to a playable stream URL. Both calls go
 * through request, which reads the token from the supplied provider, checks it with validVkToken,
 * adds the API version and token, and sends everything through the injected exchange function.
 * Error payloads, or payloads without "response", become VkMusicFailure. search parses items into
 * VkTrack and records cover hints. resolve finds the exact owner and id match, records its cover,
 * and checks the URL with allowedVkStream.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import org.json.JSONArray
import org.json.JSONObject

internal class VkMusicApi(
    private val token: () -> String?,
    private val exchange: (String, Map<String, String>) -> JSONObject = ::vkMusicRequest
) {
    fun search(query: String, offset: Int = 0): List<VkTrack> {
        // A blank or whitespace-only query, or one longer than 160 characters after trimming,
        // fails here before any token lookup or network call.
        require(query.trim().length in 1..160)
        // Pages are fixed at 30 items, so offset 60 asks for the third page.
        require(offset in 0..1000)
        val response = request("audio.search", mapOf("q" to query.trim(), "count" to "30", "offset" to offset.toString()))
        val items = response.getJSONObject("response").getJSONArray("items")
        // Items that VkTrack.fromJson rejects are dropped, and cover hints are stored only for
        // tracks that parsed.
        val tracks = (0 until items.length()).mapNotNull { index -> items.getJSONObject(index).let { item -> VkTrack.fromJson(item)?.also { VkCoverHints.remember(it, vkCoverFromJson(item)) } } }
        // Keeps the first track for each repeated key.
        return tracks.distinctBy { it.key }
    }

    fun resolve(track: VkTrack): String {
        val audios = request("audio.getById", mapOf("audios" to track.key))["response"]
        // Accepts either a bare array or an object that wraps the entries in "items".
        val array = audios as? JSONArray ?: (audios as JSONObject).getJSONArray("items")
        // Matching on both owner and id ensures that a different entry in the response is never
        // returned for this track.
        val item = (0 until array.length()).map(array::getJSONObject).firstOrNull {
            it.optLong("owner_id") == track.owner && it.optLong("id") == track.id
        } ?: throw VkMusicFailure(uiText(R.string.copy_9c0b43003af3, "Этот трек сейчас недоступен"))
        VkCoverHints.remember(track, vkCoverFromJson(item))
        val url = item.optString("url")
        if (url.isBlank()) throw VkMusicFailure(uiText(R.string.copy_262c49774714, "Аудиопоток недоступен. Попробуй другой трек"))
        if (!allowedVkStream(url)) throw VkMusicFailure(uiText(R.string.copy_74e332c9203d, "Адрес аудиопотока не поддерживается"))
        return url
    }

    private fun request(method: String, parameters: Map<String, String>): JSONObject {
        // A missing token and a malformed token produce the same failure, and nothing is sent.
        val accessToken = token()?.takeIf(::validVkToken) ?: throw VkMusicFailure(uiText(R.string.copy_f41ad32e4cba, "Этот способ доступа к музыке недоступен. Попробуй поиск"))
        // The version and token are added last, so they replace any same-named caller entries.
        val payload = exchange(method, parameters + ("v" to "5.199") + ("access_token" to accessToken))
        // Map API error codes to user-facing messages
        payload.optJSONObject("error")?.let { error ->
            throw VkMusicFailure(when (error.optInt("error_code")) {
                5 -> uiText(R.string.copy_bfc82b4aa4be, "Доступ к музыке истёк или отозван")
                6, 9, 29 -> uiText(R.string.copy_48f837c0d737, "Слишком много запросов. Попробуй немного позже")
                7, 15, 20, 27, 28 -> uiText(R.string.copy_a21ba2961651, "Для этого трека нет разрешения на воспроизведение")
                14, 17 -> uiText(R.string.copy_c49d180b17a7, "Доступ к этому треку требует подтверждения. Попробуй другой трек")
                else -> uiText(R.string.copy_daf5ea44a109, "Запрос музыки отклонён (код {0})", error.optInt("error_code"))
            })
        }
        // A payload with neither an error nor a response also fails, so callers can rely on
        // "response" existing.
        if (!payload.has("response")) throw VkMusicFailure(uiText(R.string.copy_4d9fa665986e, "Не удалось прочитать ответ музыкального сервиса"))
        return payload
    }
}
