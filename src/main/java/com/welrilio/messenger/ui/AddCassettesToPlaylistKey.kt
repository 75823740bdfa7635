/*
 * Index-based key function that fetches entries[index] and returns whatever the per-entry key
 * function gives for it.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaEntry

internal class AddCassettesToPlaylistKey(
    private val key: (ShumotekaEntry) -> Any,
    private val entries: List<ShumotekaEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(entries[index])
}
