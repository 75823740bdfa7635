/*
 * Renders one network track per lazy-list index and marks whether it is already saved. `invoke`
 * wraps the track in a `MusicSelection`, looks its key up in `savedKeys`, and passes remembered
 * callbacks to `ShumotekaNetworkRow`. Adding to the library is handled inside the row through
 * `rememberShumotekaAddition`. The removal callback goes through `removeSelection`, which only
 * sets `removeCandidate` and never removes anything itself.
 */
package com.welrilio.messenger.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.VkTrack
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope

// Строка VK-трека в ленивом списке; отмечает, сохранён ли трек в Шумотеке.
internal class TrackItemContent(
    private val items: List<VkTrack>,
    private val savedKeys: HashSet<String>,
    private val library: Shumoteka,
    private val scope: CoroutineScope,
    private val context: Context,
    private val discoveryOpened: MutableState<Boolean>,
    private val playerExpanded: MutableState<Boolean>,
    private val removeCandidate: MutableState<MusicSelection?>,
    private val operationError: MutableState<String?>,
    private val owner: String,
    private val addToPlaylist: MutableState<MusicSelection?>,
    private val discoveryFocus: MutableState<MusicSelection?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // `index` must be within `items`, the same list the lazy list was built from.
        val track = items[index]
        // Remembered per track, so the selection and its key stay the same object across
        // recompositions.
        val selection = remember(track) { MusicSelection(vk = track) }
        // `savedKeys` is a plain `HashSet` that Compose does not observe, so the mark only changes
        // when the caller recomposes with an updated set.
        val saved = savedKeys.contains(selection.key)
        // The account check is passed as a lambda, so it runs when the button is tapped, not when
        // the callback is remembered.
        val remove = remember(library, selection, scope, context) {
            { removeSelection(library, selection, removeCandidate, scope, operationError) { currentAccount(context, owner) } }
        }
        val playlist = remember(selection) { { addToPlaylist.value = selection } }
        val discovery = remember(discoveryOpened, playerExpanded, selection) {
            // The focus is written before the panel opens; opening discovery always collapses the
            // player.
            { discover(discoveryFocus, discoveryOpened, playerExpanded, selection) }
        }
        ShumotekaNetworkRow(
            selection = selection,
            saved = saved,
            defaultRemove = remove,
            defaultPlaylist = playlist,
            defaultDiscover = discovery
        )
    }
}

/**
 * Removal always goes through the confirmation dialog: a saved selection only becomes the removal
 * candidate, and only while the account that opened the screen is current.
 */
private fun removeSelection(
    library: Shumoteka,
    selection: MusicSelection,
    removeCandidate: MutableState<MusicSelection?>,
    scope: CoroutineScope,
    operationError: MutableState<String?>,
    currentAccount: () -> Boolean,
) {
    // A changed account or a running logout stops here, before the previous error is cleared.
    if (!currentAccount()) return
    operationError.value = null
    // Checks the library's current entries rather than `savedKeys`; if the track was removed in
    // the meantime, nothing is offered.
    if (library.entries.value.any { it.key == selection.key }) removeCandidate.value = selection
}

/** A track found on the network, marked when it is already in the library. */
@Composable
internal fun ShumotekaNetworkRow(
    selection: MusicSelection,
    saved: Boolean,
    defaultRemove: () -> Unit,
    defaultPlaylist: () -> Unit,
    defaultDiscover: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().testTag("shumoteka-network-${selection.key}"), verticalAlignment = Alignment.CenterVertically) {
        ShumotekaTrackText(selection, Modifier.weight(1f).padding(12.dp))
        // `addition` provides the add toggle and a busy flag; it is read on every composition.
        val addition = rememberShumotekaAddition(selection)
        // A saved track shows only a check; an unsaved one shows the add button, which is disabled
        // while `addition.busy` is true.
        if (saved) Icon(ShumotekaIcons.check, contentDescription = null)
        else IconButton(onClick = addition.toggle, enabled = !addition.busy, modifier = Modifier.testTag("shumoteka-add-${selection.key}")) {
            Icon(ShumotekaIcons.plus, uiText(R.string.shumoteka_add, "В Шумотеку"))
        }
        // Share is always null here and remove offline is left at its default, so the menu offers
        // discover and playlist, plus remove only when the track is saved.
        ShumotekaTrackMenu(defaultDiscover, null, defaultPlaylist, defaultRemove.takeIf { saved })
    }
}
