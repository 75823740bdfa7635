/*
 * Draws one row of a lazy playlist list: a divider, then a row that opens the playlist when
 * tapped, showing an icon, the playlist name and a count of its entries, with an overflow button
 * that opens a dropdown of actions. The class holds the playlists, the full entry list, the theme
 * and the callbacks, and `invoke` builds the row for index `i`. The row filters its entries and
 * passes them, with the shared `editing` and `nameDialog` states and the `operation` runner, to
 * the menu content. Every row therefore writes into the same two states that the caller owns.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.media.ShumotekaPlaylist

/**
 * `items` is indexed by row position. `entries` holds the whole library's entries, and each
 * playlist picks out its own from it.
 */
internal class ShumotekaPlaylistItemContent(
    private val items: List<ShumotekaPlaylist>,
    private val entries: List<ShumotekaEntry>,
    private val palette: AppThemeTokens,
    private val onOpen: (ShumotekaPlaylist) -> Unit,
    private val onShare: (String) -> Unit,
    private val onExport: (String) -> Unit,
    private val operation: (suspend () -> Unit) -> Unit,
    private val library: Shumoteka,
    private val editing: MutableState<ShumotekaPlaylist?>,
    private val nameDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // `i` must lie within `items`, because `List.get` throws for an index out of range.
        val playlist = this.items[i]
        // The open or closed state of the menu is local to this row, so opening one row's menu
        // leaves the other rows closed.
        val menuExpanded = remember { mutableStateOf(false) }
        // Filtering runs again only when `playlist` or `entries` changes. Otherwise the cached
        // list is reused, and both the count label and the menu's `tracks` read it.
        val playlistEntries = remember(playlist, this.entries) { playlist.entries(this.entries) }
        // The divider is drawn above every row, including the first.
        HorizontalDivider(color = this.palette.metadata.copy(alpha = 0.22f))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { this.onOpen(playlist) }
                .padding(start = 8.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = ShumotekaIcons.stack,
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                tint = this@ShumotekaPlaylistItemContent.palette.secondary
            )
            // `weight(1f)` gives the text column the width left over between the fixed 34dp icon
            // and the menu button. A long name is then cut to one line with an ellipsis instead of
            // pushing the button off the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    playlist.name,
                    color = this@ShumotekaPlaylistItemContent.palette.text,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                // The count comes from `playlistEntries.size`. For a playlist with 3 entries, 3 is
                // substituted for `{0}` in the fallback string.
                Text(
                    uiText(R.string.playlist_card_count, "Плейлист · кассет: {0}", playlistEntries.size),
                    color = this@ShumotekaPlaylistItemContent.palette.secondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The `Box` anchors the dropdown to the button's position in the row.
            Box {
                IconButton(onClick = { menuExpanded.value = true }) {
                    Icon(ShumotekaIcons.more, contentDescription = uiText(R.string.playlist_actions, "Действия с плейлистом"))
                }
                // `menuExpanded` is passed as `menu` so the menu content can close itself. The
                // trailing `(this)` calls the built content with the dropdown's own scope.
                ShumDropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false },
                    content = { ShumotekaPlaylistMenuContent(
                        playlist = playlist,
                        onShare = this@ShumotekaPlaylistItemContent.onShare,
                        onExport = this@ShumotekaPlaylistItemContent.onExport,
                        tracks = playlistEntries,
                        operation = this@ShumotekaPlaylistItemContent.operation,
                        library = this@ShumotekaPlaylistItemContent.library,
                        palette = this@ShumotekaPlaylistItemContent.palette,
                        menu = menuExpanded,
                        editing = this@ShumotekaPlaylistItemContent.editing,
                        nameDialog = this@ShumotekaPlaylistItemContent.nameDialog
                    )(this) }
                )
            }
        }
    }
}
