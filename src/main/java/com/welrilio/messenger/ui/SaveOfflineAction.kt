/*
 * Suspending callback that saves one entry offline by key; SaveOfflineOperation runs it through
 * operation.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.Shumoteka
import com.welrilio.messenger.media.ShumotekaEntry

internal class SaveOfflineAction(
    private val library: Shumoteka,
    private val entry: ShumotekaEntry,
) : suspend () -> Unit {
    override suspend fun invoke() {
        library.saveOffline(entry.key)
    }
}
