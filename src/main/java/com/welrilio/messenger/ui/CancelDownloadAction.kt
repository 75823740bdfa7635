/*
 * Wraps one entry as a callback that cancels its download in the library by key.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

internal class CancelDownloadAction(
    private val library: Shumoteka,
    private val entry: ShumotekaEntry,
) : () -> Unit {
    override fun invoke() {
        library.cancelDownload(entry.key)
    }
}
