/*
 * Builds the dropdown menu for one playlist, with share, export, rename, download and delete
 * items. The class is a composable function over ColumnScope, so an instance can be passed
 * wherever menu content is expected. Its constructor captures the callbacks and the shared
 * MutableState it needs. Every click first sets menu to false, then does one of three things: it
 * hands the playlist id to a caller callback, it writes editing and nameDialog for the rename
 * dialog, or it passes a suspend call on library to operation. Click lambdas are remembered and
 * keyed on the inputs they call, so recompositions reuse them until those inputs change.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.R
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.media.ShumotekaPlaylist

internal class ShumotekaPlaylistMenuContent(
    private val onShare: (String) -> Unit,
    private val playlist: ShumotekaPlaylist,
    private val onExport: (String) -> Unit,
    private val tracks: List<ShumotekaEntry>,
    private val operation: (suspend () -> Unit) -> Unit,
    private val library: Shumoteka,
    private val palette: AppThemeTokens,
    private val menu: MutableState<Boolean>,
    private val editing: MutableState<ShumotekaPlaylist?>,
    private val nameDialog: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // These wrap the caller's callbacks so that menu is cleared before the playlist id is
        // passed on. The remember keys include playlist, so each new playlist gets a fresh lambda
        // with its own id.
        PlaylistShareMenuItems(
            onShare = remember(onShare, playlist) {
                {
                    menu.value = false
                    onShare(playlist.id)
                }
            },
            onExport = remember(onExport, playlist) {
                {
                    menu.value = false
                    onExport(playlist.id)
                }
            }
        )
        DropdownMenuItem(
            text = { Text("Rename") },
            onClick = remember(playlist) {
                {
                    // Close the menu and open the name dialog for this playlist
                    menu.value = false
                    // Both writes happen in the same click, so the dialog already has this
                    // playlist in editing when nameDialog turns true.
                    editing.value = playlist
                    nameDialog.value = true
                }
            },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) }
        )
        // This item is disabled while tracks is empty, so a playlist with no entries cannot be
        // downloaded.
        DropdownMenuItem(
            text = { Text("Download") },
            onClick = remember(operation, library, playlist) {
                {
                    menu.value = false
                    // downloadPlaylist is a suspend call, so it is wrapped in a block and handed
                    // to operation instead of being called in the click handler.
                    operation { library.downloadPlaylist(playlist.id) }
                }
            },
            leadingIcon = { Icon(Icons.Default.Download, contentDescription = null) },
            enabled = tracks.isNotEmpty()
        )
        // Delete goes through operation in the same way as download, and its text is colored with
        // palette.error.
        DropdownMenuItem(
            text = { Text("Delete") },
            onClick = remember(operation, library, playlist) {
                {
                    menu.value = false
                    operation { library.deletePlaylist(playlist.id) }
                }
            },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
            colors = MenuDefaults.itemColors(palette.error)
        )
    }
}

/** The playlist's share and save-to-file items. */
@Composable
internal fun PlaylistShareMenuItems(onShare: () -> Unit, onExport: () -> Unit) {
    // Each label comes from uiText with a built-in fallback string. Both items only forward the
    // click, so closing the menu is left to the callbacks the caller passes in.
    DropdownMenuItem(
        text = { Text(uiText(R.string.playlist_share, "Поделиться плейлистом")) },
        onClick = onShare,
        leadingIcon = { Icon(ShumotekaIcons.share, contentDescription = null) }
    )
    DropdownMenuItem(
        text = { Text(uiText(R.string.playlist_export, "Сохранить плейлист в файл")) },
        onClick = onExport,
        leadingIcon = { Icon(ShumotekaIcons.export, contentDescription = null) }
    )
}
