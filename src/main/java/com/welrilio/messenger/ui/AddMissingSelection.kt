/*
 * Suspends while the library adds the given selection.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka

internal suspend fun addMissingSelection(library: Shumoteka, selection: MusicSelection) {
    library.add(selection)
}
