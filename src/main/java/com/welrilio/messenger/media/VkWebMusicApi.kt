/*
 * VkWebMusicApi runs music search and track stream resolution against a web session that a
 * provider function supplies. Each public call takes one valid session snapshot through access and
 * sends every request through request. request rejects the exchange if the provider's session
 * differs from that snapshot, either before sending or after the response arrives. resolve chains
 * three requests: it loads the track page, reloads using the id parsed from that page, and then
 * parses the stream for the snapshot's user id.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * exchange defaults to vkWebMusicRequest, and any function from session and request to a raw
 * response body can replace it.
 */
class VkWebMusicApi(
    private val session: () -> VkWebSession?,
    private val exchange: (VkWebSession, VkWebRequest) -> String = ::vkWebMusicRequest,
) {
    fun search(query: String): List<VkTrack> {
        // The query is trimmed before the length check, so a whitespace-only query or one longer
        // than 160 characters throws IllegalArgumentException.
        require(query.trim().length in 1..160)
        val current = access()
        val body = request(current, VkWebRequest(
            endpoint = "search",
            fields = mapOf(
                "" to "1",
                "act" to "section",
                "claim" to "0",
                "is_layer" to "0",
                "owner_id" to current.userId.toString(),
                "section" to "search",
                "" to query.trim(),
            ),
        ))
        // Only the first 30 parsed tracks are returned.
        return VkWebMusicParser.search(body).take(30)
    }

    fun resolve(track: VkTrack): String {
        // The track must survive a round trip through its own body and parse back equal, otherwise
        // IllegalArgumentException is thrown.
        require(VkTrack.parse(track.body()) == track)
        val current = access()
        val page = request(current, VkWebRequest("track", mapOf(
            "" to track.key,
        )))
        // A null from trackPage becomes the unavailable-track failure.
        val resolved = VkWebMusicParser.trackPage(page, track)
            ?: throw VkMusicFailure(uiText(R.string.copy_9c0b43003af3, "Этот трек сейчас недоступен"))
        val stream = request(current, VkWebRequest("reload", mapOf(
            "act" to "reload_audio",
            "ids" to resolved.reloadId,
        )))
        return VkWebMusicParser.stream(stream, track, current.userId)
    }

    /**
     * A missing session and an invalid one both give the same failure.
     */
    private fun access(): VkWebSession = session()?.takeIf { it.valid() }
        ?: throw VkMusicFailure(uiText(R.string.copy_a794f95a219b, "Этот способ доступа к музыке недоступен. Попробуй поиск"))

    private fun request(current: VkWebSession, data: VkWebRequest): String {
        // A session replaced before sending aborts here without calling exchange.
        if (session() != current) throw VkMusicFailure(uiText(R.string.copy_6ec699e4eae0, "Доступ к музыке изменился. Повтори действие"))
        val response = exchange(current, data)
        // The limit counts characters of the returned string, 2,097,152 at most.
        if (response.length > 2 * 1024 * 1024) {
            throw VkMusicFailure(uiText(R.string.copy_8d7b3a549b8d, "Ответ музыкального сервиса слишком большой"))
        }
        // Discard the result if the session changed while the request was in flight.
        if (session() != current) throw VkMusicFailure(uiText(R.string.copy_6ec699e4eae0, "Доступ к музыке изменился. Повтори действие"))
        return response
    }

}
