/*
 * Draws one track list row by index, where each item pairs a display name with a track. Every row
 * shares the same trackQueue and queueSource, so tapping any row plays within that one queue. Each
 * row reads BackgroundMusic's shared playback state to decide whether it shows the live control.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicSelection

private class TrackListItem(
    private val items: List<Pair<String, MusicSelection>>,
    private val trackQueue: List<MusicSelection>,
    private val queueSource: String
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The first half of the pair is the label shown above the track text.
        val (name, selection) = items[index]
        MaterialTrackRow(name, selection, trackQueue, queueSource)
    }
}

/**
 * One track of a list, under the name it came with. A tap plays or pauses it within trackQueue;
 * only the playing track of that queue shows the live control.
 */
@Composable
internal fun MaterialTrackRow(name: String, selection: MusicSelection, trackQueue: List<MusicSelection>, queueSource: String) {
    val context = LocalContext.current
    // Both must match, so the same track playing from another queue source leaves this row
    // inactive.
    val current = BackgroundMusic.queueOrigin?.source == queueSource && BackgroundMusic.selection?.key == selection.key
    Row(
        Modifier.fillMaxWidth().clickable { BackgroundMusic.toggleInQueue(context, selection, trackQueue, queueSource) }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Inactive rows get a null state, and streaming is set whenever selection.vk is present.
        MusicPlaybackControlIcon(state = BackgroundMusic.state.takeIf { current }, streaming = selection.vk != null)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(name, color = AppAppearance.tokens.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            ShumotekaTrackText(selection)
        }
    }
}
