/*
 * Removes an entry from the library by its key.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

internal suspend fun removeEntryFromLibrary(library: Shumoteka, entry: ShumotekaEntry) {
    library.remove(entry.key)
}
