/*
 * A no-argument click action. It stores its track in the shared nullable state through
 * setAddPlaylist, which writes whatever value it receives, null included.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.media.MusicSelection

private class AddToPlaylist(
    private val track: MusicSelection,
    private val addPlaylist: MutableState<MusicSelection?>,
) : () -> Unit {
    override fun invoke() {
        setAddPlaylist(addPlaylist, track)
    }
}

internal fun setAddPlaylist(state: MutableState<MusicSelection?>, value: MusicSelection?) {
    state.value = value
}
