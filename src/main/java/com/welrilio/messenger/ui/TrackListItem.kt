package com.welrilio.messenger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welrilio.messenger.media.MusicSelection

private class TrackListItem(
    private val items: List<Pair<String, MusicSelection>>,
    private val trackQueue: List<MusicSelection>,
    private val queueSource: String
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (name, selection) = items[index]
        // Every row gets the same full trackQueue and queueSource; only name and selection differ.
        MaterialTrackRow(name, selection, trackQueue, queueSource)
    }
}
