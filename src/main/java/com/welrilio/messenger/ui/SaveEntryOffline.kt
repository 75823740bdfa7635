/*
 * Asks the library to save the entry for offline use, by key.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

internal suspend fun saveEntryOffline(library: Shumoteka, entry: ShumotekaEntry) {
    library.saveOffline(entry.key)
}
