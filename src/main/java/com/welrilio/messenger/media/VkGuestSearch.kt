/*
 * Turns a guest search reply into MusicSearchResults. parse checks the JSON shape, keeps tracks
 * whose artist and title cover every query word, and derives up to four completion hints.
 * musicSearchWords normalizes queries, tracks and hints alike, so matching ignores case,
 * compatibility forms, punctuation and ё versus е. Any malformed or unexpected reply becomes the
 * same unavailable failure.
 */
package com.welrilio.messenger.media

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object VkGuestSearch {
    fun parse(body: String, query: String): MusicSearchResults {
        if (body.length > 2 * 1024 * 1024) throw unavailable()
        val words = musicSearchWords(query)
        // A query without letters or digits, such as "--", returns empty results without parsing
        // the body.
        if (words.isEmpty()) return MusicSearchResults(emptyList(), emptyList())
        // The body may start with an HTML comment marker before the JSON.
        val payload = runCatching {
            JSONObject(body.trim().removePrefix("<!--"))
                .getJSONArray("payload")
        }.getOrNull() ?: throw unavailable()
        // Element 0 must be 0 and element 1 must hold the section; only an unblocked search or
        // recoms section with owner 0 and id -1 is accepted.
        if (payload.optInt(0, -1) != 0) throw unavailable()
        val state = payload.optJSONArray(1)?.optJSONObject(0) ?: throw unavailable()
        if (
            state.optLong("ownerId", Long.MIN_VALUE) != 0L ||
            state.optString("id") != "-1" ||
            state.optString("type") !in setOf("search", "recoms") ||
            state.optBoolean("isBlocked")
        ) {
            throw unavailable()
        }
        val rawTracks = state.optJSONArray("list") ?: throw unavailable()
        // More than 500 entries is rejected rather than truncated.
        if (rawTracks.length() > 500) throw unavailable()
        val tracks = buildList(rawTracks.length()) {
            for (index in 0 until rawTracks.length()) {
                rawTracks.optJSONArray(index)?.let { raw ->
                    VkWebMusicParser.track(raw)?.let(::add)
                }
            }
        }
            .filter { track ->
                val artistWords = musicSearchWords(track.artist)
                val titleWords = musicSearchWords(track.title)
                val text = (artistWords + titleWords).joinToString(" ")
                val artistText = artistWords.joinToString("")
                val titleText = titleWords.joinToString("")
                // A word may also match inside artist or title with separators removed: query
                // "acdc" matches artist "AC/DC", whose words "ac" and "dc" join to "acdc".
                words.all { it in text || it in artistText || it in titleText }
            }
            .distinctBy { it.key }
        val queryText = words.joinToString(" ")
        val trackKeys = tracks.map { it.key }.toSet()
        val artistSuggestions = buildList {
            for (index in 0 until rawTracks.length()) {
                val rawTrack = rawTracks.optJSONArray(index) ?: continue
                // Raw entries count only when their key, built from elements 1 and 0, belongs to a
                // track that passed the filter.
                val key = "${rawTrack.optLong(1)}_${rawTrack.optLong(0)}"
                if (key !in trackKeys) continue
                val artists = rawTrack.optJSONArray(17) ?: continue
                // Up to 20 artists per track are read, each needing a numeric id of 1 to 20
                // digits.
                repeat(minOf(artists.length(), 20)) { artistIndex ->
                    val artist = artists.optJSONObject(artistIndex)
                    if (
                        artist != null &&
                        musicArtistId.matches(artist.optString("id"))
                    ) {
                        VkWebMusicParser.plainText(artist.optString("name"))
                            .takeIf(String::isNotBlank)
                            ?.let(::add)
                    }
                }
            }
        }
        val artistHints = parseSuggestions(queryText, artistSuggestions)
        // Fall back to the track artists when the listed artists give no hints.
        val suggestions = artistHints.ifEmpty {
            parseSuggestions(queryText, tracks.map { it.artist })
        }
        return MusicSearchResults(tracks = tracks, hints = suggestions)
    }

    /**
     * A hint must extend the query: for "queen", "Queen" is dropped as equal while "Queens of the
     * Stone Age" stays; variants differing only in separators collapse, and four at most remain.
     */
    private fun parseSuggestions(queryText: String, candidates: List<String>): List<String> =
        candidates
            .filter { candidate ->
                musicSearchWords(candidate).joinToString(" ")
                    .let { it.startsWith(queryText) && it != queryText }
            }
            .distinctBy { musicSearchWords(it).joinToString("") }
            .take(4)

    private fun unavailable() = VkMusicFailure(
        uiText(
            R.string.copy_5829620edaf1,
            "Гостевой поиск сейчас недоступен. Попробуй позже.",
        ),
    )
}

private val musicWordSeparators = Regex("[^\\p{L}\\p{N}]+")

internal val musicArtistId = Regex("[0-9]{1,20}")

/**
 * Splitting leaves empty items where the text starts or ends with a separator, and the filter
 * drops them: "Ёлка — Прованс!" gives ["елка", "прованс"].
 */
internal fun musicSearchWords(value: String): List<String> =
    Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT).replace('ё', 'е')
        .split(musicWordSeparators).filter(String::isNotBlank)

internal fun vkGuestSearchRequest(
    query: String,
    cancellation: VkMusicRequestCancellation?
): String {
    // The 2,097,152-byte cap is the largest vkGuestRequest accepts, matching the body size parse
    // tolerates.
    require(query.length in 2..160 && query.none(Char::isISOControl))
    return vkGuestRequest(
        mapOf(
            "al" to "1", "act" to "load_section", "type" to "search", "owner_id" to "0",
            "playlist_id" to "-1", "offset" to "0", "search_q" to query,
            "search_performer" to "0", "search_lyrics" to "0", "search_sort" to "0"
        ),
        cancellation,
        2_097_152
    )
}
