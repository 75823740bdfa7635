/*
 * Key or content-type function that ignores the playlist and always returns null.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaPlaylist

private object AddCassetteToPlaylistsNullKey : (ShumotekaPlaylist) -> Nothing? {
    override fun invoke(playlist: ShumotekaPlaylist): Nothing? = null
}
