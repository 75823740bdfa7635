/*
 * Compose icon buttons for the Shumoteka music screens that start queue playback and switch
 * shuffle and repeat modes. ShumotekaActionIcon draws every button with a tooltip, a selected
 * state and a highlight; the other composables supply its label, icon, active flag and click
 * handler. Playback modes come from MusicPlaybackPreferences as lifecycle-aware state, and clicks
 * go back to preference methods or BackgroundMusic.playQueue. The play-all button also reads
 * Shumoteka download states and BackgroundMusic's queue origin and state to decide whether it is
 * enabled and highlighted.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicPlaybackModes
import com.welrilio.messenger.media.MusicPlaybackPreferences
import com.welrilio.messenger.media.MusicRepeatMode
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownloadPhase
import com.welrilio.messenger.network.DeviceIdentity

/**
 * The label is used as both the tooltip text and the icon's content description. An active button
 * gets a rounded background, selected semantics and a small dot under the icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShumotekaActionIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    active: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    val tokens = AppAppearance.tokens
    val contentColor = if (active) tokens.onNavigationSelection else tokens.text
    val tooltipPositionProvider = TooltipDefaults.rememberTooltipPositionProvider()
    val tooltipState = rememberTooltipState()
    // The lambda is remembered per value of active, so it is rebuilt only when the flag changes
    // and selected always matches it.
    val semanticsProperties = remember(active) {
        { properties: SemanticsPropertyReceiver ->
            properties.selected = active
        }
    }
    TooltipBox(
        positionProvider = tooltipPositionProvider,
        tooltip = {
            PlainTooltip { Text(label) }
        },
        state = tooltipState
    ) {
        IconButton(
            onClick = onClick,
            modifier = modifier
                .size(48.dp)
                .semantics(properties = semanticsProperties)
                .background(
                    if (active) tokens.navigationSelection else Color.Transparent,
                    RoundedCornerShape(14.dp)
                ),
            enabled = enabled
        ) {
            Box(
                modifier = Modifier.size(32.dp),
                contentAlignment = Alignment.Center
            ) {
                // Disabled buttons draw the icon at 38% alpha of the content colour; enabled ones
                // draw it at full alpha.
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(24.dp),
                    tint = contentColor.copy(alpha = if (enabled) 1f else 0.38f)
                )
                // The 3dp dot sits at the bottom of the 32dp box, below the 24dp icon, and uses
                // the same colour as the icon.
                if (active) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .size(3.dp)
                            .background(color = contentColor, shape = CircleShape)
                    )
                }
            }
        }
    }
}

/**
 * tracks is a function, not a list. It runs on every recomposition to work out enabled, and again
 * on each click to build the queue.
 */
@Composable
fun ShumotekaQueueActions(
    source: String,
    enabled: Boolean,
    tracks: () -> List<MusicSelection>,
    tagPrefix: String
) {
    val context = LocalContext.current.applicationContext
    val myPublicId = DeviceIdentity(context).id
    // Keyed on the device id, so a different id fetches the preferences object again.
    val playbackPreferences = remember(myPublicId) { MusicPlaybackPreferences.get(context) }
    val modes by playbackPreferences.state.collectAsStateWithLifecycle()
    val shumoteka = remember(playbackPreferences) { Shumoteka.get(context) }
    val downloads by shumoteka.downloads.collectAsStateWithLifecycle()
    val queueOrigin = BackgroundMusic.queueOrigin
    val playback = BackgroundMusic.state
    // Playback counts as active only when there is no error and it is playing, loading or
    // buffering. A paused queue is not active.
    val musicIsActive = playback.error == null &&
        (playback.playing || playback.loading || playback.buffering)
    // The button is highlighted only when the running queue was started from this same source. A
    // null origin never matches.
    val playAllActive = queueOrigin?.source == source && musicIsActive
    ShumotekaActionIcon(
        icon = ShumotekaIcons.playAll,
        label = uiText(R.string.shumoteka_play_all, "Играть всё"),
        onClick = remember(context, tracks, source) {
            { BackgroundMusic.playQueue(context, tracks(), source) }
        },
        active = playAllActive,
        enabled = enabled && (!modes.downloadedOnly || tracks().any {
            downloads[it.key]?.phase == ShumotekaDownloadPhase.SAVED
        }),
        modifier = Modifier.testTag("$tagPrefix-play-all")
    )
    ShumotekaShuffleAction(
        preferences = playbackPreferences,
        modes = modes,
        tagPrefix = tagPrefix
    )
}

@Composable
internal fun ShumotekaShuffleAction(
    preferences: MusicPlaybackPreferences,
    modes: MusicPlaybackModes,
    tagPrefix: String
) {
    // The label is used as the tooltip, the content description and the state description, so each
    // of these reads the current shuffle state.
    val label = if (modes.shuffle) {
        uiText(R.string.music_shuffle_on, "Случайный порядок включён")
    } else {
        uiText(R.string.music_shuffle_off, "Случайный порядок выключен")
    }
    ShumotekaActionIcon(
        icon = ShumotekaIcons.shuffle,
        label = label,
        onClick = remember(preferences) { preferences::toggleShuffle },
        active = modes.shuffle,
        modifier = Modifier
            .testTag("$tagPrefix-shuffle")
            .semantics {
                stateDescription = label
            }
    )
}

@Composable
fun ShumotekaPlayerModes() {
    val context = LocalContext.current.applicationContext
    val myPublicId = DeviceIdentity(context).id
    val playbackPreferences = remember(myPublicId) { MusicPlaybackPreferences.get(context) }
    val modes by playbackPreferences.state.collectAsStateWithLifecycle()
    // Both buttons read the same modes snapshot. The shuffle tag here becomes "shumoteka-shuffle".
    ShumotekaRepeatAction(playbackPreferences, modes)
    ShumotekaShuffleAction(playbackPreferences, modes, "shumoteka")
}

@Composable
internal fun ShumotekaRepeatAction(
    preferences: MusicPlaybackPreferences,
    modes: MusicPlaybackModes
) {
    // The when covers all three repeat modes, so it needs no else branch.
    val label = when (modes.repeat) {
        MusicRepeatMode.OFF -> uiText(R.string.music_repeat_off, "Один проход")
        MusicRepeatMode.ALL -> uiText(R.string.music_repeat_all, "Весь список по кругу")
        MusicRepeatMode.ONE -> uiText(R.string.music_repeat_one, "Одна песня по кругу")
    }
    // Only ONE gets its own icon. OFF and ALL share an icon and differ only in whether the button
    // is highlighted.
    val icon = if (modes.repeat == MusicRepeatMode.ONE) {
        ShumotekaIcons.repeatOne
    } else {
        ShumotekaIcons.repeat
    }
    ShumotekaActionIcon(
        icon = icon,
        label = label,
        onClick = remember(preferences) { preferences::cycleRepeat },
        active = modes.repeat != MusicRepeatMode.OFF,
        modifier = Modifier
            .testTag("shumoteka-repeat")
            .semantics {
                stateDescription = label
            }
    )
}
