/*
 * Pairs an artist with a title. identity joins the musicDiscoveryWords output of each with a
 * newline. valid requires both fields to be non-blank, at most 160 chars and free of control
 * chars, and requires both word forms to be non-blank.
 */
package com.welrilio.messenger.media

import kotlin.text.Charsets

data class MusicSeed(
    val artist: String,
    val title: String
) {
    val identity: String
        get() = "${musicDiscoveryWords(artist)}\n${musicDiscoveryWords(title)}"

    fun valid(): Boolean = listOf(artist, title).all { value ->
        value.isNotBlank() &&
            value.length <= 160 &&
            value.none(Char::isISOControl) &&
            value.toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8) == value
    } && musicDiscoveryWords(artist).isNotBlank() &&
        musicDiscoveryWords(title).isNotBlank()
}
