package com.welrilio.messenger.ui

import com.welrilio.messenger.media.VkTrack

// Тип содержимого VK-трека по его индексу в списке.
class TrackContentTypeItems(
    private val contentType: (VkTrack) -> Any?,
    private val items: List<VkTrack>
) : (Int) -> Any? {
    /**
     * The index must lie within items, otherwise the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
