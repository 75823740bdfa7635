/*
 * Treats a playlist as cached only when library.current() is true and this owner's PhotoFiles
 * already holds the playlist.
 */
package com.welrilio.messenger.ui

import android.content.Context
import com.welrilio.messenger.media.PhotoFiles
import com.welrilio.messenger.media.PlaylistAttachment
import com.welrilio.messenger.media.Shumoteka

internal fun isPlaylistCached(
    library: Shumoteka,
    context: Context,
    owner: String,
    playlist: PlaylistAttachment
): Boolean {
    if (!library.current()) return false
    return PhotoFiles(context, owner).exists(playlist)
}
