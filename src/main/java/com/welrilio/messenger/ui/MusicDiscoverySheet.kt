/*
 * Shows a bottom sheet of suggested tracks from the library's discovery source, built either
 * around a seed track or, with no seed, around the listener's own collection. The sheet reads
 * several flows (discovery state, saved entries, playlists, playback preferences) and sends play,
 * save and removal actions back to the library and to BackgroundMusic. The selected seed and the
 * downloaded-only preference decide when discovery is reopened, and leaving the composition closes
 * discovery. Add-to-playlist and removal-confirmation dialogs are driven by nullable state that
 * the list rows or the toggle action set.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicDiscoveryState
import com.welrilio.messenger.media.MusicPictureInPicture
import com.welrilio.messenger.media.MusicPlaybackPreferences
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownloadPhase
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.media.discoverySeed
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MusicDiscoverySheet(library: Shumoteka, initialFocus: MusicSelection?, onDismiss: () -> Unit) {
    // The application context is used for preferences and playback calls, so the lambdas the sheet
    // keeps hold no Activity reference.
    val context = LocalContext.current.applicationContext
    val tokens = AppAppearance.tokens
    val scope = rememberCoroutineScope()
    // Keyed on library, so the discovery object is fetched again only when a different library is
    // passed in.
    val discovery = remember(library) { library.discovery }
    val discoveryState by discovery.state.collectAsStateWithLifecycle()
    val entries by library.entries.collectAsStateWithLifecycle()
    val playlists by library.playlistEntries.collectAsStateWithLifecycle()
    val preferences = remember(library) { MusicPlaybackPreferences.get(context) }
    val musicModes by preferences.state.collectAsStateWithLifecycle()
    // Falls back to whatever is playing when no focus is given, and is fixed for as long as
    // initialFocus stays the same, so later track changes do not update it while the sheet is
    // open.
    val current = remember(initialFocus) { initialFocus ?: BackgroundMusic.selection }
    // A null seed means personal mode. The seed comes only from initialFocus, so opening without a
    // focus starts in personal mode even when a track is playing.
    var seed by remember(initialFocus) { mutableStateOf(initialFocus?.discoverySeed()) }
    // Kept as a MutableState object rather than a delegate because the list rows receive the state
    // itself and set it to ask for the playlist dialog.
    val pendingPlaylistState = remember { mutableStateOf<MusicSelection?>(null) }
    var pendingPlaylistTrack by pendingPlaylistState
    var pendingRemoval by remember(library) { mutableStateOf<ShumotekaEntry?>(null) }
    // Shared by failed saves and failed removals. It is cleared only when a removal is confirmed,
    // never after a successful save.
    var removalFailed by remember { mutableStateOf(false) }
    // A hash set of the saved keys, rebuilt whenever entries changes, so each row can check
    // whether its track is saved without scanning the list.
    val savedKeys = remember(entries) { entries.mapTo(HashSet()) { it.key } }

    // Reopens discovery whenever the seed or the downloaded-only mode changes. Online suggestions
    // are turned off while only downloaded cassettes are allowed.
    LaunchedEffect(discovery, seed, musicModes.downloadedOnly) {
        discovery.open(seed, online = !musicModes.downloadedOnly)
    }
    // The queue origin is read at dispose time and may be null when nothing is queued.
    DisposableEffect(discovery) {
        onDispose { discovery.leave(BackgroundMusic.queueOrigin?.source) }
    }
    // Returns after both effects are registered, so discovery stays open while picture-in-picture
    // is showing. The sheet and both pending dialogs are not drawn during that time.
    if (MusicPictureInPicture.presenting) return

    // With skipPartiallyExpanded set, the sheet opens fully expanded and has no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = tokens.background,
        contentColor = tokens.text,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f).testTag("music-discovery-sheet"),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    uiText(R.string.music_discovery_title, "В том же духе"),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // Reopens discovery with refresh set, using the current seed and offline mode. The
                // button is disabled while a load is busy, so refreshes cannot overlap.
                ShumotekaActionIcon(
                    ShumotekaIcons.repeat,
                    uiText(R.string.music_discovery_refresh, "Обновить подборку"),
                    { discovery.open(seed, online = !musicModes.downloadedOnly, refresh = true) },
                    enabled = !discoveryState.busy,
                    modifier = Modifier.testTag("music-discovery-refresh"),
                )
                // Shown as active only when the playing queue came from this discovery origin and
                // playback is running. It is disabled when no item passes canPlayFromQueue.
                ShumotekaActionIcon(
                    ShumotekaIcons.play,
                    uiText(R.string.music_discovery_play, "Слушать подборку"),
                    {
                        // Starts from the first playable item. For example, if item 0 cannot play
                        // from the queue and item 1 can, playback starts at item 1.
                        discoveryState.items.firstOrNull { BackgroundMusic.canPlayFromQueue(context, it) }?.let {
                            play(library, context, discoveryState, it)
                        }
                    },
                    active = BackgroundMusic.queueOrigin?.source == discoveryState.origin && BackgroundMusic.state.playing,
                    enabled = discoveryState.items.any { BackgroundMusic.canPlayFromQueue(context, it) },
                    modifier = Modifier.testTag("music-discovery-play"),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = seed == null,
                    onClick = { seed = null },
                    label = { Text(uiText(R.string.music_discovery_for_me, "Для меня")) },
                )
                // The similar-tracks chip appears only when there is a current track. It shows as
                // selected for any seed, including one picked from a list row.
                current?.let { track ->
                    FilterChip(
                        selected = seed != null,
                        onClick = { seed = track.discoverySeed() },
                        label = { Text(uiText(R.string.music_discovery_like_current, "Похожее")) },
                    )
                }
            }
            Text(
                when {
                    // Downloaded-only mode takes priority over a seed when choosing this caption,
                    // and personal mode is the fallback.
                    musicModes.downloadedOnly -> uiText(R.string.music_discovery_offline, "Подборка из загруженных кассет")
                    // The double bang is needed because seed is a delegated property, which Kotlin
                    // cannot smart-cast after the null check.
                    seed != null -> "${seed!!.artist} — ${seed!!.title}"
                    else -> uiText(R.string.music_discovery_personal_hint, "По твоей коллекции, прослушиваниям и пропускам")
                },
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = tokens.secondary,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
            // An attribution note is shown only when the discovery state sets ai.
            if (discoveryState.ai) Text(
                uiText(R.string.music_discovery_ai, "С помощью ИИ Яндекса · записи проверены поиском"),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = tokens.secondary,
                style = MaterialTheme.typography.labelSmall,
            )
            if (discoveryState.busy) LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("music-discovery-loading"),
            )
            // The failure row sits above the list and does not hide it, so any items already
            // loaded stay visible and can be played.
            if (discoveryState.failure) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        uiText(
                            R.string.music_discovery_unavailable,
                            "Новые песни пока не удалось подобрать. Доступные кассеты можно слушать.",
                        ),
                        modifier = Modifier.weight(1f),
                        color = tokens.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = discovery::retry) {
                        Text(uiText(R.string.music_discovery_retry, "Повторить"))
                    }
                }
            }
            if (removalFailed) Text(
                uiText(R.string.shumoteka_change_failed, "Не удалось изменить Шумотеку. Попробуй ещё раз."),
                modifier = Modifier.padding(horizontal = 20.dp),
                color = tokens.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // Each row can play its track, reseed discovery from it, or toggle it in the library.
            // Toggling an unsaved track saves it at once. Toggling a saved one only opens the
            // removal dialog. A cancellation is rethrown so the coroutine ends normally, and any
            // other error shows the error text.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("music-discovery-list"),
                contentPadding = PaddingValues(12.dp),
            ) {
                // The empty message appears only when no load is running, so it does not flash
                // while the first results arrive.
                if (discoveryState.items.isEmpty() && !discoveryState.busy) item {
                    Text(
                        uiText(
                            R.string.music_discovery_empty,
                            "Пока нет подходящих записей. Сохрани несколько любимых кассет или открой подбор от песни.",
                        ),
                        modifier = Modifier.padding(8.dp),
                        color = tokens.secondary,
                    )
                }
                // A failed save sets the same error flag that removal uses.
                musicDiscoverySheetItems(
                    items = discoveryState.items,
                    palette = tokens,
                    context = context,
                    saved = savedKeys,
                    addPlaylist = pendingPlaylistState,
                    onPlay = { track -> play(library, context, discoveryState, track) },
                    onSelect = { track -> seed = track.discoverySeed() },
                    onToggleLibrary = { track ->
                        val entry = entries.firstOrNull { it.key == track.key }
                        if (entry != null) pendingRemoval = entry
                        else scope.launch { try { library.add(track) } catch (e: CancellationException) { throw e } catch (_: Exception) { removalFailed = true } }
                    },
                )
                // Shown only when the state reports more results and no load is busy, which keeps
                // taps from starting a second page load.
                if (discoveryState.more && !discoveryState.busy) item {
                    TextButton(onClick = discovery::more, modifier = Modifier.fillMaxWidth()) {
                        Text(uiText(R.string.music_discovery_more, "Показать ещё"))
                    }
                }
            }
        }
    }
    // Wraps the chosen track in a new entry stamped with the current time. Closing the dialog
    // clears the state, which removes the dialog.
    pendingPlaylistTrack?.let { track ->
        AddCassetteToPlaylists(
            library = library,
            cassette = ShumotekaEntry(track, addedAt = System.currentTimeMillis()),
            playlists = playlists,
        ) { pendingPlaylistTrack = null }
    }
    // Downloads are collected only while this dialog is shown. The dialog counts the playlists
    // that contain the entry's key, and it marks the entry as working when its download phase is
    // present and not NONE.
    pendingRemoval?.let { entry ->
        val itemDownloads by library.downloads.collectAsStateWithLifecycle()
        val itemPlaylistCount = playlists.count { entry.key in it.trackKeys }
        val itemDownload = itemDownloads[entry.key]
        ShumotekaRemovalDialog(
            entry = entry,
            playlistCount = itemPlaylistCount,
            working = itemDownload?.phase != null && itemDownload.phase != ShumotekaDownloadPhase.NONE,
            onConfirm = {
                pendingRemoval = null
                removalFailed = false
                scope.launch {
                    // The pending entry and the error flag are cleared before the launch, so the
                    // dialog closes at once. A failure then shows the error text again.
                    try { removeEntryFromLibrary(library, entry) } catch (e: CancellationException) { throw e } catch (_: Exception) { removalFailed = true }
                }
            },
            onDismiss = { pendingRemoval = null },
        )
    }
}

/**
 * Does nothing when library.current() returns false. If the queue came from this discovery origin
 * and the keys match, the track is toggled. For example, tapping the playing suggestion again
 * pauses it. Otherwise a new queue is built from all discovery items, starting at the chosen one.
 */
internal fun play(library: Shumoteka, context: Context, state: MusicDiscoveryState<MusicSelection>, selection: MusicSelection) {
    if (!library.current()) return
    if (BackgroundMusic.queueOrigin?.source == state.origin &&
        BackgroundMusic.selection?.key == selection.key) BackgroundMusic.toggle(context, selection)
    else BackgroundMusic.playQueueFrom(context, state.items, selection, state.origin)
}
