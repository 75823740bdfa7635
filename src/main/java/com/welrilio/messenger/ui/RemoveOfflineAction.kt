/*
 * Suspending callback that removes one entry's offline copy; RemoveOfflineOperation passes it to
 * operation.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

internal class RemoveOfflineAction(
    private val library: Shumoteka,
    private val entry: ShumotekaEntry,
) : suspend () -> Unit {
    override suspend fun invoke() {
        removeEntryOffline(library, entry)
    }
}
