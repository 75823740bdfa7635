/*
 * Renders an equalizer entry button and the bottom sheet it opens, both driven by the StateFlow of
 * a shared MusicEqualizerStore. The sheet collects that state, so every preset chip, switch and
 * fader reads the current settings and writes back only through store calls such as select,
 * enable, band, remove and save. Fader drags update bands without persisting, and persistence
 * happens when a drag finishes and again when the sheet leaves composition. A dialog names and
 * saves new presets. A strip below the controls shows the current or preview track with a play
 * toggle, and two plain helpers build a text summary of the settings.
 */
package com.welrilio.messenger.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.BackgroundMusic
import com.welrilio.messenger.media.MusicEqSettings
import com.welrilio.messenger.media.MusicEqualizerStore
import com.welrilio.messenger.media.MusicPictureInPicture
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.VoicePlaybackState
import com.welrilio.messenger.network.DeviceIdentity

import java.text.NumberFormat

/**
 * Shows the equalizer action icon, marked active and given an on/off state description while the
 * curve is enabled, and opens the sheet on tap. The store comes from the application context, so
 * the button and the sheet share the same instance and see the same state. The open flag is
 * saveable, so the sheet reopens after recreation, and it is keyed on the device identity so a
 * different id starts closed.
 */
@Composable
fun MusicEqualizerButton(preview: MusicSelection) {
    val context = LocalContext.current.applicationContext
    val owner = DeviceIdentity(context).id
    val store = remember(owner) { MusicEqualizerStore.get(context) }
    val settings by store.state.collectAsStateWithLifecycle()
    var open by rememberSaveable(owner) {
        mutableStateOf(false)
    }
    val stateText = if (settings.curve.enabled) {
        uiText(R.string.music_eq_on, "Включён")
    } else {
        uiText(R.string.music_eq_off, "Выключен")
    }
    ShumotekaActionIcon(
        icon = ShumotekaIcons.equalizer,
        label = uiText(R.string.music_eq_title, "Эквалайзер"),
        onClick = { open = true },
        active = settings.curve.enabled,
        modifier = Modifier
            .testTag("music-equalizer-open")
            .semantics { stateDescription = stateText },
    )
    // The sheet is composed only while the flag is set, so closing it removes it from composition,
    // which triggers the persist in its dispose effect.
    if (open) {
        MusicEqualizerSheet(
            store = store,
            preview = preview,
            onClose = { open = false },
        )
    }
}

