/*
 * Removes one entry from the opened playlist, passing the playlist id and the entry key rather
 * than whole objects.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry
import com.welrilio.messenger.media.ShumotekaPlaylist

internal suspend fun removeEntryFromPlaylist(
    library: Shumoteka,
    opened: ShumotekaPlaylist,
    entry: ShumotekaEntry,
) {
    library.removeFromPlaylist(opened.id, entry.key)
}
