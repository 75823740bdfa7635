package com.welrilio.messenger.media

import java.text.Normalizer
import java.util.Locale

private val musicWordSeparators = Regex("[^\\p{L}\\p{N}]+")

internal val musicArtistId = Regex("[0-9]{1,20}")

/**
 * NFKC folds compatibility forms, and 'ё' becomes 'е', so spelling variants match. The filter
 * drops the empty piece a leading separator produces.
 */
internal fun musicSearchWords(value: String): List<String> =
    Normalizer.normalize(value, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT).replace('ё', 'е')
        .split(musicWordSeparators).filter(String::isNotBlank)

internal fun vkGuestSearchRequest(
    query: String,
    cancellation: VkMusicRequestCancellation?
): String {
    // Queries of 2 to 160 characters with no control characters pass; anything else throws
    // IllegalArgumentException.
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