/**
 * Hosts the equalizer controls in a modal sheet. Its local state is split by lifetime. The preset
 * name survives recreation through rememberSaveable, while the dialog visibility and the error
 * flag use plain remember and reset. All persistent changes go through the store.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicEqualizerSheet(
    store: MusicEqualizerStore,
    preview: MusicSelection,
    onClose: () -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val settings by store.state.collectAsStateWithLifecycle()
    val palette = AppAppearance.tokens
    // One bitmap is loaded here and passed to every fader, so the resource is resolved once per
    // composition rather than once per band.
    val eqArtwork = ImageBitmap.imageResource(R.drawable.eq_studio_reference)
    var showProblem by remember { mutableStateOf(false) }
    var saveName by rememberSaveable { mutableStateOf("") }
    var isError by remember { mutableStateOf(false) }

    // The effect is registered before the early return, so it stays in composition while the cover
    // is presenting. It persists only when the sheet itself leaves composition, which saves fader
    // moves that were applied without persisting.
    DisposableEffect(store) {
        onDispose { store.persist() }
    }
    // The sheet stays hidden while the picture-in-picture cover is presenting.
    if (MusicPictureInPicture.presenting) return

    // Skipping the partial state makes the sheet open fully expanded, so the fader block never
    // shows half-hidden.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = state,
        containerColor = palette.background,
        contentColor = palette.text,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        dragHandle = {
            BottomSheetDefaults.DragHandle(
                color = palette.secondary.copy(alpha = 0.45f),
            )
        },
    ) {
        // The 680dp cap limits the sheet height, and the inner column takes weight 1f, so the
        // presets and faders scroll while the header and the track strip stay fixed.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 680.dp)
                .padding(horizontal = 16.dp)
                .testTag("music-equalizer-sheet"),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    uiText(R.string.music_eq_title, "Эквалайзер"),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // Toggling only flips the curve's enabled flag. The faders read the same flag and
                // are disabled while it is off, but their levels are kept.
                Switch(
                    checked = settings.curve.enabled,
                    onCheckedChange = { store.enable(it) },
                    modifier = Modifier
                        .testTag("music-equalizer-switch")
                        .semantics {
                            contentDescription = uiText(R.string.music_eq_title, "Эквалайзер")
                        },
                )
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.size(40.dp).testTag("music-equalizer-close"),
                ) {
                    Icon(ShumotekaIcons.close, null)
                }
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                // These four ids are the same fixed keys that musicEqPresetTitle maps to labels
                // and that the reset button selects ("flat"). Each chip is selected when
                // settings.selectedPreset equals its id.
                val builtInPresets = listOf(
                    "flat" to uiText(R.string.music_eq_flat, "Ровно"),
                    "rock" to uiText(R.string.music_eq_rock, "Рок"),
                    "bass" to uiText(R.string.music_eq_bass, "Бас"),
                    "vocal" to uiText(R.string.music_eq_vocal, "Вокал"),
                )
                builtInPresets.forEach { (id, label) ->
                    FilterChip(
                        selected = settings.selectedPreset == id,
                        onClick = { store.select(id) },
                        label = {
                            Text(
                                label,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        },
                        modifier = Modifier.weight(1f).testTag("music-equalizer-preset-$id"),
                        shape = RoundedCornerShape(24.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = palette.navigationSelection,
                            selectedLabelColor = palette.onNavigationSelection,
                        ),
                        border = BorderStroke(1.dp, palette.secondary.copy(alpha = 0.50f)),
                    )
                }
                }
                // The row of saved presets appears only when at least one exists, and it scrolls
                // horizontally because its count can grow up to the save limit below.
                if (settings.presets.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                    settings.presets.forEach { preset ->
                        InputChip(
                            selected = settings.selectedPreset == preset.id,
                            onClick = { store.select(preset.id) },
                            label = { Text(preset.name) },
                            trailingIcon = {
                                IconButton(
                                    onClick = { store.remove(preset.id) },
                                    modifier = Modifier.size(32.dp),
                                ) {
                                    Text(
                                        "×",
                                        modifier = Modifier.semantics {
                                            contentDescription = uiText(
                                                R.string.music_eq_remove,
                                                "Удалить пресет «{0}»", preset.name,
                                            )
                                        },
                                    )
                                }
                            },
                            colors = InputChipDefaults.inputChipColors(
                                selectedContainerColor = palette.navigationSelection,
                                selectedLabelColor = palette.onNavigationSelection,
                            ),
                        )
                    }
                    }
                }
                // Shows one value per curve level, formatted by dbLabel. A level of 5 reads "+2.5"
                // (decimal mark per locale), -4 reads "−2" and 0 reads "0".
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                Text(
                    uiText(R.string.music_eq_db, "дБ"),
                    modifier = Modifier.width(26.dp),
                    color = palette.secondary,
                    style = MaterialTheme.typography.labelSmall,
                )
                settings.curve.levels.forEach { level ->
                    Text(
                        dbLabel(level.toInt()),
                        modifier = Modifier.weight(1f),
                        color = palette.secondary,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center,
                    )
                }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().height(224.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                // The 26dp width matches the dB caption above and the spacer under the faders,
                // which keeps the three rows aligned column for column.
                EqualizerDbScale(Modifier.width(26.dp).fillMaxHeight())
                // Bands are indexed from the frequency list and read curve.levels at the same
                // index, so levels must hold at least as many entries as frequencies, or the
                // lookup throws.
                MusicEqSettings.frequencies.forEachIndexed { index, frequency ->
                    val level = settings.curve.levels[index].toInt()
                    StudioEqualizerFader(
                        level = level,
                        label = "$frequency ${uiText(R.string.music_eq_hz, "Гц")}",
                        enabled = settings.curve.enabled,
                        artwork = eqArtwork,
                        onLevel = { store.band(index, it.toInt(), false) },
                        onFinished = store::persist,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                }
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Spacer(Modifier.width(26.dp))
                // The five captions are fixed strings, each in a weight 1f column, so they line up
                // under the faders only while there are five bands.
                listOf("60", "230", "910", uiText(R.string.music_eq_3600, "3,6k"), "14k")
                    .forEach { label ->
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                label,
                                color = palette.secondary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(
                                uiText(R.string.music_eq_hz, "Гц"),
                                color = palette.secondary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                // Reset selects the built-in "flat" preset rather than editing bands, so it also
                // changes the selected preset shown in the summary.
                TextButton(
                    onClick = { store.select("flat") },
                    modifier = Modifier.testTag("music-equalizer-flat-reset"),
                ) { Text("Сброс") }
                // Saving is disabled once 24 custom presets exist. For example, with 23 saved the
                // button is enabled, and after one more save it greys out.
                val canSave = settings.presets.size < 24
                OutlinedButton(
                    onClick = {
                        saveName = ""
                        isError = false
                        showProblem = true
                    },
                    enabled = canSave,
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.testTag("music-equalizer-save"),
                ) { Text("Сохранить") }
                }
            }

            HorizontalDivider(color = palette.secondary.copy(alpha = 0.25f))
            // The strip shows the track already selected for background music, or the preview
            // passed to the sheet when nothing is selected.
            val disc = BackgroundMusic.selection ?: preview
            // Live playback state is used only when the selected track's key matches the shown
            // disc. Because disc falls back to preview only when selection is null, this fails
            // only when nothing is selected, and then a default state with nothing playing is
            // shown.
            val playbackState = (BackgroundMusic.state
                .takeIf { BackgroundMusic.selection?.key == disc.key }
                ?: VoicePlaybackState())
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CassetteThumbnail(
                    trackKey = disc.key,
                    state = playbackState,
                    durationMs = disc.durationMs,
                    modifier = Modifier.width(76.dp),
                )
                Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    MusicMarqueeText(
                        disc.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    MusicMarqueeText(disc.artist, style = MaterialTheme.typography.bodyMedium)
                }
                // Toggling passes the shown disc, so with nothing selected the preview track is
                // the one started.
                FilledIconButton(
                    onClick = { BackgroundMusic.toggle(context, disc) },
                    modifier = Modifier.size(48.dp),
                ) {
                    MusicPlaybackControlIcon(
                        playbackState,
                        disc.vk != null,
                        MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
        }
    }

    // The name dialog is drawn outside the ModalBottomSheet content but inside this composable, so
    // it disappears with the sheet when the sheet leaves composition.
    if (showProblem) {
        ShumAlertDialog(
            onDismissRequest = { showProblem = false },
            title = { Text("Новый пресет") },
            text = {
                Column {
                    OutlinedTextField(
                        value = saveName,
                        onValueChange = { saveName = it.take(32); isError = false },
                        modifier = Modifier.fillMaxWidth().testTag("music-equalizer-name"),
                        singleLine = true,
                        label = { Text("Название") },
                        isError = isError,
                    )
                    if (isError) {
                        Text(
                            uiText(
                                R.string.music_eq_name_error,
                                "Укажи другое название: такое уже есть или содержит недопустимые символы.",
                            ),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
            confirmButton = {
                ShumSettingsButton(
                    onClick = {
                        try {
                            // The store signals a rejected name by throwing
                            // IllegalArgumentException. The dialog then stays open and shows the
                            // error, and any other exception type propagates.
                            store.save(saveName)
                            showProblem = false
                        } catch (e: IllegalArgumentException) {
                            isError = true
                        }
                    },
                    enabled = saveName.isNotBlank(),
                ) { Text("Сохранить") }
            },
            dismissButton = {
                ShumSettingsButton(
                    onClick = { showProblem = false },
                    destructive = true,
                ) { Text("Отмена") }
            },
        )
    }
}

/**
 * Turns a stored level into a signed label by halving it. For example, 7 becomes "+3.5" and -3
 * becomes "−1.5". The typographic minus is added by hand because abs drops the sign before
 * formatting.
 */
