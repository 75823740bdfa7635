package com.welrilio.messenger.ui

import com.welrilio.messenger.media.VkTrack

// Ключ VK-трека по его индексу в списке.
class TrackKeyItems(
    private val key: (VkTrack) -> Any,
    private val items: List<VkTrack>
) : (Int) -> Any {
    /**
     * The index must lie within items, otherwise the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
