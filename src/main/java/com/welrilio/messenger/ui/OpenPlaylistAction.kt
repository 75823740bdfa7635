/*
 * Click handler that passes the held playlist id to the open callback and leaves any menu state
 * alone.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaPlaylist

private class OpenPlaylistAction(
    private val onOpen: (String) -> Unit,
    private val playlist: ShumotekaPlaylist,
) : () -> Unit {
    override fun invoke() {
        onOpen(playlist.id)
    }
}
