/*
 * Builds a music preview line: a playlist's name and count, otherwise a track title chosen by body
 * prefix, otherwise null.
 */
package com.welrilio.messenger.media

fun musicPreview(body: String): String? {
    PlaylistAttachment.parse(body)?.let { return "📼 ${it.name} · ${it.count}" }
    val title = when {
        body.startsWith("https://vk.com/audio") -> VkTrack.parse(body)?.title
        body.startsWith("shumim-music-v1:") -> Music.parse(body)?.title
        else -> null
    }
    return title?.let { "📼 $it" }
}
