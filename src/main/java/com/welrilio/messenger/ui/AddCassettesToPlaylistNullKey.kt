/*
 * Per-entry function that returns null for every entry it receives.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaEntry

internal object AddCassettesToPlaylistNullKey : (ShumotekaEntry) -> Nothing? {
    override fun invoke(entry: ShumotekaEntry): Nothing? = null
}
