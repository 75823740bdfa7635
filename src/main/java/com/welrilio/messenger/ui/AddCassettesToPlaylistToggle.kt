/*
 * Click handler that adds the entry's key to the shared selection if it is absent and removes it
 * if present, assigning a new set each time.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.ShumotekaEntry

internal class AddCassettesToPlaylistToggle(
    private val entry: ShumotekaEntry,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selected.value = if (entry.key in selected.value) {
            selected.value - entry.key
        } else {
            selected.value + entry.key
        }
    }
}
