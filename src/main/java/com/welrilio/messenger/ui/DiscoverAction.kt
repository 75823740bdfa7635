/*
 * Turns a library entry into a click action for the discovery panel. The class and the free
 * function write the same three states, so opening discovery from an entry focuses its selection
 * and also collapses the player.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.ShumotekaEntry

internal class DiscoverAction(
    private val entry: ShumotekaEntry,
    private val discoveryFocus: MutableState<MusicSelection?>,
    private val discoveryOpened: MutableState<Boolean>,
    private val playerExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the entry's selection is passed on; the rest of the entry is not used.
        discover(discoveryFocus, discoveryOpened, playerExpanded, entry.selection)
    }
}

// The focus is written before the panel opens; opening discovery collapses the player.
internal fun discover(
    discoveryFocus: MutableState<MusicSelection?>,
    discoveryOpened: MutableState<Boolean>,
    playerExpanded: MutableState<Boolean>,
    selection: MusicSelection,
) {
    discoveryFocus.value = selection
    discoveryOpened.value = true
    playerExpanded.value = false
}
