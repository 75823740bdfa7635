/*
 * Compose UI for music playback: a compact mini player bar, a full-screen player shown in a modal
 * bottom sheet, and a queue editor sheet. The mini player and the full sheet both take the
 * duration from playback state and fall back to the selection's stored duration, clamped to at
 * least 1, so the progress division never divides by zero. The full sheet collects per-device
 * stores (playback modes, presentation, equalizer) as lifecycle-aware state, keeps a local seek
 * value while the user drags, and hands everything to ShumotekaNewPlayer; the seek is sent only
 * when the drag ends. The queue sheet reads the current track and the queue from BackgroundMusic,
 * lists only the tracks after the current one, and writes reorders back through
 * BackgroundMusic.reorderQueue. Both sheets compose nothing while MusicPictureInPicture.presenting
 * is true.
 */
package com.welrilio.messenger.ui

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicArtwork
import com.welrilio.messenger.media.MusicEqualizerStore
import com.welrilio.messenger.media.MusicPictureInPicture
import com.welrilio.messenger.media.MusicPlaybackPreferences
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownloadPhase
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.media.ShumotekaUiPreferences
import com.welrilio.messenger.media.VoicePlaybackState
import com.welrilio.messenger.network.DeviceIdentity

@Composable
fun ShumotekaMiniPlayer(
    selection: MusicSelection,
    state: VoicePlaybackState,
    onToggle: () -> Unit,
    onNext: (() -> Unit)?,
    onExpand: () -> Unit
) {
    val palette = AppAppearance.tokens
    // Example: if state.durationMs is 0 and selection.durationMs is 0, the result is 1 and any
    // position fills the bar; if state reports 180000, that value wins over the selection.
    val knownDuration = state.durationMs.takeIf { it > 0 } ?: selection.durationMs.coerceAtLeast(1)
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = palette.background,
        contentColor = palette.text,
        border = BorderStroke(1.5.dp, palette.chat.accent),
        modifier = Modifier.fillMaxWidth().testTag("shumoteka-mini-player")
    ) {
        // clickable comes before padding, so the padded margin also expands the player; the
        // buttons inside take their own taps.
        Column(
            modifier = Modifier
                .testTag("shumoteka-mini-expand")
                .clickable(
                    onClickLabel = uiText(R.string.shumoteka_player_open, "Раскрыть плеер"),
                    onClick = onExpand
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CassetteThumbnail(
                    selection.key,
                    state,
                    knownDuration,
                    Modifier.width(78.dp)
                )
                Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    MusicMarqueeText(
                        text = selection.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    MusicMarqueeText(
                        text = selection.artist,
                        color = palette.secondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                FilledIconButton(
                    onClick = onToggle,
                    modifier = Modifier.size(48.dp).testTag("shumoteka-mini-toggle")
                ) {
                    // streaming is true only for selections that carry a vk value.
                    MusicPlaybackControlIcon(
                        state = state,
                        streaming = selection.vk != null,
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
                // With no onNext the button is disabled, and the empty lambda only fills the
                // required onClick.
                IconButton(
                    enabled = onNext != null,
                    onClick = onNext ?: {},
                    modifier = Modifier.testTag("shumoteka-mini-next")
                ) {
                    Icon(
                        imageVector = Icons.Outlined.SkipNext,
                        contentDescription = uiText(R.string.music_player_next, "Следующий трек")
                    )
                }
            }
            // The lambda reads position at draw time; coerceIn caps a position past the duration
            // at a full bar and keeps negative values at zero.
            LinearProgressIndicator(
                progress = { (state.position.toFloat() / knownDuration.toFloat()).coerceIn(0f, 1f) },
                color = palette.chat.accent,
                trackColor = palette.secondary.copy(alpha = 0.2f),
                modifier = Modifier.fillMaxWidth().padding(top = 5.dp).height(3.dp)
            )
        }
    }
}

/**
 * Returns the cover for the selection, null until one is available. The VK artwork is remembered
 * outside the key block so that call happens on every composition; local artwork is looked up
 * through MusicArtwork.local only when the selection has music. A selection with vk uses the VK
 * bitmap, and any other selection uses the local one.
 */
@Composable
private fun rememberSongArtwork(selection: MusicSelection, loading: Boolean): Bitmap? {
    val context = LocalContext.current.applicationContext
    // The device id scopes the local artwork lookup and is part of the key below.
    val owner = DeviceIdentity(context).id
    val vkArtwork = rememberVkCassetteArtwork(selection.key)
    // When the owner or track key changes, the state inside is dropped and starts again from null,
    // so the previous track's bitmap is not returned under the new key.
    return key(owner, selection.key) {
        // loading is a produceState key, so the lookup runs again each time loading flips, for
        // example when the track finishes loading.
        val localArtwork by produceState<Bitmap?>(null, loading) {
            value = selection.music?.let { MusicArtwork.local(context, owner, it) }
        }
        if (selection.vk != null) vkArtwork.value else localArtwork
    }
}

/**
 * Полноэкранный плеер Shumoteka в модальном нижнем листе.
 * Пока открыт эквалайзер, визуализатор приостановлен; в режиме картинка-в-картинке лист не показывается.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShumotekaPlayerSheet(
    selection: MusicSelection,
    state: VoicePlaybackState,
    source: String,
    inLibrary: Boolean,
    upcoming: List<MusicSelection>,
    onToggle: () -> Unit,
    onSeek: (Float) -> Unit,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    onAdd: () -> Unit,
    onAddPlaylist: () -> Unit,
    onShare: (() -> Unit)?,
    onQueue: () -> Unit,
    actionError: String?,
    onDismiss: () -> Unit,
    visualizerAllowed: Boolean = true,
    onDiscover: (() -> Unit)? = null
) {
    val context = LocalContext.current.applicationContext
    val palette = AppAppearance.tokens
    // Each store is fetched once per device id and refetched if the id changes.
    val playbackPreferences = remember(DeviceIdentity(context).id) { MusicPlaybackPreferences.get(context) }
    val playbackModes by playbackPreferences.state.collectAsStateWithLifecycle()
    val uiPreferences = remember(DeviceIdentity(context).id) { ShumotekaUiPreferences.get(context) }
    val presentation by uiPreferences.state.collectAsStateWithLifecycle()
    val equalizerStore = remember(DeviceIdentity(context).id) { MusicEqualizerStore.get(context) }
    val equalizerSettings by equalizerStore.state.collectAsStateWithLifecycle()
    val artwork = rememberSongArtwork(selection, state.loading)
    val duration = state.durationMs.takeIf { it > 0 } ?: selection.durationMs.coerceAtLeast(1)
    var equalizerOpen by remember { mutableStateOf(false) }
    // Non-null only while the user drags the slider; keyed on the track so a pending drag is
    // dropped when the track changes.
    var seekPosition by remember(selection.key) { mutableStateOf<Float?>(null) }
    // Example: position 30000 of duration 120000 gives 0.25 unless a drag value overrides it.
    val progress = seekPosition ?: (state.position.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    // The early return comes after every remember call above, so those calls run in the same order
    // even while picture-in-picture hides the sheet and the equalizer.
    if (MusicPictureInPicture.presenting) return
    // skipPartiallyExpanded makes the sheet open fully instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        sheetGesturesEnabled = true,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = palette.background,
        contentColor = palette.text,
        dragHandle = {
            Box(
                modifier = Modifier.fillMaxWidth().height(24.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(width = 32.dp, height = 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(palette.secondary.copy(alpha = 0.45f))
                        .semantics {
                            contentDescription = uiText(
                                R.string.shumoteka_player_swipe,
                                "Свайп вниз — свернуть плеер"
                            )
                        }
                )
            }
        }
    ) {
        // onProgress only moves the local seekPosition; onSeekFinished sends the last drag value
        // to onSeek once and clears it, so progress follows playback again. If it fires with no
        // drag in progress, nothing is sent. The visualizer is paused whenever the equalizer sheet
        // is open.
        ShumotekaNewPlayer(
            selection = selection,
            state = state,
            source = source,
            artwork = artwork,
            inLibrary = inLibrary,
            upcomingCount = upcoming.size,
            presentation = presentation,
            eq = equalizerSettings,
            preferences = playbackPreferences,
            modes = playbackModes,
            progress = progress,
            duration = duration,
            onProgress = { seekPosition = it },
            onSeekFinished = { seekPosition?.let(onSeek); seekPosition = null },
            onToggle = onToggle,
            onPrevious = onPrevious,
            onNext = onNext,
            onAdd = onAdd,
            onAddPlaylist = onAddPlaylist,
            onShare = onShare,
            onQueue = onQueue,
            onEqualizer = { equalizerOpen = true },
            onShowSpectrum = uiPreferences::showRelief,
            onNextSpectrum = uiPreferences::nextVisualizer,
            onFlipArtwork = uiPreferences::toggleArtwork,
            actionError = actionError,
            visualizerAllowed = visualizerAllowed && !equalizerOpen,
            onDiscover = onDiscover,
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.98f)
        )
    }
    // The equalizer sheet is composed after the player sheet; its close callback clears
    // equalizerOpen, which also lets the visualizer run again.
    if (equalizerOpen) MusicEqualizerSheet(MusicEqualizerStore.get(context), selection) { equalizerOpen = false }
}

/** Редактор очереди. Перетаскивание меняет только очередь; плейлист остаётся неизменным. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShumotekaQueueSheet(onDismiss: () -> Unit) {
    // Queue editor: it derives the upcoming tracks from BackgroundMusic and Shumoteka download
    // state, shows them as a reorderable list, plays a tapped track from the queue, and sends the
    // new key order back to BackgroundMusic.
    val context = LocalContext.current.applicationContext
    val current = BackgroundMusic.selection
    val queueTracks = BackgroundMusic.queueTracks
    val preferences by MusicPlaybackPreferences.get(context).state.collectAsStateWithLifecycle()
    val downloads by Shumoteka.get(context).downloads.collectAsStateWithLifecycle()
    // Example: queue [a, b, c, d] with current b gives [c, d]. If the current key is absent or
    // null, every track is dropped and the list is empty. With downloadedOnly, only keys whose
    // download phase is SAVED remain. The list is recomputed when the queue, the current key, the
    // flag or the downloads change.
    val upcoming = remember(queueTracks, current?.key, preferences.downloadedOnly, downloads) {
        val currentIndex = queueTracks.indexOfFirst { it.key == current?.key }
        queueTracks.drop(if (currentIndex >= 0) currentIndex + 1 else queueTracks.size)
            .filter { !preferences.downloadedOnly || downloads[it.key]?.phase == ShumotekaDownloadPhase.SAVED }
    }
    // Wraps each track in a ShumotekaEntry with addedAt 0 so the shared track list composable can
    // render it.
    val entries = remember(upcoming) { upcoming.map { ShumotekaEntry(it, addedAt = 0L) } }
    val palette = AppAppearance.tokens
    // As in the player sheet, the state above is still collected while picture-in-picture hides
    // this sheet.
    if (MusicPictureInPicture.presenting) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = palette.background,
        contentColor = palette.text
    ) {
        // The list id includes the current track key, so a track change gives the list a different
        // id.
        val reorderId = "queue:${current?.key}"
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.8f).testTag("shumoteka-queue")) {
            Text(uiText(R.string.shumoteka_queue_title, "Очередь воспроизведения"), modifier = Modifier.padding(horizontal = 20.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            if (preferences.downloadedOnly) Text(
                uiText(R.string.music_playback_downloaded, "Только загруженные"),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = palette.secondary,
                style = MaterialTheme.typography.labelMedium
            )
            current?.let {
                Text(
                    uiText(R.string.shumoteka_queue_now, "Сейчас: {0}", it.title),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = palette.chat.accent
                )
            }
            Text(
                uiText(R.string.shumoteka_queue_reorder, "Перетащи за полоски, чтобы изменить порядок. Плейлист останется прежним."),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                color = palette.secondary,
                style = MaterialTheme.typography.bodySmall
            )
            // ids and tracks are built from the same upcoming list, so they stay in the same
            // order. The first onReorder argument is ignored, and only the ordered keys go to
            // reorderQueue; tracks hidden by the downloadedOnly filter are not part of that list.
            ReorderableMusicTracks(
                listId = reorderId,
                ids = upcoming.map { it.key },
                tracks = entries,
                editing = true,
                onReorder = { _, orderedKeys -> BackgroundMusic.reorderQueue(context, orderedKeys) },
                modifier = Modifier.weight(1f),
                contentTag = "shumoteka-queue-tracks",
                emptyText = uiText(R.string.shumoteka_queue_empty, "Очередь пуста")
            ) { entry, trackModifier, dragHandle ->
                Row(trackModifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the title and artist column starts playback, so the duration text and
                    // drag handle next to it do not.
                    Column(Modifier.weight(1f).clickable { BackgroundMusic.playFromQueue(context, entry.key) }.padding(8.dp)) {
                        Text(entry.selection.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(entry.selection.artist, color = palette.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                    Text(musicTime(entry.selection.durationMs), color = palette.secondary, style = MaterialTheme.typography.labelSmall)
                    // dragHandle may be null, and then no handle is drawn for the row.
                    dragHandle?.invoke()
                }
            }
        }
    }
}
