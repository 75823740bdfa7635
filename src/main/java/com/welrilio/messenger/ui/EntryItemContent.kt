/*
 * Renders one saved library entry per lazy-list index. `invoke` looks up the entry and its
 * download record, builds the row's callbacks once per entry with `remember`, and hands them to
 * `ShumotekaSavedRow`. That row lays out the text (tapping plays), a trailing button chosen by the
 * download phase, and the overflow menu from `ShumotekaTrackMenu`. Remove, share and
 * add-to-playlist only write the entry into `MutableState` holders owned by the caller, so the
 * screen that reads those holders does the follow-up. `ShumotekaTrackText` and the menu are shared
 * with network-track rows.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaDownloadPhase
import com.welrilio.messenger.media.ShumotekaDownload
import com.welrilio.messenger.media.ShumotekaEntry
import kotlinx.coroutines.CoroutineScope

// Строка сохранённой записи Шумотеки в ленивом списке.
internal class EntryItemContent(
    private val items: List<ShumotekaEntry>,
    private val context: Context,
    private val playbackList: List<ShumotekaEntry>,
    private val scope: CoroutineScope,
    private val library: Shumoteka,
    private val discoveryOpened: MutableState<Boolean>,
    private val playerExpanded: MutableState<Boolean>,
    private val downloads: State<Map<String, ShumotekaDownload>>,
    private val operationError: MutableState<String?>,
    private val owner: String,
    private val removeCandidate: MutableState<ShumotekaEntry?>,
    private val share: MutableState<ShumotekaEntry?>,
    private val addToPlaylist: MutableState<ShumotekaEntry?>,
    private val discoveryFocus: MutableState<MusicSelection?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // `index` must be within `items`, or this throws, so the lazy list has to be built from
        // this same list.
        val entry = items[index]
        // No record in the map for this key gives null, which `ShumotekaSavedRow` treats as the
        // NONE phase.
        val download = downloads.value[entry.key]
        // The `remember` keys decide when a callback is rebuilt; with unchanged keys the row gets
        // the same instance on every recomposition.
        val play = remember(context, entry, playbackList) {
            ToggleQueueAction(context, entry, playbackList)
        }
        // `startDownload` and `retry` are built the same way with the same keys but are separate
        // instances: the row calls the first in the NONE phase and the second in the PAUSED phase.
        val startDownload = remember(scope, context, library, entry) {
            SaveOfflineOperation(library, entry, scope, operationError, context, owner)
        }
        val removeOffline = remember(scope, context, library, entry) {
            RemoveOfflineOperation(library, entry, scope, operationError, context, owner)
        }
        // Keyed only on `library` and `entry`, because `CancelDownloadAction` takes nothing else.
        val clear = remember(library, entry) {
            CancelDownloadAction(library, entry)
        }
        val retry = remember(scope, context, library, entry) {
            SaveOfflineOperation(library, entry, scope, operationError, context, owner)
        }
        // These three callbacks only store the entry in a holder passed in from outside.
        val remove = remember(entry) { { removeCandidate.value = entry } }
        val shareAction = remember(entry) { { share.value = entry } }
        val playlistAction = remember(entry) { { addToPlaylist.value = entry } }
        val discovery = remember(discoveryOpened, playerExpanded, entry) {
            // The focus is written before the panel opens, so it already points at this saved
            // entry. Opening discovery always collapses the player.
            DiscoverAction(entry, discoveryFocus, discoveryOpened, playerExpanded)
        }
        // `defaultRemoveOffline` is non-null only in the SAVED phase; in every other phase the
        // menu leaves out the remove-offline item.
        ShumotekaSavedRow(
            entry = entry,
            download = download,
            defaultPlay = play,
            defaultDownload = startDownload,
            defaultClear = clear,
            defaultRetry = retry,
            defaultRemoveOffline = removeOffline.takeIf { download?.phase == ShumotekaDownloadPhase.SAVED },
            defaultRemove = remove,
            defaultShare = shareAction,
            defaultAddToPlaylist = playlistAction,
            defaultDiscover = discovery
        )
    }
}

/** Title over artist, one line each; takes the row's free width. */
@Composable
internal fun ShumotekaTrackText(selection: MusicSelection, modifier: Modifier = Modifier) {
    // Both lines are capped at one line and end in an ellipsis, so a long title never pushes the
    // trailing buttons out of the row.
    Column(modifier) {
        Text(selection.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(selection.artist, color = AppAppearance.tokens.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
    }
}

/** The "more" menu of a track row; an item is shown only when its action is given. */
@Composable
internal fun ShumotekaTrackMenu(
    onDiscover: (() -> Unit)?,
    onShare: (() -> Unit)?,
    onAddToPlaylist: (() -> Unit)?,
    onRemove: (() -> Unit)?,
    onRemoveOffline: (() -> Unit)? = null,
) {
    // Plain `remember`, so the open flag lasts across recompositions but starts closed again
    // whenever the row re-enters composition.
    val open = remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open.value = true }) {
            Icon(ShumIcons.More, contentDescription = uiText(R.string.copy_d30ff3d536c0, "Действия с аудиозаписью"))
        }
        ShumDropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // `listOfNotNull` drops every item whose action is null, and the rest keep a fixed
            // order: discover, share, playlist, remove offline, remove. A saved network track
            // passes null for share and gets the default null for remove offline, so its menu
            // shows three items. Each item's click closes the menu before it runs the action.
            listOfNotNull(
                onDiscover?.let { Triple(uiText(R.string.music_discovery_title, "В том же духе"), ShumotekaIcons.discovery, it) },
                onShare?.let { Triple(uiText(R.string.shumoteka_share, "Поделиться в чате"), ShumotekaIcons.share, it) },
                onAddToPlaylist?.let { Triple(uiText(R.string.playlist_add_to, "В плейлист"), ShumotekaIcons.stack, it) },
                onRemoveOffline?.let { Triple(uiText(R.string.shumoteka_remove_offline, "Удалить офлайн-копию"), ShumotekaIcons.offline, it) },
                onRemove?.let { Triple(uiText(R.string.shumoteka_remove, "Убрать из Шумотеки"), ShumotekaIcons.remove, it) },
            ).forEach { (label, icon, action) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = { open.value = false; action() },
                    leadingIcon = { Icon(icon, contentDescription = null) },
                )
            }
        }
    }
}

