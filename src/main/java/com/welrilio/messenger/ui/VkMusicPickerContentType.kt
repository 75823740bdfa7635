/*
 * Turns a per-track content-type function into an index lookup, reading the track at that position
 * in items.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.VkTrack

internal class VkMusicPickerContentType(
    private val contentType: (VkTrack) -> Any?,
    private val items: List<VkTrack>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index]
        ,
    )
}
