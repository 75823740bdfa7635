/*
 * Draws the expanded music player: a toolbar with the source label, action icons and an overflow
 * menu, then the artwork, spectrum, track metadata, seek bar and transport row. The layout is side
 * by side or stacked, depending on the space left below the toolbar. Apart from the menu's open
 * flag, the screen keeps no state of its own: playback data comes in as parameters and every user
 * action goes out through a callback. ShumotekaControls serves both layouts, and the
 * includeSpectrum flag decides whether the spectrum sits under the artwork or among the controls.
 * Artwork and spectrum are keyed on selection.key so that their remembered state restarts per
 * track.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicEqSettings
import com.welrilio.messenger.media.MusicPlaybackModes
import com.welrilio.messenger.media.MusicPlaybackPreferences
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.ShumotekaPresentation
import com.welrilio.messenger.media.VoicePlaybackState

/**
 * Builds the whole player from caller-owned state; nullable callbacks shape the UI: a null
 * onDiscover or onShare removes that toolbar icon, while a null onPrevious or onNext keeps the
 * button but disables it.
 */
@Composable
fun ShumotekaNewPlayer(
    selection: MusicSelection,
    state: VoicePlaybackState,
    source: String,
    artwork: Bitmap?,
    inLibrary: Boolean,
    upcomingCount: Int,
    presentation: ShumotekaPresentation,
    eq: MusicEqSettings,
    preferences: MusicPlaybackPreferences,
    modes: MusicPlaybackModes,
    progress: Float,
    duration: Int,
    onProgress: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    onAdd: () -> Unit,
    onAddPlaylist: () -> Unit,
    onShare: (() -> Unit)?,
    onQueue: () -> Unit,
    onEqualizer: () -> Unit,
    onShowSpectrum: (Boolean) -> Unit,
    onNextSpectrum: () -> Unit,
    onFlipArtwork: () -> Unit,
    actionError: String?,
    visualizerAllowed: Boolean,
    modifier: Modifier = Modifier,
    onDiscover: (() -> Unit)? = null
) {
    val tokens = AppAppearance.tokens
    // Open flag for the overflow menu; plain remember keeps it across recompositions, and every
    // menu item sets it back to false before calling its callback, so the menu closes first.
    val more = remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .testTag("shumoteka-expanded-player"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp).testTag("shumoteka-player-toolbar"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The localized "playing from" label and the source name are joined by a middle dot,
            // e.g. a source of "Favorites" gives "<label> · Favorites"; weight(1f) gives the text
            // only the width the icons leave, so a long source is cut with an ellipsis instead of
            // pushing icons off the row.
            val sourceTitle = uiText(R.string.shumoteka_playing_from, "Играет из") + " · " + source
            Text(
                sourceTitle,
                modifier = Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                color = tokens.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Discovery is highlighted as active when the current queue origin's source starts
            // with "vibe:"; a null origin or source makes the comparison with true fail, so the
            // icon is then shown inactive.
            if (onDiscover != null) {
                ShumotekaActionIcon(
                    icon = ShumotekaIcons.discovery,
                    label = uiText(R.string.music_discovery_title, "В том же духе"),
                    onClick = onDiscover,
                    active = BackgroundMusic.queueOrigin?.source?.startsWith("vibe:") == true,
                    modifier = Modifier.testTag("shumoteka-player-discovery")
                )
            }
            // The add icon appears only for tracks not yet in the library, so it disappears once
            // the caller reports inLibrary as true.
            if (!inLibrary) {
                ShumotekaActionIcon(
                    icon = ShumotekaIcons.plus,
                    label = uiText(R.string.shumoteka_add, "В Шумотеку"),
                    onClick = onAdd,
                    modifier = Modifier.testTag("shumoteka-player-add")
                )
            }
            ShumotekaActionIcon(
                ShumotekaIcons.stack,
                uiText(R.string.playlist_add_to, "В плейлист"),
                onAddPlaylist,
                modifier = Modifier.testTag("shumoteka-full-playlist")
            )
            if (onShare != null) {
                ShumotekaActionIcon(
                    ShumotekaIcons.share,
                    uiText(R.string.shumoteka_player_share, "Поделиться"),
                    onShare,
                    modifier = Modifier.testTag("shumoteka-full-share")
                )
            }
            // The Box gives the dropdown an anchor at the menu icon, so the popup opens from that
            // icon rather than from the row's start.
            Box(contentAlignment = Alignment.TopStart) {
                ShumotekaActionIcon(
                    icon = ShumIcons.More,
                    label = uiText(R.string.shumoteka_player_menu, "Меню плеера"),
                    onClick = { more.value = true },
                    modifier = Modifier.testTag("shumoteka-player-menu")
                )
                ShumDropdownMenu(
                    expanded = more.value,
                    onDismissRequest = { more.value = false }
                ) {
                    // The trailing number is upcomingCount, shown as passed, so zero is displayed
                    // as "0".
                    DropdownMenuItem(
                        text = { Text(uiText(R.string.shumoteka_queue, "Очередь")) },
                        onClick = {
                            more.value = false
                            onQueue()
                        },
                        modifier = Modifier.testTag("shumoteka-open-queue"),
                        leadingIcon = { Icon(ShumotekaIcons.Queue, null) },
                        trailingIcon = { Text(upcomingCount.toString()) }
                    )
                    // The subtitle describes the current eq settings in at most two lines, and the
                    // leading icon below switches to the accent colour only when eq.curve.enabled
                    // is true.
                    DropdownMenuItem(
                        text = {
                            Column {
                                Text(uiText(R.string.music_eq_title, "Эквалайзер"))
                                Text(
                                    musicEqualizerDescription(eq),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = tokens.secondary,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        },
                        onClick = {
                            more.value = false
                            onEqualizer()
                        },
                        leadingIcon = {
                            Icon(
                                ShumotekaIcons.equalizer,
                                null,
                                tint = if (eq.curve.enabled) tokens.chat.accent else tokens.secondary
                            )
                        },
                        modifier = Modifier.testTag("shumoteka-full-equalizer")
                    )
                    // The label reflects the current showRelief value and the click asks the
                    // caller for the opposite value; the item relabels only after the caller feeds
                    // back an updated presentation.
                    DropdownMenuItem(
                        text = {
                            Text(
                                if (presentation.showRelief) {
                                    uiText(R.string.shumoteka_spectrum_hide, "Скрыть анализатор")
                                } else {
                                    uiText(R.string.shumoteka_spectrum_show, "Показать анализатор")
                                }
                            )
                        },
                        onClick = {
                            more.value = false
                            onShowSpectrum(!presentation.showRelief)
                        },
                        modifier = Modifier.testTag("shumoteka-relief-toggle"),
                        leadingIcon = { Icon(ShumotekaIcons.Spectrum, null) }
                    )
                }
            }
        }
        // Measures the space left under the toolbar. Example: 800×400 dp is wide (800 > 400 × 1.25
        // = 500) and short (400 < 500), giving a 48 dp spectrum and 64 dp play button; 400×700 dp
        // is neither, giving 72 dp and 76 dp.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Широкий экран: обложка слева, управление справа.
            val wide = maxWidth > maxHeight * 1.25f
            val short = maxHeight < 500.dp
            val spectrumHeight = if (short) 48.dp else 72.dp
            val buttonSize = if (short) 64.dp else 76.dp
            if (wide) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The left 40 % holds the artwork, which takes whatever height remains above
                    // the spectrum, and the right 60 % centres the controls vertically.
                    Column(
                        modifier = Modifier.weight(0.4f).fillMaxHeight(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        ShumotekaArt(
                            selection,
                            state,
                            artwork,
                            presentation,
                            onFlipArtwork,
                            visualizerAllowed,
                            Modifier.weight(1f).fillMaxWidth()
                        )
                        ShumotekaSpectrum(
                            presentation,
                            selection,
                            state,
                            spectrumHeight,
                            visualizerAllowed,
                            onNextSpectrum
                        )
                    }
                    Column(
                        modifier = Modifier.weight(0.6f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // includeSpectrum is false here because the wide layout already draws the
                        // spectrum under the artwork; leaving the default true would show it
                        // twice.
                        ShumotekaControls(
                            short,
                            state,
                            selection,
                            preferences,
                            modes,
                            onToggle,
                            onPrevious,
                            onNext,
                            buttonSize,
                            actionError,
                            tokens,
                            presentation,
                            spectrumHeight,
                            visualizerAllowed,
                            onNextSpectrum,
                            progress,
                            onProgress,
                            onSeekFinished,
                            duration,
                            includeSpectrum = false
                        )
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    // In the stacked layout the controls are measured at their natural height
                    // first, and the weighted artwork fills whatever height is left above them.
                    ShumotekaArt(
                        selection,
                        state,
                        artwork,
                        presentation,
                        onFlipArtwork,
                        visualizerAllowed,
                        Modifier.weight(1f).fillMaxWidth()
                    )
                    ShumotekaControls(
                        short,
                        state,
                        selection,
                        preferences,
                        modes,
                        onToggle,
                        onPrevious,
                        onNext,
                        buttonSize,
                        actionError,
                        tokens,
                        presentation,
                        spectrumHeight,
                        visualizerAllowed,
                        onNextSpectrum,
                        progress,
                        onProgress,
                        onSeekFinished,
                        duration
                    )
                }
            }
        }
    }
}

/**
 * Seek bar with no thumb and a custom filled track. With the Slider's default range, progress is a
 * 0..1 fraction; onProgress receives every drag position, while onSeekFinished fires once when the
 * gesture ends, so the caller can commit the seek only then.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShumotekaFilledSeek(
    progress: Float,
    onProgress: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    val tokens = AppAppearance.tokens
    // Свой трек: заливка от начала дорожки до текущей позиции ползунка.
    Slider(
        value = progress,
        onValueChange = onProgress,
        onValueChangeFinished = onSeekFinished,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .testTag("shumoteka-full-seek")
            .semantics { contentDescription = uiText(R.string.music_seek_position, "Позиция воспроизведения") },
        thumb = {},
        track = { sliderState ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(12.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(tokens.secondary.copy(alpha = 0.24f))
            ) {
                // The filled part spans the slider's value as a fraction of the track, e.g. 0.25
                // fills a quarter; values outside 0..1 are clamped so fillMaxWidth never receives
                // an invalid fraction, and the fill fades to 40 % opacity while disabled.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(sliderState.value.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .background(tokens.chat.accent.copy(alpha = if (enabled) 1f else 0.4f))
                )
            }
        }
    )
}

/**
 * Wraps the flipping artwork in key(selection.key) so that anything it remembers is dropped and
 * recreated when the track changes, instead of carrying over from the previous track.
 */
@Composable
private fun ShumotekaArt(
    selection: MusicSelection,
    state: VoicePlaybackState,
    artwork: Bitmap?,
    presentation: ShumotekaPresentation,
    onFlipArtwork: () -> Unit,
    visualizerAllowed: Boolean,
    modifier: Modifier
) {
    key(selection.key) {
        FlippingMusicArtwork(
            selection,
            state,
            artwork,
            presentation.showCassette,
            onFlipArtwork,
            modifier,
            visualizerAllowed
        )
    }
}

/**
 * Emits nothing when showRelief is false. Otherwise "playing" is true only while playback runs
 * with no loading, buffering or error, e.g. a playing but buffering track passes false; it is also
 * keyed per track.
 */
@Composable
private fun ShumotekaSpectrum(
    presentation: ShumotekaPresentation,
    selection: MusicSelection,
    state: VoicePlaybackState,
    spectrumHeight: Dp,
    visualizerAllowed: Boolean,
    onNextSpectrum: () -> Unit
) {
    if (!presentation.showRelief) return
    key(selection.key) {
        FrequencyRelief(
            playing = state.playing && !state.loading && !state.buffering && state.error == null,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(spectrumHeight),
            detailed = true,
            enabled = visualizerAllowed,
            style = presentation.visualizer,
            onNext = onNextSpectrum
        )
    }
}

/**
 * Emits, in order, the title and artist, the optional spectrum, the seek bar with times, the
 * transport row and an error line into the caller's Column; the short flag only tightens the
 * metadata padding here.
 */
@Composable
private fun ColumnScope.ShumotekaControls(
    short: Boolean,
    state: VoicePlaybackState,
    selection: MusicSelection,
    preferences: MusicPlaybackPreferences,
    modes: MusicPlaybackModes,
    onToggle: () -> Unit,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    buttonSize: Dp,
    actionError: String?,
    tokens: AppThemeTokens,
    presentation: ShumotekaPresentation,
    spectrumHeight: Dp,
    visualizerAllowed: Boolean,
    onNextSpectrum: () -> Unit,
    progress: Float,
    onProgress: (Float) -> Unit,
    onSeekFinished: () -> Unit,
    duration: Int,
    includeSpectrum: Boolean = true
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = if (short) 2.dp else 6.dp)
            .testTag("shumoteka-player-metadata")
    ) {
        MusicMarqueeText(
            selection.title,
            Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold
        )
        MusicMarqueeText(
            selection.artist,
            Modifier.fillMaxWidth(),
            tokens.secondary,
            MaterialTheme.typography.titleMedium
        )
    }
    if (includeSpectrum) {
        ShumotekaSpectrum(
            presentation,
            selection,
            state,
            spectrumHeight,
            visualizerAllowed,
            onNextSpectrum
        )
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        // Seeking is enabled only when state reports a positive durationMs, nothing is loading and
        // there is no error, so a track whose length is still unknown cannot be dragged.
        ShumotekaFilledSeek(
            progress,
            onProgress,
            onSeekFinished,
            state.durationMs > 0 && !state.loading && state.error == null
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // Elapsed time is duration scaled by progress and truncated toward zero, e.g. duration
            // 200 with progress 0.255 gives 51; both labels use the duration parameter, not
            // state.durationMs.
            Text(
                musicTime((duration * progress).toInt()),
                style = MaterialTheme.typography.labelMedium,
                color = tokens.secondary
            )
            Text(
                musicTime(duration),
                style = MaterialTheme.typography.labelMedium,
                color = tokens.secondary
            )
        }
    }
    // The online argument is whether selection.vk is non-null, and it is passed through to the
    // play/pause icon.
    ShumotekaNewTransport(
        state,
        selection.vk != null,
        preferences,
        modes,
        onToggle,
        onPrevious,
        onNext,
        buttonSize
    )
    // A playback error from state takes precedence over actionError, so at most one message is
    // shown, limited to two lines.
    val error = state.error ?: actionError
    if (error != null) {
        Text(
            error,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            color = tokens.error,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Ряд транспорта: перемешивание, назад, воспроизведение/пауза, вперёд, повтор.
 */
@Composable
private fun ShumotekaNewTransport(
    state: VoicePlaybackState,
    online: Boolean,
    preferences: MusicPlaybackPreferences,
    modes: MusicPlaybackModes,
    onToggle: () -> Unit,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    buttonSize: Dp
) {
    // SpaceBetween spreads the five controls across the row; only the centre toggle is sized by
    // buttonSize, and the side buttons keep IconButton's default size.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("shumoteka-player-transport"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The shuffle control gets the "shumoteka-full" tag prefix and handles its own clicks
        // through preferences and modes, with no callback from this screen.
        ShumotekaShuffleAction(preferences, modes, "shumoteka-full")
        // A null onPrevious disables the button; the safe call still guards the click handler,
        // although a disabled button does not fire it.
        IconButton(
            onClick = { onPrevious?.invoke() },
            enabled = onPrevious != null,
            modifier = Modifier.testTag("shumoteka-full-previous")
        ) {
            Icon(ShumotekaIcons.previous, null)
        }
        FilledIconButton(
            onClick = onToggle,
            modifier = Modifier.size(buttonSize).testTag("shumoteka-full-toggle")
        ) {
            // The icon is tinted onPrimary so that it contrasts with the filled button's primary
            // container, and it picks its glyph from state and online.
            MusicPlaybackControlIcon(state, online, MaterialTheme.colorScheme.onPrimary)
        }
        // Mirrors the previous button: a null onNext disables skipping forward, e.g. at the end of
        // a queue as reported by the caller.
        IconButton(
            onClick = { onNext?.invoke() },
            enabled = onNext != null,
            modifier = Modifier.testTag("shumoteka-full-next")
        ) {
            Icon(ShumotekaIcons.next, null)
        }
        // The repeat control sits last and, like shuffle, works directly on preferences and modes.
        ShumotekaRepeatAction(preferences, modes)
    }
}