/**
 * A saved cassette: tap plays it in the library queue; the trailing button follows the offline
 * copy (save, cancel while queued or loading, resume when paused, a mark once saved).
 */
@Composable
internal fun ShumotekaSavedRow(
    entry: ShumotekaEntry,
    download: ShumotekaDownload?,
    defaultPlay: () -> Unit,
    defaultDownload: () -> Unit,
    defaultClear: () -> Unit,
    defaultRetry: () -> Unit,
    defaultRemoveOffline: (() -> Unit)?,
    defaultRemove: () -> Unit,
    defaultShare: () -> Unit,
    defaultAddToPlaylist: () -> Unit,
    defaultDiscover: () -> Unit,
) {
    // A missing download record counts as NONE, so the row offers the download button.
    val phase = download?.phase ?: ShumotekaDownloadPhase.NONE
    Row(
        Modifier.fillMaxWidth().testTag("shumoteka-entry-${entry.key}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `clickable` comes before `padding`, so the 12 dp padding is part of the tap area that
        // plays the entry.
        ShumotekaTrackText(entry.selection, Modifier.weight(1f).clickable(onClick = defaultPlay).padding(12.dp))
        when (phase) {
            ShumotekaDownloadPhase.NONE -> IconButton(onClick = defaultDownload) { Icon(ShumotekaIcons.download, contentDescription = null) }
            // Queued and downloading look the same: a pause icon whose click runs `defaultClear`.
            ShumotekaDownloadPhase.QUEUED, ShumotekaDownloadPhase.DOWNLOADING -> IconButton(onClick = defaultClear) { Icon(ShumotekaIcons.pause, contentDescription = null) }
            // Paused shows the download icon again but runs `defaultRetry` rather than
            // `defaultDownload`.
            ShumotekaDownloadPhase.PAUSED -> IconButton(onClick = defaultRetry) { Icon(ShumotekaIcons.download, contentDescription = null) }
            // Once saved there is no button, only a padded mark; removing the offline copy goes
            // through the menu instead.
            ShumotekaDownloadPhase.SAVED -> Icon(ShumotekaIcons.offline, contentDescription = null, modifier = Modifier.padding(12.dp))
        }
        // Arguments are positional and follow the menu's parameter order: discover, share, add to
        // playlist, remove, remove offline.
        ShumotekaTrackMenu(defaultDiscover, defaultShare, defaultAddToPlaylist, defaultRemove, defaultRemoveOffline)
    }
}
