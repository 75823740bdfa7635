/*
 * Suspending callback that exports the playlist with this id to a URI, then returns the text to
 * show.
 */
package com.welrilio.messenger.ui

import android.content.Context
import android.net.Uri
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.media.PlaylistTransfer
import com.welrilio.messenger.media.Shumoteka

internal class ExportFileAction(
    private val context: Context?,
    private val library: Shumoteka,
    private val id: String,
    private val uri: Uri,
) : suspend () -> String {
    override suspend fun invoke(): String {
        // A null context throws here, so nothing is exported and no message is returned.
        PlaylistTransfer.export(context!!, library, id, uri)
        return uiText(R.string.playlist_exported, "Плейлист сохранён в файл")
    }
}
