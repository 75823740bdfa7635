/*
 * Clears the entry's offline state in the library, addressed by its key.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

internal suspend fun removeEntryOffline(library: Shumoteka, entry: ShumotekaEntry) {
    library.removeOffline(entry.key)
}
