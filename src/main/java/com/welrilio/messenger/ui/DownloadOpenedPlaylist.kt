/*
 * Asks the library to download the opened playlist, identified only by its id.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaPlaylist

internal suspend fun downloadOpenedPlaylist(library: Shumoteka, opened: ShumotekaPlaylist) {
    library.downloadPlaylist(opened.id)
}