private fun dbLabel(value: Int): String {
    val sign = when { value > 0 -> "+"; value < 0 -> "−"; else -> "" }
    val amount = kotlin.math.abs(value).toDouble() / 2.0
    // A new formatter for the default locale is built on each call. It has at most one fraction
    // digit, so whole values such as 4.0 print as "4" and the decimal mark follows the locale.
    return sign + NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }
        .format(amount)
}

/**
 * Lays out the three fixed scale labels against the fader height instead of stacking them, so they
 * sit at the ends and the center of the track.
 */
@Composable
private fun EqualizerDbScale(modifier: Modifier) {
    Layout(
        content = {
            listOf("+12", "0", "−12").forEach {
                Text(
                    it,
                    color = AppAppearance.tokens.secondary,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        modifier = modifier,
    ) { measurables, constraints ->
        // Pins the labels to the top, middle and bottom of the fader track.
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        // The layout takes the full incoming maximum size, so the modifier must supply bounded
        // height, which fillMaxHeight inside the 224dp row does.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEachIndexed { index, placeable ->
                val y = when (index) {
                    0 -> 0
                    // For example, with a 600px height and 30px labels, the first sits at y 0, the
                    // last at 570, and the middle at (600 - 30) / 2 = 285.
                    placeables.lastIndex -> constraints.maxHeight - placeable.height
                    else -> (constraints.maxHeight - placeable.height) / 2
                }
                placeable.placeRelative(0, y)
            }
        }
    }
}

/**
 * Builds a one-line summary such as "Rock · On" from the preset title and the enabled flag. It is
 * usable outside composition because it only reads the given settings.
 */
fun musicEqualizerDescription(settings: MusicEqSettings): String =
    musicEqPresetTitle(settings) + " · " +
        if (settings.curve.enabled) uiText(R.string.music_eq_on, "Включён") else uiText(R.string.music_eq_off, "Выключен")

/**
 * Resolves the selected preset id to a display name. Built-in ids map to fixed labels, other ids
 * are looked up among the saved presets, and an id matching none of them, including a removed
 * preset's, falls back to the custom-setting label.
 */
private fun musicEqPresetTitle(settings: MusicEqSettings): String =
    when (settings.selectedPreset) {
        "flat" -> uiText(R.string.music_eq_flat, "Ровно")
        "rock" -> uiText(R.string.music_eq_rock, "Рок")
        "bass" -> uiText(R.string.music_eq_bass, "Бас")
        "vocal" -> uiText(R.string.music_eq_vocal, "Вокал")
        else -> settings.presets.firstOrNull { it.id == settings.selectedPreset }?.name
            ?: uiText(R.string.music_eq_custom, "Своя настройка")
    }
