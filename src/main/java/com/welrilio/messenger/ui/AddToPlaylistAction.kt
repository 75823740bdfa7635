/*
 * Wraps a selection in a callable that, on each call, puts a new entry for it into the shared
 * playlist state, stamped with the current wall-clock milliseconds.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.ShumotekaEntry

private class AddToPlaylistAction(
    private val selection: MusicSelection,
    private val addToPlaylist: MutableState<ShumotekaEntry?>,
) : () -> Unit {
    override fun invoke() {
        addToPlaylist.value =
            ShumotekaEntry(
                selection = selection,
                addedAt = System.currentTimeMillis(),
            )
    }
}
