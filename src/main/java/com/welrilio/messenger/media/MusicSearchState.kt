/*
 * Immutable snapshot of a search; the default is an idle state with an empty query and no results.
 */
package com.welrilio.messenger.media

data class MusicSearchState(
    val query: String = "",
    val results: MusicSearchResults = MusicSearchResults(emptyList(), emptyList()),
    val phase: MusicSearchPhase = MusicSearchPhase.IDLE
)
