/*
 * Builds the playlist parts of the library screen: the rows that open the library list, the view
 * of one opened playlist, and the dialogs for adding cassettes and for naming a playlist. Labels,
 * icons and row contents come from `texts`. Every library change is passed as a suspend block to
 * the caller's `operation`, so these composables start no coroutines themselves. The caller owns
 * `editing` and `nameDialog`: the opened playlist's rename action fills them, and the name dialog
 * clears both when it closes. Adding works on entry keys: entries whose key is not in
 * playlist.trackKeys are offered, and the ticked keys go to addToPlaylists.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.media.ShumotekaPlaylist

/*
 * The library's playlists, built from the texts the playlists screen keeps in
 * ComposableSingletonsShumotekaPlaylists: the create and import rows and each playlist's card
 * among the library's items, an opened playlist with its cassettes, and the add-cassettes and name
 * dialogs.
 */
private val texts = ComposableSingletonsShumotekaPlaylists

/** "Создать плейлист", "Загрузить плейлист", then a card per playlist. */
internal fun LazyListScope.shumotekaPlaylistItems(
    playlists: List<ShumotekaPlaylist>,
    row: ShumotekaPlaylistItemContent,
    onCreate: () -> Unit,
    onImport: () -> Unit,
) {
    // The two action rows use fixed keys, and each playlist card is keyed by "playlist-" plus its
    // id. Playlist ids therefore have to be distinct, because a LazyColumn rejects duplicate keys.
    item(key = "playlist-create") { PlaylistListRow(onCreate, "playlist-create", texts.createRowContent) }
    item(key = "playlist-import") { PlaylistListRow(onImport, "playlist-import", texts.importRowContent) }
    // Each card is drawn by the caller-supplied `row`, which is given the item scope and the index
    // into `playlists`.
    items(playlists.size, key = { "playlist-" + playlists[it].id }) { row(this, it) }
}

