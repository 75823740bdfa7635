/*
 * Adapts a per-playlist content-type function into an index-based one by looking up the playlist
 * at that index in the captured list.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaPlaylist

private class AddCassetteToPlaylistsContentType(
    private val contentType: (ShumotekaPlaylist) -> Any?,
    private val playlists: List<ShumotekaPlaylist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(playlists[index])
}
