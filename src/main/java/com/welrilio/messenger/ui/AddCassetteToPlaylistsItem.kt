/*
 * Shows a dialog of playlists with checkboxes so that one cassette can be added to the ticked
 * playlists in a single library call. AddCassetteToPlaylistsItem draws each row from shared
 * selection state. The composable function creates that state, builds a row renderer on each
 * recomposition and hands it to a LazyColumn. Confirming sets busy, which disables the rows, both
 * buttons and dismissal until the launched coroutine finishes. An exception sets failed and keeps
 * the dialog open, while success calls onDismiss.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.Shumoteka
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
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

/**
 * Row renderer for the LazyColumn items. It reads selected during composition and writes it on
 * click, so each toggle recomposes that row's checkbox.
 */
private class AddCassetteToPlaylistsItem(
    private val playlists: List<ShumotekaPlaylist>,
    private val entry: ShumotekaEntry,
    private val enabled: Boolean,
    private val selected: MutableState<Set<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val playlist = playlists[index]
        // Playlists that already hold the cassette show a ticked, disabled checkbox and cannot be
        // clicked, so this row never puts their ids into selected.
        val alreadyContains = entry.key in playlist.trackKeys
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled && !alreadyContains) {
                    // Replaces the set instead of mutating it, so the MutableState sees a new
                    // value; for example, clicking "a" with {"a"} selected leaves an empty set.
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
            // With onCheckedChange null, only the Row's clickable changes the selection, so the
            // whole row is one click target.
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

/**
 * Adds one cassette to the playlists ticked in the list. A failure keeps the dialog open with an
 * error; success closes it.
 */
@Composable
internal fun AddCassetteToPlaylists(
    library: Shumoteka,
    cassette: ShumotekaEntry,
    playlists: List<ShumotekaPlaylist>,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on cassette.key, so switching to another cassette starts with nothing ticked.
    val selected = remember(cassette.key) { mutableStateOf<Set<String>>(emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Rebuilt on every recomposition, so the rows' enabled flag follows busy.
    val row = AddCassetteToPlaylistsItem(playlists, cassette, !busy.value, selected)
    ShumAlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(uiText(R.string.playlist_add_to, "В плейлист")) },
        text = {
            Column {
                // Rows are keyed by playlist id, so each row's identity follows its playlist
                // rather than its position in the list.
                LazyColumn(Modifier.heightIn(max = 320.dp)) { items(playlists.size, key = { playlists[it].id }) { row(this, it) } }
                // The error text stays visible until the next confirm resets failed.
                if (failed.value) Text(uiText(R.string.shumoteka_change_failed, "Не удалось изменить Шумотеку. Попробуй ещё раз."), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && selected.value.isNotEmpty(), onClick = {
                busy.value = true
                failed.value = false
                scope.launch {
                    // selected.value is read when the coroutine runs, and busy has already
                    // disabled further toggling by then.
                    try {
                        library.addToPlaylists(cassette, selected.value)
                        onDismiss()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        failed.value = true
                    } finally {
                        // Runs after success, failure and cancellation alike, re-enabling the
                        // controls.
                        busy.value = false
                    }
                }
            }) { Text(uiText(R.string.playlist_add_to, "В плейлист")) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value) { Text(uiText(R.string.shumoteka_cancel_remove, "Отмена")) } },
    )
}
