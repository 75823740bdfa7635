/*
 * Turns a per-track key function into an index lookup over items; an out-of-range index throws.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.media.VkTrack

internal class VkMusicPickerKey(
    private val key: (VkTrack) -> Any,
    private val items: List<VkTrack>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        items[index]
        ,
    )
}