@Composable
private fun PlaylistListRow(onClick: () -> Unit, tag: String, content: @Composable RowScope.() -> Unit) {
    // The padding comes after clickable, so the padded area is tappable as well. There is no end
    // padding, so the content runs to the right edge.
    Row(
        Modifier.fillMaxWidth().testTag(tag).clickable(onClick = onClick).padding(start = 12.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** One playlist opened from its card: its actions, play all, its cassettes and "Добавить кассеты". */
@Composable
internal fun ShumotekaOpenedPlaylist(
    playlist: ShumotekaPlaylist,
    entries: List<ShumotekaEntry>,
    library: Shumoteka,
    operation: (suspend () -> Unit) -> Unit,
    onBack: () -> Unit,
    onShare: (String) -> Unit,
    onExport: (String) -> Unit,
    editing: MutableState<ShumotekaPlaylist?>,
    nameDialog: MutableState<Boolean>,
) {
    // The application context is what track taps pass on to BackgroundMusic.playQueueFrom.
    val context = LocalContext.current.applicationContext
    // `tracks` is the result of playlist.entries(entries), recomputed only when the playlist or
    // the library list changes by equality.
    val tracks = remember(playlist, entries) { playlist.entries(entries) }
    // The menu and the add dialog are local to this view, so both close when the opened playlist
    // leaves the screen.
    val menu = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    // The same "playlist:<id>" source is given to the play-all actions and to single-track taps,
    // so both start the queue with the same label.
    val source = "playlist:" + playlist.id
    Column(Modifier.fillMaxSize().testTag("playlist-opened")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("playlist-back"), content = texts.backIcon)
            Text(playlist.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            Box {
                IconButton(onClick = { menu.value = true }, modifier = Modifier.testTag("playlist-menu"), content = texts.actionsIcon)
                // The dropdown sits in the same Box as its button, which anchors the menu to that
                // button.
                ShumDropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    PlaylistMenuItem(menu, texts.shareText, texts.shareIcon) { onShare(playlist.id) }
                    PlaylistMenuItem(menu, texts.exportText, texts.exportIcon) { onExport(playlist.id) }
                    // "Download all" is disabled while the playlist has no tracks.
                    PlaylistMenuItem(menu, texts.downloadAllText, texts.downloadIcon, tracks.isNotEmpty()) {
                        operation { downloadOpenedPlaylist(library, playlist) }
                    }
                    // Rename fills `editing` before opening the dialog. The name dialog reads
                    // `editing` to choose between rename and create.
                    PlaylistMenuItem(menu, texts.renameText, texts.renameIcon) {
                        editing.value = playlist
                        nameDialog.value = true
                    }
                    // onBack runs at once and leaves this view; the deletion itself runs later
                    // through `operation`.
                    PlaylistMenuItem(menu, texts.deleteText, texts.deleteIcon) {
                        onBack()
                        operation { library.deletePlaylist(playlist.id) }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The play actions are enabled only when there are tracks. The track list is passed as
            // a function, so it is built only when an action runs.
            ShumotekaQueueActions(source, tracks.isNotEmpty(), { tracks.map { it.selection } }, "playlist")
            TextButton(onClick = { adding.value = true }, modifier = Modifier.testTag("playlist-add-cassettes"), content = texts.addCassettesContent)
        }
        // weight(1f) lets the cassette list fill whatever height is left below the two header
        // rows.
        LazyColumn(Modifier.weight(1f).testTag("playlist-cassettes")) {
            // These rows have no keys, so they are tracked by position, and removing a track
            // shifts every row after it.
            items(tracks.size) { index ->
                val entry = tracks[index]
                Row(Modifier.fillMaxWidth().testTag("playlist-entry-${entry.key}"), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping a track's text plays the whole playlist as a queue, starting from
                    // that track. clickable comes before padding, so the 12 dp margin is tappable
                    // too.
                    ShumotekaTrackText(entry.selection, Modifier.weight(1f).clickable {
                        BackgroundMusic.playQueueFrom(context, tracks.map { it.selection }, entry.selection, source)
                    }.padding(12.dp))
                    // Removes only this entry from the playlist; the list redraws once the
                    // playlist or entries it was built from change.
                    IconButton(onClick = { operation { removeEntryFromPlaylist(library, playlist, entry) } }) {
                        Icon(ShumotekaIcons.remove, uiText(R.string.playlist_remove_track, "Убрать из плейлиста"))
                    }
                }
            }
        }
    }
    // The add dialog is drawn outside the Column while `adding` is true, and its dismiss resets
    // `adding`.
    if (adding.value) AddCassettesToPlaylist(library, playlist, entries, operation) { adding.value = false }
}

@Composable
private fun PlaylistMenuItem(
    menu: MutableState<Boolean>,
    text: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    // The menu is closed before the action runs, so an action that opens a dialog does not leave
    // the menu open behind it.
    DropdownMenuItem(text = text, onClick = { menu.value = false; action() }, leadingIcon = icon, enabled = enabled)
}

/** Ticks the library's cassettes that the playlist lacks and adds them in the library's order. */
@Composable
private fun AddCassettesToPlaylist(
    library: Shumoteka,
    playlist: ShumotekaPlaylist,
    entries: List<ShumotekaEntry>,
    operation: (suspend () -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    // The candidates are the library entries whose key is not already in the playlist, kept in
    // library order.
    val candidates = remember(playlist, entries) { entries.filter { it.key !in playlist.trackKeys } }
    // The ticked keys are remembered per playlist id, so they survive changes to the library but
    // reset for a different playlist. On confirm, only keys of current candidates are sent, in
    // candidate order, so the library's order is kept even if the keys were ticked in another
    // order.
    val selected = remember(playlist.id) { mutableStateOf<Set<String>>(emptySet()) }
    ShumAlertDialog(
        onDismissRequest = onDismiss,
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // When there is nothing to add, a placeholder item is shown instead. The confirm
                // button stays disabled because nothing can be ticked.
                if (candidates.isEmpty()) item(content = texts.noCassettesItem)
                items(candidates.size, key = AddCassettesToPlaylistKey({ it.key }, candidates),
                    contentType = AddCassettesToPlaylistContentType(AddCassettesToPlaylistNullKey, candidates)) { index ->
                    val entry = candidates[index]
                    // One toggle per entry is shared by the row tap and the checkbox, so both flip
                    // the same key in `selected`.
                    val toggle = remember(entry) { AddCassettesToPlaylistToggle(entry, selected) }
                    Row(Modifier.fillMaxWidth().testTag("playlist-candidate-${entry.key}").clickable(onClick = toggle),
                        verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = entry.key in selected.value, onCheckedChange = { toggle() })
                        ShumotekaTrackText(entry.selection, Modifier.weight(1f))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = selected.value.isNotEmpty(),
                onClick = {
                    val keys = candidates.map { it.key }.filter { it in selected.value }
                    onDismiss()
                    operation { library.addToPlaylists(keys, setOf(playlist.id)) }
                },
                modifier = Modifier.testTag("playlist-add-confirm"),
                content = texts.addCassettesContent,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(uiText(R.string.shumoteka_cancel_remove, "Отмена")) } },
    )
}

/** Names a new playlist, or renames the one in [editing]; a created playlist opens. */
@Composable
internal fun ShumotekaPlaylistNameDialog(
    editing: MutableState<ShumotekaPlaylist?>,
    nameDialog: MutableState<Boolean>,
    library: Shumoteka,
    operation: (suspend () -> Unit) -> Unit,
    onCreated: (String) -> Unit,
) {
    // A null `playlist` means this dialog creates a new playlist; a non-null one means it renames
    // that playlist.
    val playlist = editing.value
    // The field starts from the existing name, or empty when creating. It is remembered per
    // playlist, so moving from a rename to a create starts with a fresh field.
    val name = remember(playlist) { mutableStateOf(playlist?.name.orEmpty()) }
    // `close` clears both states, so the next time the dialog opens without `editing` being set,
    // it creates.
    val close = {
        nameDialog.value = false
        editing.value = null
    }
    // The trimmed text is what gets saved, and a blank name disables confirm. For example, "  Road
    // " is saved as "Road", and "   " cannot be confirmed.
    val text = name.value.trim()
    ShumAlertDialog(
        onDismissRequest = close,
        text = {
            OutlinedTextField(name.value, { name.value = it }, Modifier.testTag("playlist-name"), label = texts.nameLabel, singleLine = true)
        },
        confirmButton = {
            if (playlist == null) {
                // The dialog closes first. The create then runs in `operation`, and the string
                // returned by createPlaylist is passed to onCreated, which the caller uses to open
                // the new playlist.
                TextButton(enabled = text.isNotEmpty(), modifier = Modifier.testTag("playlist-name-confirm"), content = texts.createButtonContent,
                    onClick = { close(); operation { onCreated(library.createPlaylist(text)) } })
            } else {
                // Renames with the trimmed text and reuses the menu's rename label.
                TextButton(enabled = text.isNotEmpty(), modifier = Modifier.testTag("playlist-name-confirm"),
                    onClick = { close(); operation { library.renamePlaylist(playlist.id, text) } }) { texts.renameText() }
            }
        },
        dismissButton = { TextButton(onClick = close) { Text(uiText(R.string.shumoteka_cancel_remove, "Отмена")) } },
    )
}
