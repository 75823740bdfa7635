/*
 * Draws the playback control icon for a preview track. It passes whether the track has a vk value
 * and dims the accent color when the track cannot play.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.Composable
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.VoicePlaybackState

@Composable
private fun PlaylistPreviewTrackIcon(
    state: VoicePlaybackState,
    track: MusicSelection,
    palette: AppThemeTokens,
    canPlay: Boolean
) {
    MusicPlaybackControlIcon(
        state,
        track.vk != null,
        palette.chat.accent.copy(alpha = if (canPlay) 1f else 0.38f)
    )
}
