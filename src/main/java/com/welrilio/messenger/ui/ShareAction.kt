/*
 * Menu click handler that hides the menu first, then passes the playlist id to the share callback.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.media.ShumotekaPlaylist

private class ShareAction(
    private val onShare: (String) -> Unit,
    private val playlist: ShumotekaPlaylist,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onShare(playlist.id)
    }
}
