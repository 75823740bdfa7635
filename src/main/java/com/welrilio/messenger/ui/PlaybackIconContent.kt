package com.welrilio.messenger.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicSelection

private class PlaybackIconContent(
    private val active: Boolean,
    private val track: MusicSelection,
    private val palette: AppThemeTokens,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the active track gets the live control driven by BackgroundMusic.state. streaming is
        // true whenever the track has a non-null vk value.
        if (active) {
            MusicPlaybackControlIcon(
                state = BackgroundMusic.state,
                streaming = track.vk != null,
                tint = palette.chat.accent,
            )
        } else {
            // Inactive tracks show a static preview button instead.
            Icon(
                imageVector = ShumotekaIcons.play,
                contentDescription = uiText(R.string.music_discovery_preview, "Послушать"),
            )
        }
    }
}
