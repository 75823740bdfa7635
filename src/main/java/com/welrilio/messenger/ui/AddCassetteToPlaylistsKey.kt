/*
 * Turns a per-playlist key function into the index-based key function that lazy list items take.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaPlaylist

private class AddCassetteToPlaylistsKey(
    private val key: (ShumotekaPlaylist) -> Any,
    private val playlists: List<ShumotekaPlaylist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(playlists[index])
}
