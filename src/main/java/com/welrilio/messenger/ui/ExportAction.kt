/*
 * Menu click handler that hides the menu first, then passes the playlist id to the export
 * callback.
 */
package com.welrilio.messenger.ui

import androidx.compose.runtime.MutableState

import com.welrilio.messenger.media.ShumotekaPlaylist

private class ExportAction(
    private val onExport: (String) -> Unit,
    private val playlist: ShumotekaPlaylist,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onExport(playlist.id)
    }
}
