package com.welrilio.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.media.ShumotekaPlaylist

private class AddCassetteToPlaylistsItem(
    private val playlists: List<ShumotekaPlaylist>,
    private val entry: ShumotekaEntry,
    private val enabled: Boolean,
    private val selected: MutableState<Set<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within playlists, or this throws IndexOutOfBoundsException.
        val playlist = playlists[index]
        // Playlists already holding the entry show as checked and disabled, so this row can't add
        // them to the selection.
        val alreadyContains = entry.key in playlist.trackKeys
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled && !alreadyContains) {
                    // Toggles the playlist id by assigning a new set, so the state change is seen
                    // and the row recomposes.
                    selected.value = if (playlist.id in selected.value) {
                        selected.value - playlist.id
                    } else {
                        selected.value + playlist.id
                    }
                }
                .padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onCheckedChange null, taps are handled by the Row's clickable and the box only
            // mirrors state.
            Checkbox(
                checked = alreadyContains || playlist.id in selected.value,
                onCheckedChange = null,
                enabled = enabled && !alreadyContains,
            )
            Text(
                playlist.name,
                modifier = Modifier.weight(1f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
