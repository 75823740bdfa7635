/*
 * Suspends while the library adds the selection, the same call addMissingSelection makes.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.MusicSelection
import com.welrilio.messenger.media.Shumoteka

internal suspend fun addSelectionToLibrary(library: Shumoteka, selection: MusicSelection) {
    library.add(selection)
}
