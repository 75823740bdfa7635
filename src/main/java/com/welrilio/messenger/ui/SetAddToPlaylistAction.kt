/*
 * Click callback that stores one entry in the add-to-playlist state; the setter takes null too, so
 * callers can clear it.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState
import com.welrilio.messenger.media.ShumotekaEntry

internal class SetAddToPlaylistAction(
    private val entry: ShumotekaEntry,
    private val addToPlaylist: MutableState<ShumotekaEntry?>,
) : () -> Unit {
    override fun invoke() {
        setAddToPlaylist(addToPlaylist, entry)
    }
}

internal fun setAddToPlaylist(state: MutableState<ShumotekaEntry?>, value: ShumotekaEntry?) {
    state.value = value
}
