/*
 * Maps an index into entries and applies the per-entry content-type function to that entry.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.ShumotekaEntry

internal class AddCassettesToPlaylistContentType(
    private val contentType: (ShumotekaEntry) -> Any?,
    private val entries: List<ShumotekaEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(entries[index])
}
