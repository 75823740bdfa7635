/*
 * Renders a chat bubble for a received playlist attachment, with a header that expands into a
 * track preview, transfer status and progress, and a button that adds the playlist to the
 * Shumoteka library. Several StateFlows feed its state: library entries, load state, downloads,
 * file updates, and per-attachment transfer status and percent. Three effects chain together. The
 * first decides whether the playlist is cached locally. Once it is, and the list is open, the
 * second loads the manifest preview. The third then computes which track keys can be played.
 * PlaylistPreviewTracks draws that preview and is told which keys are playable.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PhotoTransfers
import com.welrilio.messenger.media.PlaylistAttachment
import com.welrilio.messenger.media.PlaylistManifest
import com.welrilio.messenger.media.PlaylistTransfer
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownloadPhase
import com.welrilio.messenger.network.DeviceIdentity
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PlaylistBubble(playlist: PlaylistAttachment) {
    val context = LocalContext.current.applicationContext
    // Remembered without keys, so the device id is read once per composition of this bubble and
    // reused by both IO effects below.
    val ownerId = remember { DeviceIdentity(context).id }
    val cassettes = remember { Shumoteka.get(context) }
    val entries by cassettes.playlistEntries.collectAsStateWithLifecycle()
    val cassettesLoaded by cassettes.loaded.collectAsStateWithLifecycle()
    val photoUpdates by PhotoFiles.updates.collectAsStateWithLifecycle()
    val transfers by PhotoTransfers.state.collectAsStateWithLifecycle()
    val progress by PhotoTransfers.percentState.collectAsStateWithLifecycle()
    // Keyed on the content hash, so a new attachment object with the same hash reuses the derived
    // id; the library counts the playlist as saved only when an entry carries this exact id.
    val importedId = remember(playlist.sha256) { PlaylistTransfer.importedId(playlist.sha256) }
    val saved = entries.any { it.id == importedId }
    // Remembered with the attachment as key, so this and the other remember(playlist) state below
    // reset whenever a different (unequal) attachment is passed in.
    var localReady by remember(playlist) { mutableStateOf(false) }
    var adding by remember(playlist) { mutableStateOf(false) }
    var addError by remember(playlist) { mutableStateOf<String?>(null) }
    // rememberSaveable keyed on playlist.id keeps the open or closed state across recreation, but
    // a new attachment id starts collapsed again.
    var previewExpanded by rememberSaveable(playlist.id) { mutableStateOf(false) }
    var preview by remember(playlist) { mutableStateOf<PlaylistManifest?>(null) }
    var previewError by remember(playlist) { mutableStateOf<String?>(null) }
    var previewKeys by remember(playlist) { mutableStateOf<Set<String>>(emptySet()) }
    val downloads by cassettes.downloads.collectAsStateWithLifecycle()
    // Only the keys of downloads in the SAVED phase are kept, and the set is rebuilt only when the
    // downloads map changes; the availability effect below watches it so finished downloads enable
    // their play buttons.
    val downloadSaved = remember(downloads) {
        downloads.filterValues { it.phase == ShumotekaDownloadPhase.SAVED }.keys.toSet()
    }
    val scope = rememberCoroutineScope()
    val extended = AppAppearance.tokens

    // Restarts whenever a file update is emitted, so a playlist that finishes arriving after first
    // display flips localReady without user action; the check runs on the IO dispatcher.
    LaunchedEffect(playlist, photoUpdates) {
        localReady = withContext(Dispatchers.IO) { isPlaylistCached(cassettes, context, ownerId, playlist) }
    }
    // Preview source cassettes only when the track list is opened.
    LaunchedEffect(playlist, previewExpanded, localReady) {
        // Collapsing while ready returns early but keeps the loaded preview, so reopening shows
        // the old list while it reloads; only losing local readiness clears preview and keys.
        if (!previewExpanded || !localReady) {
            if (!localReady) {
                preview = null
                previewKeys = emptySet()
            }
            return@LaunchedEffect
        }
        // A stale error is cleared before each attempt, while any earlier preview stays on screen
        // until the new one replaces it.
        previewError = null
        try {
            preview = PlaylistTransfer.previewReceived(context, cassettes, playlist)
        } catch (error: CancellationException) {
            // Cancellation comes from a key change or the bubble leaving composition; rethrowing
            // it keeps that case from being shown as a failed preview.
            throw error
        } catch (error: Exception) {
            preview = null
            previewKeys = emptySet()
            previewError = uiText(
                R.string.playlist_preview_failed,
                "Не удалось открыть плейлист. Попробуй раскрыть его ещё раз.",
            )
        }
    }
    // Also keyed on file updates and saved downloads, so the playable-key set is recomputed when
    // either changes, not just when the manifest loads.
    LaunchedEffect(preview, previewExpanded, photoUpdates, downloadSaved) {
        // The local name shadows the parameter: from here on it is the loaded manifest, not the
        // attachment.
        val playlist = preview ?: return@LaunchedEffect
        if (!previewExpanded) return@LaunchedEffect
        previewKeys = withContext(Dispatchers.IO) { playlistSelectionKeys(cassettes, context, ownerId, playlist) }
    }

    Surface(
        modifier = Modifier.fillMaxWidth().testTag("playlist-message"),
        shape = RoundedCornerShape(18.dp),
        color = extended.colors.surfaceContainer,
        border = BorderStroke(1.dp, extended.chat.accent.copy(alpha = 0.65f)),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val expandLabel = uiText(
                if (previewExpanded) R.string.playlist_collapse else R.string.playlist_expand,
                if (previewExpanded) "Свернуть треки" else "Показать треки",
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("playlist-message-expand")
                    .semantics { stateDescription = expandLabel }
                    .clickable(onClickLabel = expandLabel, role = Role.Button) { previewExpanded = !previewExpanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    ShumotekaIcons.stack,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = extended.chat.accent,
                )
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(
                        playlist.name,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                        color = extended.text,
                    )
                    Text(
                        uiText(R.string.playlist_card_count, "Плейлист · кассет: {0}", playlist.count),
                        style = MaterialTheme.typography.bodySmall,
                        color = extended.secondary,
                    )
                }
                Icon(
                    if (previewExpanded) ShumotekaIcons.collapse else ShumotekaIcons.expand,
                    contentDescription = expandLabel,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(22.dp),
                    tint = extended.chat.accent,
                )
            }
            if (previewExpanded) {
                preview?.let { previewPlaylist ->
                    PlaylistPreviewTracks(
                        tracks = previewPlaylist.tracks,
                        available = previewKeys,
                        onPreview = { track ->
                            if (cassettes.current() && track.key in previewKeys) {
                                // Playback toggles only when the library reports current and the
                                // track key is in the computed set; the button is disabled for
                                // other keys anyway, and this re-checks at click time.
                                BackgroundMusic.toggle(context, track)
                            }
                        },
                    )
                } ?: Text(
                    text = previewError ?: uiText(R.string.playlist_preview_loading, "Загружаем список треков…"),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (previewError == null) extended.secondary else extended.error,
                )
            }
            // Status text and progress below are looked up by the attachment id, so nothing shows
            // when no transfer is recorded for it.
            transfers[playlist.id]?.let { status ->
                Text(
                    status,
                    color = extended.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The stored value is a percentage, so 45 becomes a bar fraction of 0.45.
            progress[playlist.id]?.let { value ->
                LinearProgressIndicator(
                    progress = { value / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The click handler repeats the enabled condition and sets adding before launching, so
            // a second tap during an add returns early instead of starting another add.
            Button(
                onClick = {
                    if (!cassettesLoaded || !localReady || adding || saved) return@Button
                    adding = true
                    addError = null
                    scope.launch {
                        // On success nothing is set here; the button turns to its saved state once
                        // the library entries include the imported id.
                        try {
                            PlaylistTransfer.addReceived(context, cassettes, playlist)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // A failure without a message falls back to the generic add
                            // failure text, so some error text always shows.
                            addError = error.message ?: uiText(
                                R.string.playlist_add_failed,
                                "Не удалось добавить плейлист. Дождись загрузки и попробуй ещё раз.",
                            )
                        } finally {
                            // Runs on success, failure and cancellation alike, so the button
                            // cannot stay stuck in the adding state.
                            adding = false
                        }
                    }
                },
                enabled = cassettesLoaded && localReady && !adding && !saved,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("playlist-message-add"),
            ) {
                Icon(
                    if (saved) ShumotekaIcons.check else ShumotekaIcons.plus,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(8.dp))
                // Saved takes priority over adding, so a finished add shows the library label even
                // if adding has not yet been reset.
                Text(
                    when {
                        saved -> uiText(R.string.shumoteka_added, "В Шумотеке")
                        adding -> uiText(R.string.playlist_adding, "Добавляем…")
                        else -> uiText(
                            R.string.playlist_add_library,
                            "Добавить в Шумотеку",
                        )
                    },
                )
            }
            // The waiting hint appears only when no status line is shown for this id, so the two
            // never show at the same time.
            if (!saved && !localReady && transfers[playlist.id] == null) {
                Text(
                    uiText(R.string.playlist_waiting, "Ожидаем загрузку плейлиста"),
                    style = MaterialTheme.typography.bodySmall,
                    color = extended.secondary,
                )
            }
            // Once the playlist is saved, any leftover add error is hidden rather than cleared.
            if (!saved) {
                addError?.let { message ->
                    Text(
                        message,
                        style = MaterialTheme.typography.bodySmall,
                        color = extended.error,
                    )
                }
            }
        }
    }
}

/**
 * Lists preview tracks in a scrollable column. Each row has a play button that is enabled only
 * when the track key is in available, and tapping it passes the track to onPreview.
 */
@Composable
fun PlaylistPreviewTracks(
    tracks: List<MusicSelection>,
    available: Set<String>,
    onPreview: (MusicSelection) -> Unit,
) {
    val extended = AppAppearance.tokens
    // An empty track list shows a placeholder and returns before any list is built.
    if (tracks.isEmpty()) {
        Text(
            uiText(R.string.playlist_preview_empty, "В плейлисте пока нет кассет"),
            style = MaterialTheme.typography.bodySmall,
            color = extended.secondary,
        )
        return
    }
    // The list height is capped so a long playlist scrolls inside the bubble instead of stretching
    // the chat item.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .testTag("playlist-message-tracks"),
    ) {
        // Rows are keyed by track.key, so keys must be unique within a playlist; LazyColumn
        // rejects duplicate keys.
        items(tracks, key = { it.key }) { track ->
            val local = track.key in available
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        track.title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = extended.text,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Disabled rows still show their title; only the play action depends on local
                // availability.
                TextButton(
                    onClick = { onPreview(track) },
                    enabled = local,
                ) {
                    Icon(
                        ShumotekaIcons.play,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = extended.chat.accent,
                    )
                }
            }
        }
    }
}
