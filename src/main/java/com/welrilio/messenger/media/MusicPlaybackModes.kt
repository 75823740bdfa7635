/*
 * Shuffle, downloaded-only and repeat settings, all off by default.
 */
package com.welrilio.messenger.media

data class MusicPlaybackModes(
    val shuffle: Boolean = false,
    val downloadedOnly: Boolean = false,
    val repeat: MusicRepeatMode = MusicRepeatMode.OFF
)
