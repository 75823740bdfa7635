package com.welrilio.messenger.media

/** A cassette in the library: the track, where it came from, and when it was added (ms). */
data class ShumotekaEntry(
    val selection: MusicSelection,
    val sourceLabel: String? = null,
    val addedAt: Long,
) {
    val key: String get() = selection.key
}
