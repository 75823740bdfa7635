/*
 * Forwards each Float value it receives to playback.seek.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.VkMusicPlayback

internal class SeekPlayback(private val playback: VkMusicPlayback) : (Float) -> Unit {
    override fun invoke(value: Float) = playback.seek(value)
}
