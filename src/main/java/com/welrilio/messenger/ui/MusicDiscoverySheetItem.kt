/*
 * Emits one lazy-list row per MusicSelection, and each row is followed by a divider. The play,
 * select and library actions pass the row's track to the caller's callbacks. The add button
 * instead writes the track into the shared addPlaylist state, so whoever reads that state can
 * react. The highlight and the play button's enabled flag are read from BackgroundMusic during
 * composition. The heart icon shows whether the track's key is in the saved set.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicSelection
import java.util.HashSet

/**
 * One row per discovered track: play button, title/artist, library toggle and add-to-playlist,
 * followed by a thin divider.
 */
internal fun LazyListScope.musicDiscoverySheetItems(
    items: List<MusicSelection>,
    palette: AppThemeTokens,
    context: Context,
    saved: HashSet<String>,
    addPlaylist: MutableState<MusicSelection?>,
    onPlay: (MusicSelection) -> Unit,
    onSelect: (MusicSelection) -> Unit,
    onToggleLibrary: (MusicSelection) -> Unit,
) {
    // No key lambda is passed, so rows are identified by position. isCurrent compares keys, so an
    // equal track that is a different object is still highlighted, and a null selection highlights
    // nothing.
    items(items) { track ->
        val isCurrent = BackgroundMusic.selection?.key == track.key
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is disabled whenever BackgroundMusic says this track cannot be played
            // from the queue in this context.
            IconButton(
                onClick = { onPlay(track) },
                enabled = BackgroundMusic.canPlayFromQueue(context, track),
            ) {
                // The icon uses the accent tint for the current track, matching the title colour
                // below.
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = track.title,
                    tint = if (isCurrent) palette.chat.accent else palette.text,
                )
            }
            // weight(1f) gives the text column the width the three buttons leave over, and tapping
            // it selects the track rather than playing it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelect(track) }
                    .padding(end = 4.dp),
            ) {
                MusicMarqueeText(
                    track.title,
                    color = if (isCurrent) palette.chat.accent else palette.text,
                    fontWeight = FontWeight.SemiBold,
                )
                MusicMarqueeText(
                    track.artist,
                    color = palette.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The tag embeds the track key, so tests can target one row's library toggle.
            IconButton(
                onClick = { onToggleLibrary(track) },
                modifier = Modifier.testTag("music-discovery-library-" + track.key),
            ) {
                // A filled heart means the key is in saved, and an outline means it is not. The
                // null description leaves the icon unlabelled.
                Icon(
                    imageVector = if (track.key in saved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = null,
                )
            }
            // Pressing this on another row replaces the value stored earlier.
            IconButton(onClick = { addPlaylist.value = track }) {
                Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            }
        }
        // The divider uses the secondary colour at 16% opacity and also follows the last row.
        HorizontalDivider(color = palette.secondary.copy(alpha = 0.16f))
    }
}
