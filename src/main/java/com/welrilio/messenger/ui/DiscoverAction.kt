package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.media.MusicSelection

private class DiscoverAction(
    private val selection: MusicSelection,
    private val discoveryFocus: MutableState<MusicSelection?>,
    private val discoveryOpened: MutableState<Boolean>,
    private val playerExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // discover is called on the focus state and also receives both flags.
        discoveryFocus.discover(discoveryOpened, playerExpanded, selection)
    }
}
