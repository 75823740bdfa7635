/*
 * A click action that passes its track, library and context on to play.
 */
package com.welrilio.messenger.ui

import android.content.Context

import androidx.compose.runtime.State

import com.welrilio.messenger.media.MusicDiscoveryState
import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka

private class PlayTrackAlt(
    private val track: MusicSelection,
    private val library: Shumoteka,
    private val context: Context,
    private val stateDelegate: State<MusicDiscoveryState<MusicSelection>>,
) : () -> Unit {
    override fun invoke() {
        // The state is read when the click runs, so play sees the discovery state current at that
        // moment, not the one at construction.
        play(library, context, stateDelegate.value, track)
    }
}
