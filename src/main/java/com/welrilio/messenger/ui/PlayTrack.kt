package com.welrilio.messenger.ui

import android.content.Context

import androidx.compose.runtime.State

import com.welrilio.messenger.media.MusicDiscoveryState
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka

private class PlayTrack(
    private val track: MusicSelection,
    private val library: Shumoteka,
    private val context: Context,
    private val stateDelegate: State<MusicDiscoveryState<MusicSelection>>,
) : () -> Unit {
    /**
     * Delegates to play, passing the state holder itself so the current
     * discovery state is read when the click runs.
     */
    override fun invoke() {
        play(library, context, stateDelegate.value, track)
    }
}
